package ch.fendenix.tax.common.presentation.tools;

import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;
import ch.fendenix.tax.common.transfer.util.DvbTaxVersion;

import com.jamonapi.proxy.MonProxyFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for checking the the version of the customer configuration. If there are files with a newer version in
 * the jar-file than in the DB, the newer files are used.
 */
@Deprecated
public final class ConfigurationDeployerLegacy {

	/**
	 * Resolved against this class. Inside a jar the matching entries start with "configuration/",
	 * and that prefix is stripped when they are extracted.
	 */
	private static final String CONFIG_PATH = "/configuration/";

	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDeployerLegacy.class);

	private static ConfigurationDeployerLegacy configurationDeployer = null;

	private final TmoAdmin tmoAdmin;

	/**
	 * private Constructor
	 */
	private ConfigurationDeployerLegacy() {
		this.tmoAdmin = ConfigHelper.createImplementation(TmoAdmin.class);
	}

	/**
	 * Returns the instance of the ConfigurationDeployer. This is a singleton.
	 * @return the ConfigurationDeployer
	 */
	public static synchronized ConfigurationDeployerLegacy getInstance() {
		if (ConfigurationDeployerLegacy.configurationDeployer == null) {
			ConfigurationDeployerLegacy.configurationDeployer = new ConfigurationDeployerLegacy();
		}
		return ConfigurationDeployerLegacy.configurationDeployer;
	}

	/**
	 * Checks all files in the configuration folder of this ear. If a newer version of one file is discovered the file is
	 * updated. These files must not have any other than the version string as suffix. If there are no files in the ear,
	 * this check is skipped.
	 * @throws Exception if something goes wrong
	 */
	public void checkFileVersions() throws Exception {
		// Null means the configuration folder is not on the classpath; then no file is checked at
		// all.
		final File[] files = this.getConfigFiles(ConfigurationDeployerLegacy.class, ConfigurationDeployerLegacy.CONFIG_PATH);
		if (files != null) {
			LOG.debug("found files in EAR: " + files.length);
			LOG.debug("checking file versions...");
			this.checkFileVersions(files);
		}
	}

	/**
	 * Checks, if there are any files in the ear, that are not yet in the db or of a newer version than the file in the db.
	 * If there is any, they are updated.
	 * @param files the files to check
	 * @throws Exception if something goes wrong
	 */
	private void checkFileVersions(final File[] files) throws Exception {
		final ModelDeployerLegacy deployer = ModelDeployerLegacy.getInstance();

		// proxy the TMO to monitor it in Jamon
		final TmoAdmin tmoAdminProxy = (TmoAdmin) MonProxyFactory.monitor(this.tmoAdmin, TmoAdmin.class);

		for (final File file : files) {
			// Only the file name is compared, so each file's version must be part of its name.
			final boolean update = this.checkIfNewerFileExists(file.getName(), tmoAdminProxy);
			if (update) {
				LOG.debug("newer file in EAR -> need to update " + file.getName());
				this.updateConfigurationFile(deployer, file, file.getName());
			}
		}
	}

	/**
	 * Gibt alle Files, die im angegebenen Verzeichnis vorhanden sind, zurueck. Dabei wird auch unterschieden, ob das
	 * Repositorium in einem Jar-File vorliegt oder nicht
	 * @param clazz beliebige Class, relativ zu dem der path ermittelt wird
	 * @param path Pfad relative zur angegebenen Class
	 * @return die gefundenen Dateien (ohne das scheinbare Verzeichnis)
	 * @throws IOException wenn eine Datei nicht gelesen oder geschrieben werden konnte
	 */
	private File[] getConfigFiles(final Class<?> clazz, final String path) throws IOException {
		LOG.debug("searching config files on path " + path);

		final URL dirURL = clazz.getResource(path);
		if (dirURL != null) {
			LOG.debug("searching url: " + dirURL.toString());
		}

		// A "jar" URL means the folder lives inside an archive, so its entries are first copied to
		// real files. Any other protocol is read as a directory on disk.
		if (dirURL != null && dirURL.getProtocol().equals("jar")) {
			LOG.debug("extract from jar");
			/* A JAR path */
			return this.extractFromJar(dirURL);
		} else {
			if (dirURL != null) {
				LOG.debug("extract from file system");
				return this.extractFromFileSystem(dirURL);
			}
		}

		LOG.debug("nothing found");
		return null;
	}

	/**
	 * Extrahiert alle Dateien, die im Jar unterhalb des Verzeichnisses /configuration liegen.
	 * @param dirURL URL, die das Verszeichnis enthaelt
	 * @return die Referenzen auf die extrahierten Files
	 * @throws IOException wenn ein gewuenschtes File nicht lesbar ist
	 */
	private File[] extractFromJar(final URL dirURL) throws IOException {
		JarEntry jarEntry = null;
		String fullName = null;
		InputStream inStream = null;
		final Set<File> result = new HashSet<File>(); // avoid
														// duplicates in case
														// it is
														// a subdirectory
		FileOutputStream fos = null;
		File file = null;

		// A jar URL path looks like "file:/x/app.jar!/configuration/". Dropping the 5-character
		// "file:" prefix and everything from "!" on leaves "/x/app.jar".
		String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!"));
		final JarFile jarFile = new JarFile(jarPath);
		try {
			final Enumeration<JarEntry> entries = jarFile.entries();

			while (entries.hasMoreElements()) {
				jarEntry = entries.nextElement();
				fullName = jarEntry.getName();

				// Directory entries end with "/" and are skipped. Only entries below the top-level
				// configuration folder are copied.
				if (fullName.startsWith("configuration/") && !fullName.endsWith("/")) {
					inStream = jarFile.getInputStream(jarEntry);

					LOG.debug("extract file: " + fullName);
					// substring(14) removes "configuration/" (14 characters), so
					// "configuration/a_1.0.xml" becomes "a_1.0.xml" in the temp directory. An
					// existing temp file with that name is overwritten.
					file = new File(System.getProperty("java.io.tmpdir"), fullName.substring(14));
					LOG.debug("to tmp file: " + file.getAbsolutePath());

					fos = new FileOutputStream(file);
					final byte[] buffer = new byte[2048];

					int i = 0;
					while ((i = inStream.read(buffer)) > 0) {
						fos.write(buffer, 0, i);
					}
					// close the streams of this entry before the next one is opened
					fos.close();
					fos = null;
					inStream.close();
					inStream = null;

					result.add(file);
				}
			}
		} finally {
			// The jar is closed first, then any stream that an exception left open in the middle
			// of an entry.
			jarFile.close();
			if (inStream != null) {
				inStream.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

		// convert to array
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Extrahiert alle Dateien, die im angegebenen Verzeichnis liegen.
	 * @param dirURL URL, die das Verszeichnis enthaelt
	 * @return die Referenzen auf die extrahierten Files
	 * @throws IOException wenn ein gewuenschtes File nicht lesbar ist
	 */
	private File[] extractFromFileSystem(final URL dirURL) throws IOException {
		// In case of a directory, go inside and get the stuff...

		final Set<File> result = new HashSet<File>(); // avoid
														// duplicates in case
														// it is
														// a subdirectory
		if (dirURL != null) {
			final File f = new File(dirURL.getFile());
			if (f.isDirectory()) {
				// Extract all files
				final File[] files = f.listFiles();
				for (final File file : files) {
					result.add(file);
				}
			}
		}

		// convert to array
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Checks, if the given file is up to date. I.e., if there is no file with the same name and a higher version number.
	 * @param fileName file to check, version number in the filename
	 * @param tmoAdmin proxy um auf die daten zurueckzugreifen
	 * @return true if the file should be updated
	 * @throws Exception if something goes wrong
	 */
	public boolean checkIfNewerFileExists(final String fileName, final TmoAdmin tmoAdmin) throws Exception {
		// Returns true when the database holds no file with this base name, or holds one with an
		// equal or lower version. An invalid name in the application always gives false.
		boolean update = false;

		final DvbTaxVersion versionApp = new DvbTaxVersion(fileName);

		if (!DvbTaxVersion.isValidFilename(fileName)) {
			LOG.debug("invalid filename: " + fileName);
		} else {

			final String filenameWithoutVersion = versionApp.getFilenameWithoutVersion();
			LOG.debug("filename: " + filenameWithoutVersion);
			LOG.debug("version in ear: " + versionApp);

			// Search the same file in the DB:
			final String filenameDB = tmoAdmin.getConfigurationFilename(filenameWithoutVersion);
			LOG.debug("version in db: " + filenameDB);

			// if one exists -> check the version number
			if (filenameDB == null) {
				update = true;
			} else {
				final DvbTaxVersion versionDB = new DvbTaxVersion(filenameDB);
				// An invalid database file name is only logged; the comparison below still runs.
				if (!DvbTaxVersion.isValidFilename(filenameDB)) {
					LOG.debug("invalid filename: " + filenameDB);
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Version in App: " + versionApp + "; version in DB: " + versionDB);
				}

				// ">= 0" also redeploys an equal version, so a file whose version matches the
				// database is written again on every check.
				if (versionApp.compareTo(versionDB) >= 0) {
					update = true;
					LOG.debug("File aus App muss genommen werden: " + filenameWithoutVersion);
				} else {
					LOG.debug("Keine Aktualisierung notwendig fuer " + filenameWithoutVersion);
				}
			}
		}
		return update;
	}

	/**
	 * Update the Configuration file. Model and resource files are handled by the ModelDeployerLegacy.
	 * @param deployer the deployer writing the file into the database
	 * @param file the file to update in the database
	 * @param filename the filename of the file to update (also with version identifier)
	 * @throws Exception if something goes wrong on file input or output
	 */
	private void updateConfigurationFile(final ModelDeployerLegacy deployer, final File file, final String filename)
		throws Exception {
		LOG.info("Deploying configuration file: " + file);
		// Routing depends on substrings of the whole name. A name containing "model" is deployed
		// as a gzipped model even if it also contains "resource"; anything else is stored as a
		// plain text file. Models keep the full versioned name, while the others are keyed by the
		// name without its version.
		if (filename.contains("model")) {
			deployer.deployModel(file, filename);
		} else {
			if (filename.contains("resource")) {
				final DvbTaxVersion versionApp = new DvbTaxVersion(filename);
				deployer.deployResources(versionApp.getFilenameWithoutVersion(), file, filename);
			} else {
				final DvbTaxVersion versionApp = new DvbTaxVersion(filename);
				deployer.deployFile(versionApp.getFilenameWithoutVersion(), file, filename);
			}
		}
	}
}
