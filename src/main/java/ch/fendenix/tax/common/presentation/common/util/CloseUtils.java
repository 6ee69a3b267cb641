package ch.fendenix.tax.common.presentation.common.util;

import java.io.IOException;
import java.util.zip.ZipFile;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Hilfsmethoden für das Schliessen von Streams.
 */
public final class CloseUtils {

	private CloseUtils() {
		// Utility class
	}

	/**
	 * Closes the zip file if there is one. An IOException on close is swallowed, so callers never
	 * see it.
	 */
	public static void closeQuietly(@Nullable ZipFile zf) {
		if (zf != null) {
			try {
				zf.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

}
