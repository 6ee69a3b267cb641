/*
 * Reads the online application's settings through the inherited getString, getBoolean, getInteger
 * and getURL lookups. Each getter names its property key and, for flags, a default. Several
 * getters build year-specific names by appending getJahr to a configured prefix. getInstance casts
 * the shared ApplicationConfig instance, so it works only when the configured instance is a
 * subclass of this class.
 */
package ch.fendenix.tax.common.integration.conf;

import ch.fendenix.tax.common.ejb.util.EJBBeanInjector;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.net.URL;

/**
 * Konsolidiert das Lesen von Properties &uuml;ber verschiedene Quellen.
 */
abstract public class AbstractOnlineApplicationConfig extends ApplicationConfig {

	// KONSTANTEN
	public static final String LOGOUT_REDIRECT = "logout.redirect";
	public static final String DEMO_MODUS_URL = "demo.modus.url";
	public static final String JNDI_PREFIX = "jndi.prefix";
	public static final String EAR_PREFIX = "ear.prefix";
	public static final String EXTERNAL_SERVER_URL = "external.url";
	/**
	 * The getter passes null as default, so an unset interval yields null, not a number.
	 */
	public static final String SYSTEM_STATE_REFRESH_INTERVAL = "SystemStateRefreshInterval";
	public static final String STATIC_URL_PREFIX = "static.content.url.prefix";
	/**
	 * This key string matches the literal that isSyncronizedPdfPrintEnabled reads.
	 */
	public static final String USE_SYNRONIZED_PDF_PRINT = "syncronized.pdf.print.enabled";

	private static final String USE_CD_MAIN_HELP_FOR_FORMS = "use.cd.main.help.for.forms";

	public static AbstractOnlineApplicationConfig getInstance() {
		// A ClassCastException results if the shared instance is a plain ApplicationConfig.
		return (AbstractOnlineApplicationConfig) ApplicationConfig.getInstance();
	}

	@SuppressWarnings("unused")
	public String getDatasourcesJndiPath() {
		String path = getString("datasources.jndipath");
		// An unset path falls back to the "java:" prefix.
		if (path == null) {
			path = "java:";
		}
		return path;
	}

	public String getContextPath() {
		String path = getString("servlet.context.path");
		// Both a missing and an empty value throw, so callers never receive a blank context path.
		if (path == null || "".equals(path)) {
			throw new ApplicationException("error looking up servlet.context.path");
		}
		return path;
	}

	public String getHelpActionJavascriptOnfocus() {
		return getString("helpaction.javascript.onfocus");
	}

	public String getHelpActionJavascriptOnclick() {
		return getString("helpaction.javascript.onclick");
	}

	public String getBreadcrumbsDelimiter() {
		return getString("tmo.breadcrumbs.delimiter");
	}

	@SuppressWarnings("unused")
	public boolean isForcingRecalculateOnInit() {
		return getBoolean("forceRecalculateOnInit", false);
	}

	@SuppressWarnings("unused")
	public boolean isFormNavigationControlEnabled() {
		// Unlike the other flags here, this one defaults to true when the property is absent.
		return getBoolean("tmo.formBuilder.navigationControlsEnabled", true);
	}

	public boolean isDisplayItemReadonlyAsTextOutput() {
		return getBoolean("dvbtax.item.readonly.as.text.output", false);
	}

	public boolean isSyncronizedPdfPrintEnabled() {
		return getBoolean("syncronized.pdf.print.enabled", false);
	}

	public boolean isLMIAutoRenderEnabled() {
		return getBoolean("lmiautorender", false);
	}

	public boolean isStatusIconsTooltipEnabled() {
		return getBoolean("status.icons.tooltip.enabled", false);
	}

	@SuppressWarnings({"unused", "unchecked"})
	public Class<EJBBeanInjector> getDVEJBBeanInjectorClass() throws ClassNotFoundException {
		String className = getString("dvejb.bean.injector.class");
		// An unset class name returns null, so callers must handle a missing injector class.
		if (className == null) {
			return null;
		}
		// Class.forName loads the named class or throws ClassNotFoundException; the generic cast
		// is unchecked and does not verify the type.
		return (Class<EJBBeanInjector>) Class.forName(className);
	}

	@SuppressWarnings("unused")
	public URL getDemoModusUrl() {
		return getURL(DEMO_MODUS_URL);
	}

	public String getStaticContentUrlPrefix() {
		// The year is appended with no separator; if the prefix is unset, string concatenation
		// yields "null" followed by the year.
		return getString(STATIC_URL_PREFIX) + getJahr();
	}

	public String getEarName() {
		// Built the same way as the static prefix: configured ear prefix plus year.
		return getString(EAR_PREFIX) + getJahr();
	}

	public String getJndiName() {
		// Built the same way as the static prefix: configured JNDI prefix plus year.
		return getString(JNDI_PREFIX) + getJahr();
	}

	public String getLogoutRedirect() {
		return getString(LOGOUT_REDIRECT);
	}

	public URL getExternalServerUrl() {
		return getURL(EXTERNAL_SERVER_URL);
	}

	public Integer getSystemStateRefreshInterval() {
		return getInteger(SYSTEM_STATE_REFRESH_INTERVAL, null);
	}

	public String getHelpUrlPrefix() {
		// Help URLs share the static content location, year suffix included.
		return getStaticContentUrlPrefix();
	}

	public boolean isUsingCDMainHelpForForms() {
		return getBoolean(USE_CD_MAIN_HELP_FOR_FORMS, false);
	}

	@SuppressWarnings("unused")
	public FormRendererConfiguration getDefaultPrintConfiguration() {
		// A new default configuration is built on each call, so callers may change it without
		// affecting others.
		return new FormRendererConfiguration();
	}
}
