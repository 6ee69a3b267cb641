/*
 * Runs an import from a tax file stream. The whole stream is read into an old data model and
 * wrapped, together with an empty new model, in an ImportContext. The configured main importer is
 * built by reflection with that context and run with the password, and its new model is returned.
 * The session overload takes logic model info and identification from the session, hands the
 * result to session.importData and then calls recalculate. It closes the stream on every path.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.common.util.TaxFileUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ImportUtil implements Serializable {

    private static final long serialVersionUID = 8981197371498686727L;
    /**
     * One configuration serves every import made through this instance; its main importer class is
     * looked up on each run.
     */
    private final ImportConfig config;

    public ImportUtil(@NonNull ImportConfig config) {
        if (config == null) {
            throw new NullPointerException("Import config cannot be null.");
        }
        this.config = config;
    }

    public ImportConfig getConfig() {
        return this.config;
    }

    public void doImport(@NonNull InputStream in, @NonNull DvbTaxSession session,
        @Nullable String password, boolean preInitializedFile)
        throws InvalidAuthenticationException, ImportException, IOException {

        try {
            Map<String, ModelItemDTO> newValues = doImport(
                in,
                password,
                session.getLogicModelItemsInfo(),
                session.getTmoIdentification(),
                preInitializedFile);

            // Reached only if the import succeeded; any exception skips both importData and
            // recalculate, and the finally block still closes the stream.
            session.importData(newValues, false);
            session.recalculate();

        } finally {
            // The inner doImport never closes the stream, so this is the only place it is
            // released.
            in.close();
        }
    }

    public @NonNull Map<String, ModelItemDTO> doImport(
        @NonNull InputStream in,
        @Nullable String password,
        @NonNull Map<String, LogicModelItemInfoDTO> logicModelInfoMap,
        @Nullable DvbTaxIdentification id,
        boolean preInitializedFile)
        throws InvalidAuthenticationException, ImportException, IOException {

        // The file is read completely before any importer runs; the password is not passed to this
        // read but only to the importer.
        Map<String, ModelItemDTO> oldDataModel = TaxFileUtil.read(in, "");
        // A new HashMap per call, so results of earlier imports never leak into this one.
        ImportContext ctx = new ImportContext(
            new HashMap<>(),
            oldDataModel,
            getConfig(),
            logicModelInfoMap,
            id,
            preInitializedFile);
        Importer importer = createMainImporter(ctx);
        importer.doImport(password);

        return ctx.getNewDataModel();
    }

    private @NonNull Importer createMainImporter(@NonNull ImportContext ctx) {
        try {
            Class<? extends Importer> clazz = getConfig().getMainImporter();
            // getConstructor matches parameter types exactly, so the configured class needs a
            // public constructor taking precisely ImportContext, as TaxFileImporter has.
            Constructor<? extends Importer> con = clazz.getConstructor(ctx.getClass());
            Importer importer = con.newInstance(ctx);
            return importer;
        } catch (Exception e) {
            // Any reflective failure, such as a missing constructor, an abstract class or a
            // constructor that throws, surfaces as an unchecked RuntimeException, not as
            // ImportException.
            throw new RuntimeException("can't instantiate the main importer", e);
        }
    }

}
