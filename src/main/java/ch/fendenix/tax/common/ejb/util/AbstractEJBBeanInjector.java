/*
 * Finds every field marked with DVEJB by walking from the object's runtime class up through each
 * superclass, and leaves the filling of each field to instrumentField.
 */
package ch.fendenix.tax.common.ejb.util;

import java.lang.reflect.Field;

/**
 * Walks the {@link DVEJB} fields of an object's class and its superclasses and hands each to
 * {@link #instrumentField(Object, Field)}.
 */
public abstract class AbstractEJBBeanInjector implements EJBBeanInjector {

	@Override
	public void instrumentEJBRelations(Object o) throws Exception {
		// getDeclaredFields returns private and static fields but not inherited ones, so the walk
		// up the superclass chain is needed.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(DVEJB.class)) {
					instrumentField(o, field);
				}
			}
		}
	}

	@Override
	public void instrumentEJBRelationsFor(Object o, String fieldName) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(fieldName) && field.isAnnotationPresent(DVEJB.class)) {
					instrumentField(o, field);
					// The first match ends the search, so a field in the most derived class wins
					// over a same-named field higher up.
					return;
				}
			}
		}
		// Also reached when a field of that name exists but lacks the DVEJB annotation.
		throw new NoSuchFieldException("no @DVEJB field " + fieldName + " in " + o.getClass().getName());
	}
}
