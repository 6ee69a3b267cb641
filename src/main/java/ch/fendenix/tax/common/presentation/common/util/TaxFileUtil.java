package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.presentation.common.imports.ImportException;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads tax files. A tax file is a saved data model: the map of dmk to {@link ModelItemDTO} of a
 * session, written with an {@link java.io.ObjectOutputStream} as one object.
 */
public final class TaxFileUtil {

	private TaxFileUtil() {
		// Utility class
	}

	/**
	 * Reads the data model saved in the tax file. The stream is not closed. The plain tax file is
	 * not protected, so the password is not needed to read it.
	 *
	 * @throws ImportException
	 *             with the message key "error.import.taxfile" if the stream is no saved data model
	 */
	@SuppressWarnings("unchecked")
	public static @NonNull Map<String, ModelItemDTO> read(@NonNull InputStream in, @Nullable String password)
		throws ImportException, IOException {

		Object model;
		try {
			ObjectInputStream ois = new ObjectInputStream(in);
			// The JDK's own classes (java.base, such as a Calendar's time zone) and the data model's
			// classes are read; any other class refuses the file.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;java.**;ch.fendenix.tax.**;!*"));
			model = ois.readObject();
		} catch (ObjectStreamException | EOFException | ClassNotFoundException e) {
			throw new ImportException("error.import.taxfile", e);
		}
		if (!(model instanceof Map)) {
			throw new ImportException("error.import.taxfile");
		}
		return (Map<String, ModelItemDTO>) model;
	}

}
