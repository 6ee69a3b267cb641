/*
 * Holds the leftover symbols of a 2D barcode that overflowed its page, so they can be printed on
 * the next page. The constructor copies the container's position, size, print mode and identifier
 * into the base item. It sets no background colour. It keeps the container, the barcode data and
 * the symbol range for the printer to read.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

/**
 * The symbols of a 2D barcode that did not fit on the page, from currentSymbol on. Printed on the
 * next page by {@link Barcode2DPrinter} at the container's positions.
 */
public class Barcode2DAdditionItem extends ExpertDisplayInfoDTO.ItemDTO {

	private static final long serialVersionUID = 1L;

	private final ExpertDisplayInfoDTO.Barcode2DContainerDTO barcodeContainer;
	private final Barcode2DDataDTO barcode;
	/**
	 * Bytes, so the symbol index and count stay within -128..127.
	 */
	private final byte currentSymbol;
	private final byte numberOfSymbols;

	public Barcode2DAdditionItem(ExpertDisplayInfoDTO.Barcode2DContainerDTO barcodeContainer, Barcode2DDataDTO barcode,
		byte currentSymbol, byte numberOfSymbols) {
		// A null background means the container's box is not painted again for the continuation.
		super(barcodeContainer.getX(), barcodeContainer.getY(), barcodeContainer.getWidth(), barcodeContainer.getHeight(),
			null, barcodeContainer.getPrintMode(), barcodeContainer.getUniqueItemIdentifier());
		this.barcodeContainer = barcodeContainer;
		this.barcode = barcode;
		this.currentSymbol = currentSymbol;
		this.numberOfSymbols = numberOfSymbols;
	}

	public ExpertDisplayInfoDTO.Barcode2DContainerDTO getBarcodeContainer() {
		return barcodeContainer;
	}

	public Barcode2DDataDTO getBarcode() {
		return barcode;
	}

	public byte getCurrentSymbol() {
		return currentSymbol;
	}

	public byte getNumberOfSymbols() {
		return numberOfSymbols;
	}

	@Override
	public String getItemType() {
		return "BARCODE_2D_ADDITION";
	}
}
