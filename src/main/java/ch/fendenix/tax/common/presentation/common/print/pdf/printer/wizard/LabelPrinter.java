/*
 * Prints a wizard label as one paragraph of its translated text. initalize must run before print,
 * since print reads the label that initalize stored.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

/**
 * Prints a label's translated text, with its add-ons, as a paragraph.
 */
public class LabelPrinter extends WizardItemPrinter<LabelItemDTO> {

    private LabelItemDTO label;

    @Override
    protected void initalize(LabelItemDTO item) {
        this.label = item;
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {
        // The offsets are ignored, because the paragraph flows with the text.
        printText(getText(label));
    }
}
