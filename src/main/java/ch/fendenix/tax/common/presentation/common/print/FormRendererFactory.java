package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.presentation.common.print.html.HtmlFormRenderer;
import ch.fendenix.tax.common.presentation.common.print.pdf.PdfFormRenderer;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A Factory to create the appropriate renderer.
 */
public final class FormRendererFactory {

    /**
     * PDF render output target.
     */
    public static final int TYPE_PDF = 0;

    /**
     * HTML render output target.
     */
    public static final int TYPE_HTML = 1;

    /**
     * Cannot create an instance of this class.
     */
    private FormRendererFactory() {
    }

    /**
     * Creates a render engine from the given type. The render engine can then be used to transform a form.
     *
     * @param type one of the types declared above (PDF or HTML)
     * @return the newly created render engine
     *
     * @throws NullPointerException if configuration, ctx or imgSource is null
     * @throws UnsupportedOperationException if the given type is not known.
     */
    public static FormRenderer createRenderEngine(
        FormRendererConfiguration configuration,
        int type,
        AbstractConverter.@NonNull ConverterContext ctx,
        ImageSource imgSource) {

        // Arguments are checked before the type, so a null argument fails with
        // NullPointerException even when the type is unknown.
        if (configuration == null) {
            throw new NullPointerException("configuration must not be null");
        }
        if (imgSource == null) {
            throw new NullPointerException("imgSource must not be null");
        }
        if (ctx == null) {
            throw new NullPointerException("ConverterContext must not be null");
        }
        // Only TYPE_PDF (0) and TYPE_HTML (1) are handled. Any other int throws
        // UnsupportedOperationException with no fallback, so a new target needs both a constant
        // and a case here.
        switch (type) {
        case TYPE_PDF:
            return new PdfFormRenderer(configuration, ctx, imgSource);
        case TYPE_HTML:
            return new HtmlFormRenderer(configuration, ctx, imgSource);
        default:
            throw new UnsupportedOperationException("Type " + type + " unknown.");
        }
    }
}
