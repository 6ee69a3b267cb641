package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.pdf.PdfTemplate;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Writes a deferred text into its template, with @docpages@ replaced by the number of pages of the
 * finished document. Runs after the last form, so the current page number is the total.
 */
public class TemplatePrinter extends ExpertItemPrinter<Template> {

	private Template item;

	@Override
	protected void initalize(@NonNull Template newItem) {
		item = newItem;
	}

	@Override
	protected void printInternal(float xOffset, float yOffset) throws FormRendererException {
		String docPages = String.valueOf(getDocumentContext().getWriter().getPageNumber());
		String text = item.getText().replace("@docpages@", docPages);
		PdfTemplate templ = item.getTemplate();
		printText(templ, text, 0, 0, templ.getWidth(), templ.getHeight(), item.getFont(), item.getAlignment());
	}
}
