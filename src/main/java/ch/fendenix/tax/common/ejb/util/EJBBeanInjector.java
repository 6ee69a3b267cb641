package ch.fendenix.tax.common.ejb.util;

import java.lang.reflect.Field;

/**
 * Fills the {@link DVEJB} fields of an object.
 */
public interface EJBBeanInjector {

	/**
	 * Fills every DVEJB field of the object's class and its superclasses, static ones included.
	 */
	void instrumentEJBRelations(Object o) throws Exception;

	/**
	 * Fills the one DVEJB field of that name.
	 */
	void instrumentEJBRelationsFor(Object o, String fieldName) throws Exception;

	void instrumentField(Object o, Field field) throws Exception;
}
