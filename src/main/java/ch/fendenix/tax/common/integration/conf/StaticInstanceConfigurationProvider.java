package ch.fendenix.tax.common.integration.conf;

/**
 * Provides the config registered through {@link ApplicationConfig#setInstance(ApplicationConfig)}.
 * Registered in META-INF/services, so that a config set by any caller is found by
 * {@link ApplicationConfig#getInstance()}; returns null while none is set, so that the next
 * registered provider is tried.
 */
public class StaticInstanceConfigurationProvider extends ApplicationConfigProvider {

	private static volatile ApplicationConfig instance;

	public static void setInstance(ApplicationConfig config) {
		instance = config;
	}

	@Override
	protected ApplicationConfig load() {
		return instance;
	}
}
