/*
 * The default main importer copies the old data model into the new one entry by entry. Keys are
 * first mapped through the import settings, and an item is kept only when its logic model item has
 * an importable profile and its value is not null. In that case a cloneUntouched copy is stored.
 * With openCurrentYear set, every non-null entry is stored unchanged under its own key. Subclasses
 * can override convertKey, isImportable or storeInNewModel to change any single step.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TaxFileImporter implements Importer {

    private final @NonNull ImportContext ctx;

    public TaxFileImporter(@NonNull ImportContext ctx) {
        if (ctx == null) {
            throw new NullPointerException("Import context cannot be null.");
        }
        this.ctx = ctx;
    }

    @Override
    public void doImport(@Nullable String password) throws ImportException {
        importOldModelItems();
    }

    protected void importOldModelItems() throws ImportException {
        importOldModelItems(false);
    }

    protected void importOldModelItems(boolean openCurrentYear) throws ImportException {
        // Entries are visited in the old map's iteration order; if two old keys convert to the
        // same new key, the one visited later overwrites the earlier.
        for (Map.Entry<String, ModelItemDTO> element : getImportContext().getOldDataModel().entrySet()) {
            importOldModelItem(element.getKey(), element.getValue(), openCurrentYear);
        }
    }

    protected void importOldModelItem(
        @NonNull String key,
        @Nullable ModelItemDTO valueOld)
        throws ImportException {

        importOldModelItem(key, valueOld, false);
    }

    protected void importOldModelItem(
        @NonNull String key,
        @Nullable ModelItemDTO valueOld,
        boolean openCurrentYear)
        throws ImportException {

        // A null entry in the old model is skipped in both modes.
        if (valueOld == null) {
            return;
        }
        ModelItemDTO value = null;
        String newKey;
        if (openCurrentYear) {
            // for current year import all is importable
            newKey = key;
            // The old object itself is stored, not a clone, and even when its getValue() is null.
            value = valueOld;
        } else {
            newKey = convertKey(key);
            // Either key may qualify, but the item is always stored under the converted key, even
            // when only the old key was importable.
            if (isImportable(newKey) || isImportable(key)) {
                if (valueOld.getValue() != null) {
                    value = valueOld.cloneUntouched();
                }
            }
        }
        if (value != null) {
            storeInNewModel(newKey, value);
        }
    }

    protected boolean isImportable(@NonNull String dmk) {
        // Table indices are stripped so the lookup uses the logic model key, and every row of a
        // table shares one info entry; a key with no entry is never importable.
        String lmk = EngineUtil.removeTableIndices(dmk);
        LogicModelItemInfoDTO lmiInfo = ctx.getLogicModelInfoMap().get(lmk);

        if (lmiInfo == null) {
            return false;
        }
        LogicModelItem.ImportProfile importProfile = lmiInfo.getImportProfile();
        // The && binds tighter than the ||: IMPORT_ALL_CASES is always importable,
        // IMPORT_EMPTY_CASE_ONLY only when the file is not pre-initialized, and any other profile
        // never.
        return importProfile == LogicModelItem.ImportProfile.IMPORT_ALL_CASES ||
            importProfile == LogicModelItem.ImportProfile.IMPORT_EMPTY_CASE_ONLY &&
                !ctx.isPreInitializedFile();
    }

    protected @NonNull String convertKey(@NonNull String oldKey) {
        String strippedKey = EngineUtil.removeTableIndices(oldKey);
        String newKey =
            getImportContext().getConfig().getImportSettings().getProperty(strippedKey);

        // Example: if the settings map stripped key A to B and oldKey is A, B is returned; if
        // oldKey is A with table indices, B is merged with oldKey; with no mapping or a mapping to
        // A itself, oldKey comes back unchanged.
        if (newKey != null && !newKey.equals(strippedKey)) {
            if (strippedKey.equals(oldKey)) {
                return newKey;
            }
            return EngineUtil.mergeModelKey(newKey, oldKey);
        }
        return oldKey;
    }

    protected void storeInNewModel(
        @NonNull String key,
        @Nullable ModelItemDTO value) throws ImportException {

        // A plain put, so an existing entry under the same key is replaced.
        getNewDataModel().put(key, value);
    }

    protected @NonNull Map<String, ModelItemDTO> getNewDataModel() {
        return ctx.getNewDataModel();
    }

    protected @NonNull Map<String, ModelItemDTO> getOldDataModel() {
        return ctx.getOldDataModel();
    }

    protected @NonNull ImportContext getImportContext() {
        return ctx;
    }

}
