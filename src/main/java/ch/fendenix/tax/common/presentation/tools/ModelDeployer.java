package ch.fendenix.tax.common.presentation.tools;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for deploying the model and resources into the DB.
 */
public final class ModelDeployer {

	private static final Logger LOG = LoggerFactory.getLogger(ModelDeployer.class);

	private static ModelDeployer modelDeployer = null;

	/**
	 * Created lazily; always read it through getTmoAdmin().
	 */
	private TmoAdmin tmoAdmin = null;

	private final String charset;

	/**
	 * private constructor for the singleton.
	 */
	private ModelDeployer() {
		// Used for plain files only. Models and properties are read as ISO-8859-1.
		this.charset = ApplicationConfig.getInstance().getCharset();
	}

	/**
	 * Returns the TmoAdmin object, if there is none it will be created
	 * @return TmoAdmin object
	 */
	private TmoAdmin getTmoAdmin() {
		if (tmoAdmin == null) {
			tmoAdmin = ConfigHelper.createImplementation(TmoAdmin.class);
		}
		return tmoAdmin;
	}

	/**
	 * Returns the instance of the ModelDeployer. This is a singleton.
	 * @return the ModelDeployer
	 */
	public static synchronized ModelDeployer getInstance() {
		if (modelDeployer == null) {
			modelDeployer = new ModelDeployer();
		}
		return modelDeployer;
	}

	/**
	 * Update the model. The model has to be gzipped. Uses Streams instead of inputsources.
	 * @param file to deploy
	 * @param filename the filename of the file
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployModel(final File file, final String filename) throws Exception {
		// This stream is closed here and also through the gzip wrapper in getModelContent; the
		// second close does nothing harmful.
		final FileInputStream fis = new FileInputStream(file);
		try {
			getTmoAdmin().uploadTmoModel(getModelContent(fis), filename);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Update the model. The model has to be gzipped. Uses Streams instead of inputsources.
	 * @param is to deploy (need to be gzipped)
	 * @param filename the filename to be used
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployModel(final InputStream is, final String filename) throws Exception {
		// The caller's stream is read to the end and closed by getModelContent.
		getTmoAdmin().uploadTmoModel(getModelContent(is), filename);
	}

	/**
	 * Update the resources (properties).
	 * @param name the name of the resources to update
	 * @param file to deploy
	 * @param filename the filename of the file
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployResources(final String name, final File file, final String filename) throws Exception {
		Properties props;
		props = this.readProperties(file);

		if (LOG.isDebugEnabled()) {
			LOG.debug("properties found for " + file + " with size " + props.size());
			LOG.debug("TmoAdmin: " + getTmoAdmin());
		}
		this.getTmoAdmin().setResources(name, props, filename);
	}

	/**
	 * Update the resources (properties). To read the entries it uses readProperties(InputStream is)
	 * @param name the name of the resources to update
	 * @param is inputstream of the file to deploy
	 * @param filename the filename of the file
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployResources(final String name, final InputStream is, final String filename) throws Exception {
		// readProperties closes the caller's stream once the properties are loaded.
		final Properties props = this.readProperties(is);

		if (LOG.isDebugEnabled()) {
			LOG.debug("properties found for " + filename + " with size " + props.size());
			LOG.debug("TmoAdmin: " + getTmoAdmin());
		}
		this.getTmoAdmin().setResources(name, props, filename);
	}

	/**
	 * Update the file entry with the content of the given file.
	 * @param key the entry key on the table
	 * @param file to deploy
	 * @param filename the filename of the file
	 * @throws Exception if something goes wrong on file input or output
	 */
	public void deployFile(final String key, final File file, final String filename) throws Exception {
		// The locale is always null here, so the file entry is stored without a locale.
		this.getTmoAdmin().setFile(null, key, FileUtils.readFileToString(file, this.charset), filename);
	}

	/**
	 * Update the file entry with the content read from the given inputstream.
	 * @param key the entry key on the table
	 * @param is inputstream of the file to deploy
	 * @param filename the filename of the file
	 * @throws Exception if something goes wrong on input or output
	 */
	public void deployFile(final String key, final InputStream is, final String filename) throws Exception {
		// The caller's stream is read to the end but not closed here.
		this.getTmoAdmin().setFile(null, key, IOUtils.toString(is, this.charset), filename);
	}

	/**
	 * Trys to read out the model out of the inputstream. The inputstream needs to be the model as gzip.
	 * @param modelInputStream whom content is needed
	 * @return the model content
	 * @throws IOException if the model cannot be read from resource.
	 */
	private String getModelContent(final InputStream modelInputStream) throws IOException {
		InputStream gzInput = null;
		ByteArrayOutputStream baos = null;

		try {
			// The GZIPInputStream constructor throws a ZipException if the stream has no gzip
			// header, so an uncompressed model is rejected.
			gzInput = new GZIPInputStream(new BufferedInputStream(modelInputStream));
			baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8 * 1024];
			// read returns -1 only at the end of the stream; a return of 0 keeps the loop going.
			for (int read = gzInput.read(buffer); read >= 0; read = gzInput.read(buffer)) {
				baos.write(buffer, 0, read);
			}
			// Decoded with ISO-8859-1, the encoding the models declare, not with this.charset;
			// it keeps every byte, so the engine gets the model's bytes back unchanged.
			return new String(baos.toByteArray(), StandardCharsets.ISO_8859_1);
		} finally {
			// Closing the ByteArrayOutputStream has no effect. Closing gzInput also closes the
			// caller's stream.
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(gzInput);
		}
	}

	/**
	 * Read out resource bundle from file
	 * @param file name of the resource to read out
	 * @return the properties of the resource
	 * @throws IOException when there is a problem reading the file
	 */
	private Properties readProperties(final File file) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return readProperties(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Read out resource bundle from inputstream
	 * @param is inputstream containing the resource to read out
	 * @return the properties of the resource
	 * @throws IOException when there is a problem reading the inputstream
	 */
	private Properties readProperties(final InputStream is) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is);
			final Properties props = new Properties();
			props.load(bis);
			return props;
		} finally {
			IOUtils.closeQuietly(bis);
		}
	}

}
