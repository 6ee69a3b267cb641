package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

/**
 * A simple exception class for pdf form related errors.
 */
public class PdfFormException extends Exception {
    /**
     * Exception is Serializable, and a fixed id keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 1550743771705702791L;

    public PdfFormException(String message) {
        super(message);
    }

    public PdfFormException(String message, Throwable cause) {
        super(message, cause);
    }
}
