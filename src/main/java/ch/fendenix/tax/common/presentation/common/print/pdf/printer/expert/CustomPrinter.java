/*
 * Delegates rendering of a CustomPrinterDTO to a printer class named in the item.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.CustomPrinterDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Custom printer instantiates the given printer and calls its rendering method.
 */
public class CustomPrinter extends ExpertItemPrinter<CustomPrinterDTO> {

	private CustomPrinterDTO printerDTO;

	@Override
	protected void initalize(@NonNull CustomPrinterDTO item) {
		printerDTO = item;
	}

	@Override
	protected void printInternal(float xOffset, float yOffset) throws FormRendererException {
		Class<? extends ExpertItemPrinter<CustomPrinterDTO>> printerClass = printerDTO.getPrinterClass();
		ExpertItemPrinter<CustomPrinterDTO> printer;
		try {
			// A fresh instance is made on each print, so the class needs an accessible no-argument
			// constructor; any failure is wrapped in FormRendererException.
			printer = printerClass.newInstance();
		} catch (Exception e) {
			throw new FormRendererException("Cannot instantiate printer", e);
		}

		// The two-argument initalize and then printInternal give the new printer the same context,
		// item and offsets.
		printer.initalize(getDocumentContext(), printerDTO);
		printer.printInternal(xOffset, yOffset);
	}
}
