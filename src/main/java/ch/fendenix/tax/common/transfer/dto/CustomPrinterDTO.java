package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ExpertItemPrinter;

import java.util.Map;

/**
 * A DTO for an item printed by a printer of the application's own, which extends
 * {@link ExpertDisplayInfoDTO.ItemDTO}. The printer is created per print with its no-argument
 * constructor and gets this DTO, with the data read from the model's data resource, if any.
 */
public class CustomPrinterDTO extends ExpertDisplayInfoDTO.ItemDTO {

	private static final long serialVersionUID = 1L;

	private final Class<? extends ExpertItemPrinter<CustomPrinterDTO>> printerClass;

	private final Map<?, ?> data;

	public CustomPrinterDTO(int x, int y, int width, int height, ColorDTO bgColor, int printMode, DisplayItemUniqueID uniqueItemIdentifier,
		Class<? extends ExpertItemPrinter<CustomPrinterDTO>> printerClass, Map<?, ?> data) {

		super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
		this.printerClass = printerClass;
		this.data = data;
	}

	public Class<? extends ExpertItemPrinter<CustomPrinterDTO>> getPrinterClass() {

		return printerClass;
	}

	/**
	 * @return the data resource map named by the item's code, or null if it names none
	 */
	public Map<?, ?> getData() {

		return data;
	}

	@Override
	public String getItemType() {

		return "CUSTOM";
	}
}
