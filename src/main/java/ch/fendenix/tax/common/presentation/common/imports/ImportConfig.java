package ch.fendenix.tax.common.presentation.common.imports;

import java.io.Serializable;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The settings of an import: the main importer ImportUtil starts, and the import settings the
 * importers read. For TaxFileImporter these map an old index-free key to its new key
 * ({@code oldKey=newKey}); for the line importers (AbstractImporter) a field
 * {@code <Pfad>;<Tag-Id>} to {@code <ModelItemKey>=<Feldtyp>}.
 */
public class ImportConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final @NonNull Properties importSettings;

	private final @NonNull Class<? extends Importer> mainImporter;

	/**
	 * @param mainImporter
	 *            needs a public constructor taking an ImportContext
	 */
	public ImportConfig(@NonNull Properties importSettings, @NonNull Class<? extends Importer> mainImporter) {
		this.importSettings = importSettings;
		this.mainImporter = mainImporter;
	}

	public @NonNull Properties getImportSettings() {
		return importSettings;
	}

	public @NonNull Class<? extends Importer> getMainImporter() {
		return mainImporter;
	}

}
