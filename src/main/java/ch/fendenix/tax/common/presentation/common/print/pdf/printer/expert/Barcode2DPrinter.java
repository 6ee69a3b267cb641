/*
 * Renders PDF417 data that may be split over several symbols and pages. initalize either starts
 * from a container item, loading the data and computing how many symbols and form pages are
 * needed, or resumes from a Barcode2DAdditionItem carrying the container, data and counters.
 * printInternal fills the container's slots one symbol each and, when symbols remain, hands a new
 * addition item to addExtraItem holding the counters where this page stopped.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BarcodePDF417;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Printer for 2D barcode items.
 */
public class Barcode2DPrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> {

	private ExpertDisplayInfoDTO.Barcode2DContainerDTO item;

	private Barcode2DDataDTO barcodeDTO = null;

	private final BarcodePDF417 barcode = new BarcodePDF417();

	/**
	 * Index of the next symbol, counted from 0, and the total symbol count; printInternal advances
	 * the first until it reaches the second.
	 */
	private byte currentSymbol;
	private byte numberOfSymbols;


	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ItemDTO newItem) {
		DocumentContext ctx = getDocumentContext();
		if (newItem instanceof Barcode2DAdditionItem) {
			Barcode2DAdditionItem addItem = (Barcode2DAdditionItem) newItem;

			this.item = addItem.getBarcodeContainer();
			this.barcodeDTO = addItem.getBarcode();
			this.numberOfSymbols = addItem.getNumberOfSymbols();
			this.currentSymbol = addItem.getCurrentSymbol();

		} else {
			this.currentSymbol = 0;
			this.item = (ExpertDisplayInfoDTO.Barcode2DContainerDTO) newItem;
			this.barcodeDTO = this.item.getData();
			if (this.barcodeDTO == null) {
				// Without inline data the item's key must name a Barcode2DDataDTO in the context
				// properties; a missing entry throws IllegalStateException.
				Object barcodeDataObject = ctx.getProperties().get(this.item.getKey());
				if (barcodeDataObject != null) {
					this.barcodeDTO = (Barcode2DDataDTO) barcodeDataObject;
				} else {
					throw new IllegalStateException("No barcode data found in property map with key " + item.getKey());
				}
			}
			// Example: 2500 data bytes with length 1000 give 3 symbols, and with 2 slots per page
			// the context is told 2 form pages.
			numberOfSymbols = (byte) Math.ceil((float) barcodeDTO.getData().length / item.getLength());

			int pages = (int) Math.ceil((float) numberOfSymbols / item.getBarcodes().size());
			ctx.setFormPages(pages);
		}

		this.barcode.setDefaultParameters();
		// Error correction levels above 8 are capped at 8.
		if (this.item.getErrorCorrection() > 8) {
			this.barcode.setErrorLevel(8);
		} else {
			this.barcode.setErrorLevel(item.getErrorCorrection());
		}
		this.barcode.setAspectRatio(item.getAspectRatio());
		this.barcode.setYHeight(item.getRowHeight());
		if (item.getColumns() > 0) {
			this.barcode.setCodeColumns(item.getColumns());
		}
		if (item.getRows() > 0) {
			this.barcode.setCodeRows(item.getRows());
		}
		// Base flags 48, plus 1 when rows and columns are both set, 4 for rows only, 2 for columns
		// only, and 0x100 for type 1; rows 10, no columns and type 1 give 308.
		int options = 48;
		if (item.getRows() > 0 && item.getColumns() > 0) {
			options |= 1;
		} else {
			if (item.getRows() > 0) {
				options |= 4;
			} else if (item.getColumns() > 0) {
				options |= 2;
			} else {
				options |= 0;
			}
		}
		if (this.item.getType() == 1) {
			options |= 0x100;
		}
		this.barcode.setOptions(options);
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		Iterator<ExpertDisplayInfoDTO.Barcode2DDTO> it = item.getBarcodes().iterator();
		// Stops at whichever runs out first, the slots on this page or the symbols.
		while (it.hasNext() && currentSymbol < numberOfSymbols) {
			ExpertDisplayInfoDTO.Barcode2DDTO bc = it.next();
			printBarcode(bc, xOffset, yOffset);
			currentSymbol++;
		}
		if (currentSymbol < numberOfSymbols) {
			Barcode2DAdditionItem addItem = new Barcode2DAdditionItem(item, barcodeDTO, currentSymbol, numberOfSymbols);
			addExtraItem(addItem);
		}
	}

	private void printBarcode(ExpertDisplayInfoDTO.Barcode2DDTO bc, float xOffset, float yOffset) throws FormRendererException {
		if (item.getType() == 1) {
			// Type 1 sets the macro fields from the id bytes read as a signed big-endian
			// BigInteger, the total count and this symbol's 0-based index.
			BigInteger id = new BigInteger(barcodeDTO.getId());
			barcode.setMacroFileId(id.toString());
			barcode.setMacroSegmentCount(numberOfSymbols);
			barcode.setMacroSegmentId(currentSymbol);
		}
		barcode.setText(getData());
		try {
			Image awtImage = barcode.createAwtImage(Color.BLACK, Color.WHITE);
			// The AWT image is doubled in pixels and then shown at 50 percent, so its size on the
			// page matches the undoubled symbol.
			awtImage = awtImage.getScaledInstance(awtImage.getWidth(null) * 2, awtImage.getHeight(null) * 2, Image.SCALE_SMOOTH);
			com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(awtImage, null);
			image.scalePercent(50f, 50f);

			final float lly = getPageSize().getHeight() - image.getScaledHeight() - this.item.getY();
			// The slot's x is added and its y subtracted, so a larger slot y moves the symbol down
			// the page.
			image.setAbsolutePosition(this.item.getX() + xOffset + bc.getX(), lly + yOffset - bc.getY());
			getDirectContent().addImage(image);
		} catch (IOException e) {
			throw new FormRendererException("can't add barcode image to document", e);
		} catch (BadElementException e) {
			throw new FormRendererException("can't add barcode image to document", e);
		} catch (DocumentException e) {
			throw new FormRendererException("can't add barcode image to document", e);
		}
	}

	/**
	 * Extracts barcode content subset appropriate for rendering according to the configured barcode type
	 *
	 * @return content
	 */
	private byte[] getData() {
		byte[] result;
		byte[] content = barcodeDTO.getData();
		// With length 1000, symbol 2 of 2500 bytes starts at 2000 and takes the remaining 500.
		int start = currentSymbol * item.getLength();
		int len = Math.min(content.length - start, item.getLength());
		if (item.getType() == 2) {
			// file id + content type + segment length + segment number + number of segments + data
			result = new byte[len + 10];
			System.arraycopy(barcodeDTO.getId(), 0, result, 0, 4);
			result[4] = barcodeDTO.getContentType();
			append(result, len, 5, 3); // segment length
			result[8] = (byte) (currentSymbol + 1);
			result[9] = numberOfSymbols;
			System.arraycopy(content, start, result, 10, len);
		} else {
			result = new byte[len];
			System.arraycopy(content, start, result, 0, len);
		}
		return result;
	}

	/**
	 * Writes the low len bytes of v, most significant first, shifting by 16, 8, then 0 when len is
	 * 3.
	 */
	private static void append(byte[] dest, int v, int offset, int len) {
		for (int i = 0, sr = 8 * (len - 1); i < len; ++i, sr -= 8) {
			dest[offset + i] = (byte) (0xff & (v >> sr));
		}
	}
}
