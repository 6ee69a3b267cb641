package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads print images from the class path below the configured print class path
 * (ApplicationConfig print.classpath). A file in the language's folder is taken before one of the
 * same name directly below the print class path.
 */
public class BatchImageSourceImpl implements ImageSource {

	private final @NonNull String language;

	public BatchImageSourceImpl(@NonNull String language) {
		this.language = language;
	}

	@Override
	public byte @NonNull [] getImage(@NonNull String fileName) throws IOException {
		String base = StringUtils.defaultString(ApplicationConfig.getInstance().getPrintClasspath());
		if (!base.isEmpty() && !base.endsWith("/")) {
			base += "/";
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl.getResourceAsStream(base + language + "/" + fileName);
		if (in == null) {
			in = cl.getResourceAsStream(base + fileName);
		}
		if (in == null) {
			throw new FileNotFoundException("print image not found: " + base + fileName);
		}
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
