package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.pagenumbering.PageNumberingAlgo;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.Resolver;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Bundle together all configuration and the model the printer needs to generate the PDF's.
 *
 */
public class PdfPrinterInput {

    /**
     * Constants used for default values
     */
    private static final String DEFAULT_BOOLEAN_TRUE_REPRESENTATION = "X";
    /**
     * False is rendered as an empty field, while true is rendered as "X".
     */
    private static final String DEFAULT_BOOLEAN_FALSE_REPRESENTATION = "";
    private static final String DEFAULT_DATE_SEPARATOR = ".";
    private static final String DEFAULT_TIME_SEPARATOR = ":";
    /**
     * Resolves to "dd.MM.yyyy"; the datetime format below appends " HH:mm:ss".
     */
    private static final String DEFAULT_DATE_FORMAT = "dd" + DEFAULT_DATE_SEPARATOR + "MM" + DEFAULT_DATE_SEPARATOR + "yyyy";
    private static final String DEFAULT_DATETIME_FORMAT = DEFAULT_DATE_FORMAT + " HH" + DEFAULT_TIME_SEPARATOR + "mm" + DEFAULT_TIME_SEPARATOR + "ss";

    /**
     * Map of DataModelItem keyed by their LMK
     */
    private final @NonNull Map<String, ModelItemDTO> dataModelMap;
    /**
     * Map of (logic model) LogicModelItem keyed by their LMK
     */
    private final @NonNull Map<String, LogicModelItem> logicModelItems;

    /**
     * PdfForm that in the end will be merged into one big pdf
     */
    private final @NonNull List<PdfForm> pdfForms;
    /**
     * Helps translating keys of INameable to user readable names
     */
    private final @NonNull LocalizationHelper localizationHelper;

    private final @NonNull PageNumberingAlgo pageNumberingAlgo;

    private final @NonNull FormRendererConfiguration rendererConfiguration;

    /**
     * Resolvers used by the printer
     */
    private final @NonNull List<Resolver> resolvers;

    /**
     * String representation used when a boolean value is rendered as 'true' in a pdf.
     */
    private final @NonNull String booleanTrueText = DEFAULT_BOOLEAN_TRUE_REPRESENTATION;

    /**
     * String representation used when a boolean value is rendered as 'false' in a pdf
     */
    private final @NonNull String booleanFalseText = DEFAULT_BOOLEAN_FALSE_REPRESENTATION;

    /**
     * Date format to use for a field of type date in this printer.
     */
    private final @NonNull String dateFormat = DEFAULT_DATE_FORMAT;

    /**
     * Datetime format to use for a field of type datetime in this printer.
     */
    private final @NonNull String dateTimeFormat = DEFAULT_DATETIME_FORMAT;

    public PdfPrinterInput(
        @NonNull Map<String, ModelItemDTO> dataModelMap,
        @NonNull Map<String, LogicModelItem> logicModelItems,
        @NonNull Collection<PdfForm> pdfForms,
        @NonNull LocalizationHelper localizationHelper,
        @NonNull PageNumberingAlgo pageNumberingAlgo,
        @NonNull List<Resolver> resolvers,
        @NonNull FormRendererConfiguration rendererConfiguration
    ) {
        // Both maps are wrapped as views, not copied, so later changes by the caller remain
        // visible. unmodifiableMap throws NullPointerException on null.
        this.dataModelMap = Collections.unmodifiableMap(dataModelMap);
        this.logicModelItems = Collections.unmodifiableMap(logicModelItems);
        // Forms and resolvers are copied, keeping their order, so later changes to the arguments
        // are not seen.
        this.pdfForms = Collections.unmodifiableList(new ArrayList<>(pdfForms));
        this.localizationHelper = Objects.requireNonNull(localizationHelper);
        this.pageNumberingAlgo = Objects.requireNonNull(pageNumberingAlgo);
        this.rendererConfiguration = Objects.requireNonNull(rendererConfiguration);
        this.resolvers = Collections.unmodifiableList(new ArrayList<>(resolvers));
    }

    public @NonNull PdfPrinterInput withPdfForms(@NonNull Collection<PdfForm> forms) {
        // Returns a new instance that shares everything else and leaves this one unchanged.
        return new PdfPrinterInput(dataModelMap, logicModelItems, forms, localizationHelper, pageNumberingAlgo, resolvers, rendererConfiguration);
    }

    public @NonNull Map<String, ModelItemDTO> getDataModelMap() {
        return dataModelMap;
    }

    public @NonNull Map<String, LogicModelItem> getLogicModelItems() {
        return logicModelItems;
    }

    public @NonNull List<PdfForm> getPdfForms() {
        return pdfForms;
    }

    public @NonNull LocalizationHelper getLocalizationHelper() {
        return localizationHelper;
    }

    public @NonNull List<Resolver> getResolvers() {
        return resolvers;
    }

    public @NonNull String getBooleanTrueText() {
        return booleanTrueText;
    }

    public @NonNull String getBooleanFalseText() {
        return booleanFalseText;
    }

    public @NonNull String getDateFormat() {
        return dateFormat;
    }

    public @NonNull String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public @NonNull PageNumberingAlgo getPageNumberingAlgo() {
        return pageNumberingAlgo;
    }

    public @NonNull FormRendererConfiguration getRendererConfiguration() {
        return rendererConfiguration;
    }
}
