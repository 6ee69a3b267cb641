package ch.fendenix.tax.common.ejb.util;

import ch.fendenix.tax.common.integration.conf.AbstractOnlineApplicationConfig;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

/**
 * Fills the {@link DVEJB} fields of business delegates through the injector named by the config
 * key {@code dvejb.bean.injector.class}, else through the {@link JndiEJBBeanInjector}. Failures
 * surface as ApplicationException.
 */
public final class EJBeanInjection {

	private EJBeanInjection() {
	}

	public static void instrumentEJBRelations(Object o) {
		try {
			newInjector().instrumentEJBRelations(o);
		} catch (Exception e) {
			throw new ApplicationException("EJB injection failed for " + o.getClass().getName(), e);
		}
	}

	public static void instrumentEJBRelationsFor(Object o, String fieldName) {
		try {
			newInjector().instrumentEJBRelationsFor(o, fieldName);
		} catch (Exception e) {
			throw new ApplicationException("EJB injection of " + fieldName + " failed for " + o.getClass().getName(), e);
		}
	}

	private static EJBBeanInjector newInjector() throws ReflectiveOperationException {
		Class<EJBBeanInjector> injectorClass = AbstractOnlineApplicationConfig.getInstance().getDVEJBBeanInjectorClass();
		if (injectorClass == null) {
			return new JndiEJBBeanInjector();
		}
		return injectorClass.getDeclaredConstructor().newInstance();
	}
}
