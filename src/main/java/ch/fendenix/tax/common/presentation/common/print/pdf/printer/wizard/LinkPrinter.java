/*
 * Prints a wizard link's name as a paragraph, translated with its add-on values as arguments.
 * print reads the link that initalize stored, so initalize must come first.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LinkItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

/**
 * Prints a link's translated name, with its add-ons, as a paragraph; the target is not printed.
 */
public class LinkPrinter extends WizardItemPrinter<LinkItemDTO> {

    private LinkItemDTO link;

    @Override
    protected void initalize(LinkItemDTO item) {
        this.link = item;
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {
        // A link without a name prints nothing, not even an empty line.
        if (link.getName() == null) {
            return;
        }
        Object[] args = WizardLabelAddOnHelper.getReplacements(link.getLabelAddOnDTOs(), getGlobalConverterContext());
        printText(translate(link.getName(), args));
    }
}
