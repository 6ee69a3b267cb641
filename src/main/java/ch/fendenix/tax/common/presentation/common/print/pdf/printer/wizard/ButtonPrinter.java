package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ButtonDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

/**
 * A button has no use on paper, so nothing is printed for it.
 */
public class ButtonPrinter extends WizardItemPrinter<ButtonDTO> {

    @Override
    protected void initalize(ButtonDTO item) {
        // nothing to keep
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {
        // nothing to print
    }
}
