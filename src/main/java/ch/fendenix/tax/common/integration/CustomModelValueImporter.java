package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.presentation.common.imports.ImportException;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interface fuer den kundenspezifischen Import von Modelldaten
 *
 */
public interface CustomModelValueImporter {
	/**
	 * Kann verwendet werden um kundenspezifische angaben in das Model zu laden
	 */
	void importIntoEmptyModel(CustomModelValueImportParams importParams) throws ImportException;

	/**
	 * Only this hook and importIntoEmptyModel declare ImportException. The post hooks must handle
	 * their own failures or throw unchecked exceptions.
	 */
	void importPersistent(Map<String, ModelItemDTO> dataModel, CustomModelValueImportParams importParams) throws ImportException;

	/**
	 * The post hooks get the model to work on as their own argument, apart from importParams.
	 */
	void importPostRecaltulate(Map<String, ModelItemDTO> dataModel, CustomModelValueImportParams importParams);

	void importPostInitialization(Map<String, ModelItemDTO> dataModel, CustomModelValueImportParams importParams);

	void importPostDefaults(Map<String, ModelItemDTO> dataModel, CustomModelValueImportParams importParams);

	void importPostUpdate(Map<String, ModelItemDTO> dataModel, CustomModelValueImportParams importParams);

	/**
	 * Wird Verwendet um kundenspezifische Berechnungen auf dem TMO durchzufuehren.
	 */
	@Nullable UpdateResultDTO customEngineImport(@NonNull Map<String, ModelItemDTO> dataModel,
		@NonNull CustomModelValueImportParams importParams);
}
