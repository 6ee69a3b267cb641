package ch.fendenix.tax.common.ejb.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be filled with an EJB facade by an {@link EJBBeanInjector}; see
 * {@link EJBeanInjection}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DVEJB {

	/**
	 * The interface to look up; Object.class (the default) means the field's type.
	 */
	Class<?> beanInterface() default Object.class;
}
