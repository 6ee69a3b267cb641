package ch.fendenix.tax.common.integration.conf;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provides access to a {@link ApplicationConfig} instance using the {@link ServiceLoader} API.<br/>
 * A custom application should define its own implementation of {@link ApplicationConfigProvider} and register it
 * within META-INF/services/ch.fendenix.tax.common.integration.conf.ApplicationConfigProvider IMPORTANT: this file is
 * mandatory for the {@link ApplicationConfig#getInstance()} to work correctly!
 *
 */
public abstract class ApplicationConfigProvider {

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfigProvider.class);

	/**
	 * Providers are asked in ServiceLoader order, and the first one that returns a non-null config
	 * wins. Returns null when none is registered or all return null.
	 */
	public static ApplicationConfig getConfiguration() {
		ApplicationConfig config = null;
		try {
			ServiceLoader<ApplicationConfigProvider> serviceLoader = ServiceLoader.load(ApplicationConfigProvider.class);
			for (ApplicationConfigProvider provider : serviceLoader) {
				config = provider.load();
				LOG.debug("Querying application config provider {}: {}", provider, config);
				if (config != null) {
					break;
				}
			}

		} catch (ServiceConfigurationError e) {
			// A broken META-INF/services registration is reported as an IllegalStateException.
			throw new IllegalStateException(
					"configuration error: cannot retrieve application configuration "
							+ " provider instance.",
					e);
		}
		return config;
	}

	/**
	 * May return null so that the next registered provider is tried.
	 */
	protected abstract ApplicationConfig load();
}
