/*
 * Stand-in for the tax application server that the business delegates (TmoImpl, TmoAdminImpl,
 * TmoSessionImpl) reach over JNDI. It keeps in memory what the facades are given (models, resources,
 * files, properties, valoren, system state and events, taxpayer cases and their data models) and binds
 * its facades where JNDIBindingUtil searches: java:global/<ear.prefix><steuerjahr>/tax-server/. The
 * stateless facades are bound as instances; the stateful session facades as references under
 * "local-<interface name>", so that every lookup gets a session facade of its own.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.ejb.facade.TmoDemoSessionFacadeService;
import ch.fendenix.tax.common.ejb.facade.TmoSessionFacadeService;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.integration.conf.AbstractOnlineApplicationConfig;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.common.transfer.dto.ValorDTO;
import ch.fendenix.tax.common.transfer.util.DvbTaxVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.Reference;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The in-memory application server. One runs per JVM: {@link #start()} binds it on first use and
 * returns the running one afterwards; {@link #reset()} empties its store.
 */
public final class ApplicationServerStandin {

	private static @Nullable ApplicationServerStandin running;

	/** Model XML by engine id (the model root name). */
	final Map<String, String> models = new LinkedHashMap<>();
	/** Deployed file name (with version) by file name without version. */
	final Map<String, String> configurationFilenames = new HashMap<>();
	/** Model and file content by deployed file name. */
	final Map<String, String> configurations = new HashMap<>();
	final Map<String, Properties> resources = new HashMap<>();
	final Map<String, String> files = new HashMap<>();
	final Map<Integer, Map<String, String>> properties = new HashMap<>();
	final Map<Integer, List<ValorDTO>> valoren = new HashMap<>();
	final List<SystemEventDTO> systemEvents = new ArrayList<>();
	@Nullable SystemStateDTO systemState;
	@Nullable Properties filterConfiguration;
	boolean loadTestData;
	/** Registered cases by dossier key. */
	final Map<String, Case> cases = new LinkedHashMap<>();
	/** The data model of each case, by dossier key; kept across logins. */
	final Map<String, Map<String, ModelItemDTO>> dataModels = new HashMap<>();
	final Set<String> dossiers = new HashSet<>();
	final Map<String, List<BelegDTO>> belege = new HashMap<>();

	private ApplicationServerStandin() {
	}

	/**
	 * Binds the server's facades under java:global/&lt;ear name&gt;/tax-server of the JNDI provider
	 * that {@code new InitialContext()} gives, once per JVM.
	 */
	public static synchronized ApplicationServerStandin start() throws NamingException {
		if (running == null) {
			ApplicationServerStandin server = new ApplicationServerStandin();
			Context ctx = new InitialContext();
			String earName = AbstractOnlineApplicationConfig.getInstance().getEarName();
			Context module = subcontext(subcontext(subcontext(ctx, "java:global"), earName), "tax-server");
			module.rebind("TmoFacadeBean", new TmoFacadeServiceStandin(server));
			module.rebind("TmoAdminBean", new TmoAdminServiceStandin(server));
			module.rebind("local-" + TmoSessionFacadeService.class.getName(),
				new Reference(TmoSessionFacadeService.class.getName(), SessionFacadeFactory.class.getName(), null));
			module.rebind("local-" + TmoDemoSessionFacadeService.class.getName(),
				new Reference(TmoDemoSessionFacadeService.class.getName(), SessionFacadeFactory.class.getName(), null));
			running = server;
		}
		return running;
	}

	static synchronized ApplicationServerStandin running() {
		if (running == null) {
			throw new IllegalStateException("application server stand-in not started");
		}
		return running;
	}

	private static Context subcontext(Context parent, String name) throws NamingException {
		try {
			return parent.createSubcontext(name);
		} catch (NameAlreadyBoundException e) {
			return (Context) parent.lookup(name);
		}
	}

	/**
	 * Empties the store: models, resources, files, properties, state, events, cases and their data.
	 */
	public synchronized void reset() {
		models.clear();
		configurationFilenames.clear();
		configurations.clear();
		resources.clear();
		files.clear();
		properties.clear();
		valoren.clear();
		systemEvents.clear();
		systemState = null;
		filterConfiguration = null;
		loadTestData = false;
		cases.clear();
		dataModels.clear();
		dossiers.clear();
		belege.clear();
	}

	/**
	 * Registers a taxpayer case that login(zpv, landkomCode, nummer) and login(dossierKey) accept.
	 * The case works on the engine that ApplicationConfig.getEngineId(dossierKey) names.
	 */
	public synchronized void registerCase(int zpv, String landkomCode, String nummer, String dossierKey) {
		cases.put(dossierKey, new Case(zpv, landkomCode, nummer, dossierKey));
	}

	/** Queues a system event for the next TmoFacadeService.getSystemEvents(). */
	public synchronized void publishSystemEvent(SystemEventDTO event) {
		systemEvents.add(event);
	}

	public synchronized @Nullable String getModel(String engineId) {
		return models.get(engineId);
	}

	public synchronized @Nullable String getConfiguration(String filename) {
		return configurations.get(filename);
	}

	public synchronized @Nullable Properties getStoredResources(String key) {
		return resources.get(key);
	}

	public synchronized @Nullable String getFile(String key) {
		return files.get(key);
	}

	/** Records a deployed file under its name without version, as getConfigurationFilename reads it. */
	synchronized void recordFilename(String key, String filename) {
		configurationFilenames.put(key, filename);
	}

	static String withoutVersion(String filename) {
		return DvbTaxVersion.isValidFilename(filename) ? new DvbTaxVersion(filename).getFilenameWithoutVersion() : filename;
	}

	/** Builds the engine of a model and keeps the model under the engine's id. */
	synchronized Engine deployModel(String xml) throws ConstructionException {
		Engine engine = Engine.createEngine(xml, null, false);
		models.put(engine.getId(), xml);
		return engine;
	}

	/** Rebuilds the engines of every deployed model from the model kept in memory. */
	synchronized void reloadEngines() {
		for (String xml : models.values()) {
			try {
				Engine.createEngine(xml, null, false);
			} catch (ConstructionException e) {
				throw new IllegalStateException("deployed model no longer builds", e);
			}
		}
	}

	/** The engine of a deployed model, rebuilt if the engine cache no longer holds it; null if none. */
	synchronized @Nullable Engine engine(String engineId) {
		Engine engine = Engine.getEngine(engineId);
		if (engine == null && models.containsKey(engineId)) {
			try {
				engine = deployModel(models.get(engineId));
			} catch (ConstructionException e) {
				throw new IllegalStateException("deployed model no longer builds", e);
			}
		}
		return engine;
	}

	/**
	 * The resources of a variant: those stored under "variant_language", else under "variant".
	 */
	synchronized @Nullable Properties resources(Locale locale, String variant) {
		Properties result = resources.get(variant + "_" + locale.getLanguage());
		return result != null ? result : resources.get(variant);
	}

	synchronized Collection<SystemEventDTO> takeSystemEvents() {
		List<SystemEventDTO> result = new ArrayList<>(systemEvents);
		systemEvents.clear();
		return result;
	}

	static String engineIdOf(String dossierKey) {
		return ApplicationConfig.getInstance().getEngineId(dossierKey);
	}

	/** A registered taxpayer case. */
	static final class Case {
		final int zpv;
		final String landkomCode;
		final String nummer;
		final Identification identification;

		Case(int zpv, String landkomCode, String nummer, String dossierKey) {
			this.zpv = zpv;
			this.landkomCode = landkomCode;
			this.nummer = nummer;
			this.identification = new Identification(dossierKey, ApplicationConfig.getInstance().getJahr());
		}
	}

	/** The identification of a logged-in case. */
	static final class Identification implements DvbTaxIdentification {
		private static final long serialVersionUID = 1L;

		final String dossierKey;
		private final int steuerjahr;

		Identification(String dossierKey, int steuerjahr) {
			this.dossierKey = dossierKey;
			this.steuerjahr = steuerjahr;
		}

		@Override
		public boolean isDemoMode() {
			return false;
		}

		@Override
		public int getSteuerjahr() {
			return steuerjahr;
		}

		@Override
		public Identification clone() {
			return new Identification(dossierKey, steuerjahr);
		}

		@Override
		public String toString() {
			return dossierKey + "/" + steuerjahr;
		}
	}
}
