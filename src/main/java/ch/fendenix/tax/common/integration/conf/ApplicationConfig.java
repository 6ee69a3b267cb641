/*
 * Holds the application settings as an Apache Commons properties configuration, with typed getters
 * for mail, tax year, datasource, rendering and feature-flag keys, and with every lookup routed
 * through an optional project prefix. Settings come in through the copyProperties overloads, which
 * each parse a file, stream or URL into a temporary PropertiesConfiguration with list splitting
 * turned off and then copy it into this instance; copySystemProperties then lays JVM system
 * properties over them. getInstance creates a shared instance lazily by asking
 * ApplicationConfigProvider for a config and caching it with double-checked locking. Subclasses
 * must supply getEngineId.
 */
package ch.fendenix.tax.common.integration.conf;

import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.FileBasedBuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationConfig extends PropertiesConfiguration implements Configuration {

	public URL getURL(String key) {
		String textValue = getString(key);
		try {
			return new URL(textValue);
		} catch (MalformedURLException e) {
			throw new ApplicationException("Invalid URL for config-key: " + key + " with value: " + textValue, e);
		}
	}

	/**
	 * defaultValue.toString() is evaluated before the lookup, even when the key is present, so
	 * defaultValue must not be null; a stored value that is not a valid URL still throws instead
	 * of falling back.
	 */
	public URL getURL(String key, URL defaultValue) {
		String textValue = getString(key, defaultValue.toString());
		try {
			return new URL(textValue);
		} catch (MalformedURLException e) {
			throw new ApplicationException("Invalid URL for config-key: " + key + " with value: " + textValue, e);
		}
	}

	/**
	 * With list splitting disabled, a value such as "a, b" stays one string and is not turned into
	 * a two-element list, so comma-separated settings come back exactly as written.
	 */
	private static FileBasedBuilderParameters defaultParameters() {
		return new Parameters().fileBased()
				.setListDelimiterHandler(new DisabledListDelimiterHandler());
	}

	/**
	 * The builder loads from its file or URL when the parameters name one; the stream overloads
	 * give it no location, so it returns an empty configuration for them to fill.
	 */
	private static PropertiesConfiguration buildConfig(FileBasedBuilderParameters parameters) throws ConfigurationException {
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
				.configure(parameters);
		return builder.getConfiguration();
	}

	public void copyProperties(File file) throws ConfigurationException {
		PropertiesConfiguration config = buildConfig(defaultParameters().setFile(file));
		copy(config);

	}

	/**
	 * The builder yields an empty config here, and the FileHandler then parses the stream into it
	 * before the entries are copied into this instance.
	 */
	public void copyProperties(InputStream in) throws ConfigurationException {
		PropertiesConfiguration config = buildConfig(defaultParameters());
		FileHandler fileHandler = new FileHandler(config);
		fileHandler.load(in);
		copy(config);
	}

	/**
	 * Same as the stream overload, but the stream is decoded with the given encoding, for example
	 * "UTF-8".
	 */
	public void copyProperties(InputStream in, String encoding) throws ConfigurationException {
		PropertiesConfiguration config = buildConfig(defaultParameters());
		FileHandler fileHandler = new FileHandler(config);
		fileHandler.load(in, encoding);
		copy(config);
	}

	public void copyProperties(URL url) throws ConfigurationException {
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
				.configure(
						new Parameters().fileBased()
								.setURL(url)
								.setListDelimiterHandler(new DisabledListDelimiterHandler()));
		PropertiesConfiguration config = builder.getConfiguration();
		copy(config);
	}

	/**
	 * setProperty replaces any value already stored under the key, so system properties override
	 * copied file entries; call this after the copyProperties calls.
	 */
	public void copySystemProperties() {
		// Kopiere die System properties (zur Ueberschreibung bzw. Ergaenzung)
		Properties props = System.getProperties();
		for (Map.Entry<Object, Object> prop : props.entrySet()) {
			// PropertiesConfig only accepts Strings as the key:
			if (prop.getKey() instanceof String) {
				// A Properties table can still hold non-String keys put in through the Hashtable
				// API, and those are skipped here; values are passed on as they are.
				String key = (String) prop.getKey();
				setProperty(key, prop.getValue());
			}
		}
	}

	/**
	 * Registers the given config as the static instance with the StaticInstanceConfigurationProvider.
	 */
	public static void setInstance(ApplicationConfig config) {
		StaticInstanceConfigurationProvider.setInstance(config);
	}

	/**
	 * Fast path: the volatile field is read once into tmp, so a set instance is returned without
	 * locking.
	 */
	public static ApplicationConfig getInstance() {
		ApplicationConfig tmp = MUTEX.config;
		if (tmp != null) {
			return tmp;
		}
		synchronized (MUTEX) {
			// The check is repeated under the lock so that threads racing past the fast path load
			// the provider only once.
			if (MUTEX.config == null) {
				ApplicationConfig loaded = ApplicationConfigProvider.getConfiguration();
				// If no provider gives a config, the exception leaves the field null, so the next
				// call tries loading again.
				if (loaded == null) {
					throw new IllegalStateException("configuration error: please define your own implementation of "
							+ ApplicationConfigProvider.class.getName()
							+ " and register it in META-INF/services/"
							+ ApplicationConfigProvider.class.getName());
				}
				LOG.info("Loaded configuration instance: {}", loaded);
				MUTEX.config = loaded;
			}
			return MUTEX.config;
		}
	}

	@Override
	protected boolean containsKeyInternal(String key) {
		// Reads are prefixed: with prefix "kt", a lookup of "steuerjahr" checks "kt.steuerjahr".
		// Writes through setProperty are not prefixed here, so copied keys must already carry the
		// prefix to be found.
		String internalKey = prefixKey(getProjectPrefix(), key);
		return super.containsKeyInternal(internalKey);
	}

	@Override
	protected Object getPropertyInternal(String key) {
		String internalKey = prefixKey(getProjectPrefix(), key);
		return super.getPropertyInternal(internalKey);
	}

	/**
	 * A null prefix leaves the key unchanged; an empty prefix still adds the dot, giving ".key".
	 */
	protected String prefixKey(@Nullable String prefix, String key) {
		String internalKey = key;
		if (prefix != null) {
			internalKey = prefix + '.' + key;
		}
		return internalKey;
	}


	/**
	 * Takes effect for every later read, including values copied in before it was set.
	 */
	public void setProjectPrefix(@Nullable String projectPrefix) {
		this.projectPrefix = projectPrefix;
	}

	public @Nullable String getProjectPrefix() {
		return projectPrefix;
	}

	public String getMailTransportProtocol() {
		return getString(KEY_MAIL_TRANSPORT_PROTOCOL);
	}

	public String getMailSmtpHost() {
		return getString(KEY_MAIL_SMTP_HOST);
	}

	public String getMailSmtpPort() {
		return getString(KEY_MAIL_SMTP_PORT);
	}

	public String getMailSmtpUser() {
		return getString(KEY_MAIL_SMTP_USER);
	}

	public String getMailSmtpPassword() {
		return getString(KEY_SMTP_PASSWORD);
	}

	public String getMailSenderAdress() {
		return getString(KEY_MAIL_SENDER_ADDRESS);
	}

	public String getMailSenderName() {
		return getString(KEY_MAIL_SENDER_NAME);
	}

	/**
	 * Uses getInt without a default, so a missing "steuerjahr" makes Commons Configuration throw
	 * instead of returning 0.
	 */
	public int getJahr() {
		return getInt(STEUERJAHR);
	}

	/**
	 * Always exactly one less than the configured tax year, and it fails the same way when that
	 * year is missing.
	 */
	public int getVorjahr() {
		return getJahr() - 1;
	}

	public abstract String getEngineId(String dossierId);

	/**
	 * The datasource prefix and the year are joined with no separator: prefix "db" and steuerjahr
	 * 10 give "db10", and getDatasourceImportName gives "db9".
	 */
	public String getDatasourceName() {
		return getString(DATASOURCE_PREFIX) + getJahr();
	}

	public String getDatasourceImportName() {
		return getString(DATASOURCE_PREFIX) + getVorjahr();
	}

	/**
	 * A null or empty extra-targets value returns the base list unchanged; "extraRoot" gives the
	 * base list followed by ", extraRoot".
	 */
	public String getDefaultRenderString() {
		String additionalTargets = getString(DEFAULT_RENDER_ADDITIONAL_TARGETS_KEY);
		if (additionalTargets != null && !additionalTargets.isEmpty()) {
			return DEFAULT_RENDER_STRING + ", " + additionalTargets;
		}
		return DEFAULT_RENDER_STRING;
	}

	public String getApplicationVersion() {
		return getString(VERSION);
	}

	public String getReceiptPrintDmk() {
		return getString(RECEIPT_PRINT_DMK);
	}

	public boolean isUsingPKeysForPWrites() {
		// The key is written inline rather than as a constant, and an unset value counts as true.
		return getBoolean("persistence.usingPKeysForPWrites", Boolean.TRUE);
	}

	public Integer getStartIndexForUserInsertedTableEntries() {
		// Missing, zero or negative values fall back to 90000: -5 gives 90000, while 120 is kept.
		Integer result = getInteger(KEY_NEXT_TABLE_START_INDEX, null);
		if (result == null || result <= 0) {
			result = DEFAULT_NEXT_TABLE_ENTRY_START_INDEX;
		}
		return result;
	}

	/**
	 * Returns null when the key is unset, so callers can tell "not configured" apart from false.
	 */
	public Boolean importValorenAsChf() {
		return getBoolean(KEY_IMPORT_VALOREN_AS_CHF, null);
	}

	public String getPrintClasspath() {
		return getString(KEY_PRINT_CLASSPATH);
	}

	public Boolean useICTax() {
		return getBoolean(KEY_USE_ICTAX, Boolean.FALSE);
	}

	public String getICTaxUrl() {
		return getString(URL_ICTAX_SERVICE);
	}

	public String getCharset() {
		return getString(KEY_CHARSET, DEFAULT_CHARSET);
	}

	public String getDmkUserLocale() {
		return getString(KEY_DMK_USER_LANGUAGE, null);
	}

	public String getDmkViewmodus() {
		return getString(KEY_DMK_VIEW_MODUS);
	}

	/**
	 * Null until setAdditionalXmlParsers is called, because the field has no initialiser.
	 */
	public Map<String, ElementParser> getAdditionalXmlParsers() {
		return additionalXmlParsers;
	}

	public void setAdditionalXmlParsers(Map<String, ElementParser> additionalXmlParsers) {
		this.additionalXmlParsers = additionalXmlParsers;
	}

	/**
	 * Falls back to 2 characters when the key is unset.
	 */
	public int getSuggestionsMinChars() {
		return getInt(KEY_SUGGESTIONS_MINCHARS, DEFAULT_SUGGESTIONS_MIN_CHARS);
	}

	public boolean hideDeleteWarnigsOfUntouchedValues() {
		return getBoolean(HIDE_DELETE_WARNINGS_OF_UNTOUCHED_VALUES, false);
	}

	public boolean isPrintWatermarkOverText() {
		return getBoolean(PRINT_WATERMARK_OVER_TEXT, false);
	}

	public boolean isTempTaxfileEnabled() {
		return getBoolean(KEY_TEMP_TAXFILE_ENABLED, false);
	}

	/**
	 * Serves both as the lock object for getInstance and as the holder of the cached shared
	 * instance.
	 */
	private static class Mutex {
		/**
		 * ApplicationConfig instance. Written only under the lock; volatile so unlocked reads see it fully initialised
		 */
		volatile ApplicationConfig config = null;
	}

	private static final Mutex MUTEX = new Mutex();
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfig.class);

	/**
	 * Project prefix that will be prefixed to every key to get.
	 */
	protected @Nullable String projectPrefix = null;

	public static final TimeZone TIMEZONE = TimeZone.getTimeZone("Europe/Zurich");

	public static final String STEUERJAHR = "steuerjahr";

	public static final String ENGINE_ID = "engineId";
	public static final String ENGINE_ID_DOSSIER = "engineId.dossier";
	public static final String DATASOURCE_PREFIX = "datasource.prefix";
	private static final String DEFAULT_RENDER_STRING = "editRoot, navigationRoot, breadcrumbsRoot, messagesRoot";
	public static final String DEFAULT_RENDER_ADDITIONAL_TARGETS_KEY = "default_render.additional_targets";
	public static final String VERSION = "Version";
	public static final String RECEIPT_PRINT_DMK = "ReceiptDMK";
	public static final String KEY_NEXT_TABLE_START_INDEX = "next.table.start.index";
	/**
	 * Fallback start index used by getStartIndexForUserInsertedTableEntries when the configured
	 * value is missing or not positive.
	 */
	public static final Integer DEFAULT_NEXT_TABLE_ENTRY_START_INDEX = 90000;
	public static final String KEY_MAIL_TRANSPORT_PROTOCOL = "mail.transport.protocol";
	public static final String KEY_MAIL_SMTP_HOST = "mail.smtp.host";
	public static final String KEY_MAIL_SMTP_PORT = "mail.smtp.port";
	public static final String KEY_MAIL_SMTP_USER = "mail.smtp.user";
	public static final String KEY_SMTP_PASSWORD = "mail.smtp.password";
	public static final String KEY_MAIL_SENDER_ADDRESS = "mail.confirmation.sender.address";
	public static final String KEY_MAIL_SENDER_NAME = "mail.confirmation.sender.name";
	public static final String KEY_IMPORT_VALOREN_AS_CHF = "import.valoren.as.chf";
	public static final String KEY_PRINT_CLASSPATH = "print.classpath";
	/** use the ictax webservices? */
	public static final String KEY_USE_ICTAX = "use.ictax";
	/** specifies the base url for the ictax webservices. */
	public static final String URL_ICTAX_SERVICE = "ictax.service.uri";
	public static final String KEY_CHARSET = "charset";
	public static final String DEFAULT_CHARSET = "UTF-8";
	public static final String KEY_DMK_USER_LANGUAGE = "dmk.user.language";
	public static final String KEY_DMK_VIEW_MODUS = "dmk.view.modus";
	// Custom XML Parsers
	private Map<String, ElementParser> additionalXmlParsers;

	public static final String HIDE_DELETE_WARNINGS_OF_UNTOUCHED_VALUES = "hide.deleteWarnings.of.untouched.values";
	public static final String PRINT_WATERMARK_OVER_TEXT = "print.watermark.overText";
	public static final int DEFAULT_SUGGESTIONS_MIN_CHARS = 2;
	public static final String KEY_SUGGESTIONS_MINCHARS = "suggestions.minchars";
	public static final String KEY_TEMP_TAXFILE_ENABLED = "temp.taxfile.enabled";

}
