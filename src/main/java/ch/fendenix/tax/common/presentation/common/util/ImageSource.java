package ch.fendenix.tax.common.presentation.common.util;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Delivers the content of the files a form names for printing: background PDFs and images.
 */
public interface ImageSource {

	/**
	 * Returns the file's data, read anew on every call.
	 *
	 * @param fileName the file name as the form model gives it
	 * @return the bytes of a PDF or of a raster image
	 * @throws IOException if the file cannot be found or read
	 */
	byte @NonNull [] getImage(@NonNull String fileName) throws IOException;
}
