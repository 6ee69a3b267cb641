package ch.fendenix.tax.common;

import ch.fendenix.tax.common.integration.conf.AbstractOnlineApplicationConfig;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

/**
 * The application configuration of the tests, set once through ApplicationConfig.setInstance as the
 * host application does (ApplicationConfig.getInstance keeps the first config it finds). Tests set
 * the entries they need with setProperty.
 */
public class TestApplicationConfig extends AbstractOnlineApplicationConfig {

	public static synchronized TestApplicationConfig install() {
		ApplicationConfig.setInstance(new TestApplicationConfig());
		return (TestApplicationConfig) ApplicationConfig.getInstance();
	}

	@Override
	public String getEngineId(String dossierId) {
		return dossierId;
	}
}
