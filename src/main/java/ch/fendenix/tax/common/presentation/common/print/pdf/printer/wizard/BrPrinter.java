package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.BRItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

/**
 * Prints a line break as an empty line.
 */
public class BrPrinter extends WizardItemPrinter<BRItemDTO> {

    @Override
    protected void initalize(BRItemDTO item) {
        // a line break carries nothing to print
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {
        printText(" ");
    }
}
