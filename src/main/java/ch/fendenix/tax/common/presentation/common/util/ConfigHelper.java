package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.Tmo;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

/**
 * Klasse um Instanzen von Klassen die neu implementiert werden sollen zu erzeugen. Klassen koennen sowohl instanziert
 * als auch als reinen Ersatz fuer bestehende Klassen erstellt werden. Die Implementierungsklassen zu den Interfaces
 * werden in der ApplicationConfig definiert und sind somit zur Laufzeit austauschbar.
 */
public final class ConfigHelper {

	/**
	 * The one Tmo shared by all callers; volatile so that, once it is written, other threads read
	 * the completed reference.
	 */
	private static volatile Tmo tmo = null;

	private ConfigHelper() {
	}

	/**
	 * Creates the Tmo on first use from the class configured for Tmo, and returns that same
	 * instance on later calls.
	 */
	public static Tmo getTmo() {
		if (ConfigHelper.tmo == null) {
			synchronized (ConfigHelper.class) {
				if (ConfigHelper.tmo == null) {
					ConfigHelper.tmo = ConfigHelper.createImplementation(Tmo.class);
				}
			}
		}
		return ConfigHelper.tmo;
	}

	/**
	 * Builds a new instance through the public no-argument constructor of the configured class;
	 * every failure surfaces as an ApplicationException.
	 */
	public static <T> T createImplementation(final Class<T> interfaceClass) {
		final Class<? extends T> c = ConfigHelper.getImplementation(interfaceClass);
		T obj = null;
		try {
			obj = c.newInstance();
			if (obj == null) {
				throw new ApplicationException("instance was not constructed");
			} else {
				return obj;
			}
		} catch (final InstantiationException e) {
			throw new ApplicationException("could not instatinate class: " + c.getName(), e);
		} catch (final IllegalAccessException e) {
			throw new ApplicationException("could not instatinate class: " + c.getName(), e);
		}
	}

	/**
	 * @param <T> the interface type
	 * @param interfaceClass the interface class reference
	 * @return the implementing class as defined in the application configuration
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> getImplementation(final Class<T> interfaceClass) {
		if (interfaceClass == null) {
			throw new NullPointerException("interfaceClass must not be null");
		}
		String type = null;
		try {
			// The configuration key is the interface's fully qualified name; its value must be the
			// fully qualified name of the implementing class.
			type = ApplicationConfig.getInstance().getString(interfaceClass.getName());

			final Class<? extends T> c = (Class<T>) Class.forName(type);
			// Rejects a configured class that does not implement the interface, so the unchecked
			// cast above never hands callers a wrong type.
			if (!interfaceClass.isAssignableFrom(c)) {
				throw new ApplicationException(c.getName() + " cannot be assigned to " + interfaceClass);
			}
			return c;

		} catch (final ClassNotFoundException e) {
			throw new ApplicationException("could not instatinate class: " + type, e);
		}
	}
}
