package ch.fendenix.tax.common.presentation.tools;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for deploying the model and resources into the DB.
 */
public final class ModelDeployerLegacy {

	private static final Logger LOG = LoggerFactory.getLogger(ModelDeployerLegacy.class);

	private static ModelDeployerLegacy modelDeployer = null;

	private final TmoAdmin tmoAdmin;

	private final String charset;

	/**
	 * private constructor for the singleton.
	 */
	private ModelDeployerLegacy() {
		// Created eagerly, so a missing or unassignable configuration entry makes getInstance
		// throw an ApplicationException.
		this.tmoAdmin = ConfigHelper.createImplementation(TmoAdmin.class);
		this.charset = ApplicationConfig.getInstance().getCharset();
	}

	/**
	 * Returns the instance of the ModelDeployer. This is a singleton.
	 * @return the ModelDeployer
	 */
	public static synchronized ModelDeployerLegacy getInstance() {
		if (ModelDeployerLegacy.modelDeployer == null) {
			ModelDeployerLegacy.modelDeployer = new ModelDeployerLegacy();
		}
		return ModelDeployerLegacy.modelDeployer;
	}

	/**
	 * Update the model. The model is expected to be gzipped.
	 * @param file the gzipped model file
	 * @param filename the name of the file to update
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployModel(final File file, final String filename) throws Exception {
		this.tmoAdmin.uploadTmoModel(getModelContent(file), filename);
	}

	/**
	 * Update the resources (properties).
	 * @param name the name of the resources entry in the database
	 * @param file contains the resources (properties)
	 * @param filename the name of the file to update
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployResources(final String name, final File file, final String filename) throws Exception {
		final Properties props = this.getResources(file);
		if (LOG.isDebugEnabled()) {
			LOG.debug("properties found for " + file + " with size " + props.size());
			LOG.debug("TmoAdmin: " + this.tmoAdmin);
		}
		this.tmoAdmin.setResources(name, props, filename);
	}

	/**
	 * Update the file.
	 * @param key the key of the file entry in the database
	 * @param file the file to deploy
	 * @param filename the name of the file to update
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployFile(final String key, final File file, final String filename) throws Exception {
		this.tmoAdmin.setFile(null, key, this.getFileContent(file), filename);
	}

	/**
	 * Trys to read out the model out of the file. The file needs to be the model as gzip.
	 * @param file whom content is needed
	 * @return the model content
	 * @throws IOException if the model cannot be read from resource.
	 */
	@SuppressWarnings({
			"IOResourceOpenedButNotSafelyClosed"
	})
	private String getModelContent(final File file) throws IOException {
		FileInputStream fis = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		try {
			fis = new FileInputStream(file);
			is = new GZIPInputStream(new BufferedInputStream(fis));
			baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8 * 1024];
			for (int read = is.read(buffer); read >= 0; read = is.read(buffer)) {
				baos.write(buffer, 0, read);
			}
			// Decoded with ISO-8859-1, the encoding the models declare, not with this.charset;
			// it keeps every byte, so the engine gets the model's bytes back unchanged.
			return new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
		} finally {
			if (baos != null) {
				baos.close();
			}
			// Closing the gzip stream also closes fis, so the later fis.close() does nothing
			// harmful.
			if (is != null) {
				is.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Read out resource bundle from file
	 * @param file the file containing the resources (properties)
	 * @return the properties of the resource
	 * @throws IOException when there is a problem reading the file
	 */
	@SuppressWarnings({
			"IOResourceOpenedButNotSafelyClosed",
			"ConstantConditions"
	})
	private Properties getResources(final File file) throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			final Properties props = new Properties();
			// Properties.load(InputStream) reads ISO-8859-1, independent of the configured
			// charset.
			props.load(bis);
			return props;
		} finally {
			if (bis != null) {
				bis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Read out file
	 * @param file which should be read
	 * @return the content of the read file
	 * @throws IOException when there is a problem reading the file.
	 */
	private String getFileContent(final File file) throws IOException {
		BufferedReader reader = null;
		ByteArrayOutputStream baos = null;

		try {
			// Decoded with the configured charset; a name the JVM does not support throws
			// UnsupportedEncodingException here.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), this.charset));
			baos = new ByteArrayOutputStream();

			final StringBuffer fileContent = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line in the result ends with "\n": "a\r\nb" becomes "a\nb\n", so CRLF
				// files turn into LF files and a missing final newline is added.
				fileContent.append(line).append("\n");
			}
			return fileContent.toString();
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
}
