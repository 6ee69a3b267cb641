/*
 * Renders a 1D barcode item as an image on the page, taking its text from the item's model value;
 * printInternal reads the item stored by the latest initalize.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Printer for 1D barcode items.
 */
public class Barcode1DPrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.Barcode1DDTO> {

	private ExpertDisplayInfoDTO.Barcode1DDTO item;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull Barcode1DDTO item) {
		this.item = item;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		ModelItemDTO sourceMiDTO = item.getModelItem();
		// A model item in state 12 prints nothing.
		if (sourceMiDTO.getState() == 12) {
			return;
		}

		Barcode barcode;
		// Type 1 selects Code 39 and type 2 Code 128; any other type throws
		// IllegalArgumentException.
		switch (item.getType()) {
			case 1:
				barcode = new Barcode39();
				break;
			case 2:
				barcode = new Barcode128();
				break;
			default:
				throw new IllegalArgumentException("invalid barcode 1D type: " + item.getType());
		}
		barcode.setStartStopText(false);

		// A null value becomes empty text. Page placeholders are filled from the context: on form
		// page 3, @formpage@ becomes 3 and @extrapage@ becomes 2.
		Object value = sourceMiDTO.getValue();
		String text = value == null ? "" : value.toString();
		DocumentContext ctx = getDocumentContext();
		text = text.replaceAll("@formpage@", Integer.toString(ctx.getFormPage()));
		text = text.replaceAll("@extrapage@", Integer.toString(ctx.getFormPage() - 1));
		barcode.setCode(text);

		// A negative setting keeps the library's default for that property.
		if (item.getBarHeight() >= 0) {
			barcode.setBarHeight(item.getBarHeight());
		}
		if (item.getMinBarWidth() >= 0) {
			barcode.setX(item.getMinBarWidth());
		}
		if (item.getRelBarWidth() >= 0) {
			barcode.setN(item.getRelBarWidth());
		}
		if (item.getTextSize() >= 0) {
			barcode.setSize(item.getTextSize());
		}

		Image image = barcode.createImageWithBarcode(getDirectContent(), null, null);
		// Item coordinates measure down from the top and PDF up from the bottom: page height 842,
		// image height 40 and item y 100 put the lower edge at 702.
		image.setAbsolutePosition(item.getX(), (getPageSize().getHeight() - image.getHeight()) - item.getY());
		try {
			getDirectContent().addImage(image);
		} catch (DocumentException e) {
			throw new FormRendererException("can't add barcode image to document", e);
		}
	}
}
