/*
 * Holds the shared state of one import run: the old data model read from the file, the new data
 * model that importers fill, the configuration, logic model info keyed by logic model key, an
 * optional identification and the pre-initialized flag. ImportUtil builds one per doImport call
 * and passes it to the main importer's constructor. Importers read the old map and write into the
 * new map, and ImportUtil then returns that same new map. Level, path, year and reader are mutable
 * and start as 0, "", 0 and null.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.BufferedReader;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ImportContext {

    /**
     * The map importers write into; ImportUtil returns this very instance, so every entry put here
     * is part of the import result.
     */
    private final @NonNull Map<String, ModelItemDTO> newDataModel;
    private final @NonNull Map<String, ModelItemDTO> oldDataModel;
    private int level;
    private @NonNull String path;
    private final @NonNull ImportConfig config;
    private final @NonNull Map<String, LogicModelItemInfoDTO> logicModelInfoMap;
    /**
     * May be null; it is only carried through for importers to read.
     */
    private final @Nullable DvbTaxIdentification id;
    /**
     * TaxFileImporter.isImportable reads this: when true, items whose profile is
     * IMPORT_EMPTY_CASE_ONLY are not imported.
     */
    private final boolean preInitializedFile;
    /**
     * Not set by the constructor, so it reads 0 until setYear is called.
     */
    private int year;
    private @Nullable BufferedReader reader;

    public ImportContext(
        @NonNull Map<String, ModelItemDTO> newDataModel,
        @NonNull Map<String, ModelItemDTO> oldDataModel,
        @NonNull ImportConfig config,
        @NonNull Map<String, LogicModelItemInfoDTO> logicModelInfoMap,
        @Nullable DvbTaxIdentification id,
        boolean preInitializedFile) {

        // Of all the maps, only this one is checked, and TaxFileImporter.isImportable looks up
        // every candidate key in it.
        if (logicModelInfoMap == null) {
            throw new NullPointerException("Logic model info map cannot be null.");
        }
        this.newDataModel = newDataModel;
        this.oldDataModel = oldDataModel;
        this.config = config;
        // A fresh context always starts at the root: empty path, level 0.
        this.path = "";
        this.level = 0;
        this.logicModelInfoMap = logicModelInfoMap;
        this.id = id;
        this.preInitializedFile = preInitializedFile;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public @NonNull String getPath() {
        return path;
    }

    public void setPath(@NonNull String path) {
        this.path = path;
    }

    public @NonNull Map<String, ModelItemDTO> getNewDataModel() {
        return newDataModel;
    }

    public @NonNull Map<String, ModelItemDTO> getOldDataModel() {
        return oldDataModel;
    }

    public @NonNull ImportConfig getConfig() {
        return this.config;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public @NonNull Map<String, LogicModelItemInfoDTO> getLogicModelInfoMap() {
        return logicModelInfoMap;
    }

    public @Nullable DvbTaxIdentification getId() {
        return id;
    }

    public boolean isPreInitializedFile() {
        return preInitializedFile;
    }

    /**
     * The line file the line importers (AbstractImporter) read; ImportUtil sets none, so whoever
     * starts them sets it first.
     */
    public @Nullable BufferedReader getReader() {
        return reader;
    }

    public void setReader(@Nullable BufferedReader reader) {
        this.reader = reader;
    }
}
