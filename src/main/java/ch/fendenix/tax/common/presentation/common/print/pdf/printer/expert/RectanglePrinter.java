/*
 * Draws an item's box as an outline in the item's border width and colour, at the offset-shifted
 * position; any background colour has already been filled by print before this runs.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.Rectangle;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RectanglePrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.RectangleDTO> {

	private ExpertDisplayInfoDTO.RectangleDTO item;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull RectangleDTO newItem) {
		item = newItem;
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		// Corners come from the shared helpers, so the box is flipped to PDF coordinates and
		// clamped at zero like every other item.
		Rectangle rect = new Rectangle(
				calcLowerLeftX(item, xOffset),
				calcLowerLeftY(item, yOffset),
				calcUpperRightX(item, xOffset),
				calcUpperRightY(item, yOffset));
		rect.setBorderWidth(item.getBorderWidth());
		rect.setBorderColor(awtColor(item.getBorderColor()));
		// All four sides are set explicitly, so the whole box is outlined.
		rect.setBorder(Rectangle.TOP|Rectangle.BOTTOM|Rectangle.LEFT|Rectangle.RIGHT);

		getDirectContent().rectangle(rect);
	}
}
