/*
 * Holds the layout of one form page as data: page sizes and margins, background images, the
 * positioned items and the navigation tree. Every item type extends ItemDTO, which gives it
 * coordinates, a print mode and a unique id, and each item reports a fixed type name through
 * getItemType. refreshMessages walks the items, including the value cells of tables, into a
 * de-duplicated set, and getMessages caches that set. Labels, list rows and label cells get their
 * text from the shared getLabelText. getState folds the states of the top-level navigation items
 * into one value.
 */
package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DTO for the information about a page.
 */
public class ExpertDisplayInfoDTO implements DisplayInfoDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Alignment codes read by getAlignmentString in TextItemDTO and ColumnDTO. Any value other
	 * than ALIGNMENT_RIGHT or ALIGNMENT_CENTER is rendered as left.
	 */
	public static final int ALIGNMENT_LEFT = 0;

	public static final int ALIGNMENT_CENTER = 1;

	public static final int ALIGNMENT_RIGHT = 2;

	/**
	 * Input kind codes held in ValueItemDTO.type and turned into names by getInputType. A value
	 * outside 0 to 4 maps to UNKNOWN.
	 */
	public static final int TYPE_TEXT = 0;

	public static final int TYPE_RADIO = 1;

	public static final int TYPE_COMBO = 2;

	public static final int TYPE_BOOLEAN = 3;

	public static final int TYPE_TEXTAREA = 4;


	/**
	 * Print mode codes held by every ItemDTO and ColumnDTO. Buttons, wizard links and link items
	 * are fixed to OUTPUT_NO_PAGE and a 2D barcode container to OUTPUT_FIRST_PAGE.
	 * ColumnDTO.isPrintColumn compares only against OUTPUT_NO_PAGE.
	 */
	public static final int OUTPUT_NO_PAGE = 0;

	public static final int OUTPUT_FIRST_PAGE = 1;

	public static final int OUTPUT_LAST_PAGE = 2;

	public static final int OUTPUT_EXTRA_PAGES = 4;

	public static final int OUTPUT_ALL_PAGES = 8;

	public static final int MODE_INPUT = 1;

	public static final int MODE_PRINT = 2;


	private final String name;

	private final String accessKey;

	/**
	 * Size and margins of the regular pages, returned by getPageSize. extraPagesSettings plays the
	 * same role for extra pages and is returned by getExtraPagesSize.
	 */
	private final PageSettingsDTO pagesettings;

	private final PageSettingsDTO extraPagesSettings;

	/**
	 * Positioned items of the page, stored as passed without copying. refreshMessages walks this
	 * list, so a change made after the messages were computed shows only after another refresh.
	 */
	private final List<ItemDTO> items;

	private final ImageDTO guiBackground;

	private final ImageDTO printBackground;

	private final ImageDTO extraPagesBackground;

	private final List<NavigationDTO> navigationItems;

	/**
	 * Null until setDeleteWarnings is called; nothing in this class fills it.
	 */
	private Collection<MessageItemDTO> deleteWarnings = null;

	/**
	 * Message cache. It is null until getMessages or a refreshMessages overload runs, and then
	 * becomes a LinkedHashSet that keeps the order of first insertion and drops duplicates.
	 */
	private Collection<MessageItemDTO> messages = null;

	private final String uniqueItemIdentifier;

	private final boolean reverseWatermarkOverText;

	/**
	 * The constructor takes the paddings as int and they are widened to float here, so a padding
	 * of 3 is held as 3.0f.
	 */
	private final float valuePrintPaddingX;

	private final float valuePrintPaddingY;


	/**
	 * Stores every argument as given, with no null checks and no copies. The argument order
	 * differs from the field order: navigationItems comes before extraPagesBackground, and
	 * accessKey after uniqueItemIdentifier.
	 */
	public ExpertDisplayInfoDTO(String name, PageSettingsDTO pagesettings, PageSettingsDTO extraPagesSettings, List<ItemDTO> items,
		ImageDTO guiBackground, ImageDTO printBackground, List<NavigationDTO> navigationItems, ImageDTO extraPagesBackground,
		String uniqueItemIdentifier, String accessKey, int valuePrintPaddingX, int valuePrintPaddingY,
		boolean reverseWatermarkOverText) {

		this.name = name;
		this.pagesettings = pagesettings;
		this.extraPagesSettings = extraPagesSettings;
		this.items = items;
		this.guiBackground = guiBackground;
		this.printBackground = printBackground;
		this.navigationItems = navigationItems;
		this.extraPagesBackground = extraPagesBackground;
		this.uniqueItemIdentifier = uniqueItemIdentifier;
		this.accessKey = accessKey;
		this.valuePrintPaddingX = valuePrintPaddingX;
		this.valuePrintPaddingY = valuePrintPaddingY;
		this.reverseWatermarkOverText = reverseWatermarkOverText;
	}

	public String getName() {
		return name;
	}

	public String getAccessKey() {
		return accessKey;
	}

	/**
	 * Returns the PageSettingsDTO of the regular pages, which carries width, height and all four
	 * margins, not only the size.
	 */
	public PageSettingsDTO getPageSize() {
		return pagesettings;
	}

	public PageSettingsDTO getExtraPagesSize() {
		return extraPagesSettings;
	}

	public List<ItemDTO> getItems() {
		return items;
	}

	public ImageDTO getGuiBackground() {
		return guiBackground;
	}

	public ImageDTO getPrintBackground() {
		return printBackground;
	}

	public ImageDTO getExtraPagesBackground() {
		return extraPagesBackground;
	}

	public List<NavigationDTO> getNavigationItems() {
		return navigationItems;
	}

	/**
	 * On first use this computes the messages through refreshMessages() with no ignored keys, and
	 * afterwards it returns the cached set. A later call to refreshMessages with ignored keys
	 * replaces the set returned here.
	 */
	public Collection<MessageItemDTO> getMessages() {
		if (messages == null) {
			refreshMessages();
		}
		return messages;
	}

	public String getUniqueItemIdentifier() {
		return uniqueItemIdentifier;
	}

	public boolean isReverseWatermarkOverText() {
		return reverseWatermarkOverText;
	}

	/**
	 * Extracts the set of messages from each form child message container. Invoke after
	 * the information form has been built to calculate all messages for the entire form.
	 *
	 * Reason: messages might be associated with any model item
	 */
	@SuppressWarnings("unused")
	public void refreshMessages() {
		// Delegates with an empty set, so no data model key is excluded.
		refreshMessages(Collections.emptySet());
	}

	/**
	 * Extracts the set of messages from each form child message container. Invoke after
	 * the information form has been built to calculate all messages for the entire form.
	 *
	 * Reason: messages might be associated with any model item
	 */
	@SuppressWarnings("unused")
	public void refreshMessages(Set<String> dmksToIgnore) {
		// IMPORTANT: must keep list of messages unique
		messages = new LinkedHashSet<>();

		// A null item list leaves the set empty. Button messages are taken unfiltered. Value items
		// and table value cells add their model item's messages only when their data model key is
		// not in dmksToIgnore. dmksToIgnore must be non-null once any value item or cell with
		// messages is reached, because contains is called on it.
		if (items != null) {
			for (ItemDTO formChild : items) {
				// ButtonDTO replaces a null message collection with an empty list in its
				// constructor, so this branch adds zero or more messages.
				if (formChild instanceof ButtonDTO) {
					ButtonDTO buttonDto = (ButtonDTO) formChild;
					if (buttonDto.getMessages() != null) {
						messages.addAll(buttonDto.getMessages());
					}
				} else if (formChild instanceof ValueItemDTO) {
					ValueItemDTO valueDTO = (ValueItemDTO) formChild;
					if (valueDTO.getModelItem() != null && valueDTO.getModelItem().getMessages() != null
						&& !dmksToIgnore.contains(valueDTO.getDataModelKey())) {
						messages.addAll(valueDTO.getModelItem().getMessages());
					}
				} else if (formChild instanceof TableDTO) {
					TableDTO tableDTO = (TableDTO) formChild;
					List<TableDTO.RowDTO> rows = tableDTO.getInputRows();
					for (TableDTO.RowDTO rowDTO : rows) {
						// A row holds ValueItemDTO objects when the table is enhanced and CellDTO
						// objects otherwise. The flag is checked for each element, and each branch
						// calls next() exactly once, so every pass moves one element forward.
						for (Iterator<?> iterator = rowDTO.getValues().iterator(); iterator.hasNext(); ) {
							if (((TableDTO) formChild).isEnhanced()) {
								Object formElement = iterator.next();

								// Other objects in an enhanced row, such as labels, are passed
								// over without being read.
								if (formElement instanceof ValueItemDTO) {
									ValueItemDTO valueDTO = (ValueItemDTO) formElement;

									// Its possible to have a null model item (e.g. a tooltip inside a table)
									if (valueDTO.getModelItem() != null && valueDTO.getModelItem().getMessages() != null
										&& !dmksToIgnore.contains(valueDTO.getDataModelKey())) {
										messages.addAll(valueDTO.getModelItem().getMessages());
									}
								}

							} else {

								// In a non-enhanced table every row value must be a CellDTO, or
								// this cast throws ClassCastException. Only ValueCellDTO carries a
								// model item, so label and button cells add nothing.
								TableDTO.CellDTO cellDTO = (TableDTO.CellDTO) iterator.next();
								if (cellDTO instanceof TableDTO.ValueCellDTO) {
									TableDTO.ValueCellDTO valueCellDTO = (TableDTO.ValueCellDTO) cellDTO;

									// Its possible to have a null model item
									if (valueCellDTO.getModelItem() != null && valueCellDTO.getModelItem().getMessages() != null
										&& !dmksToIgnore.contains(valueCellDTO.getDataModelKey())) {
										messages.addAll(valueCellDTO.getModelItem().getMessages());
									}
								}
							}
						}
					}
				}
			}
		}


		// Make sure they all have a key
		for (Iterator<MessageItemDTO> it = messages.iterator(); it.hasNext();) {
			// The removal goes through the iterator, the permitted way to drop elements while
			// walking the set. Calling messages.remove here would typically make the next step
			// throw ConcurrentModificationException.
			MessageItemDTO msg = it.next();
			// A key counts as missing when it is null or blank after trimming, so "" and "  " are
			// dropped while " x " is kept. Every message must itself be non-null, because getKey
			// is called on it.
			if (msg.getKey() == null || msg.getKey().trim().length() < 1) {
				it.remove();
			}
		}
	}

	/**
	 * Triggers the lazy message computation if it has not run yet. Returns true when at least one
	 * message with a non-blank key is left.
	 */
	public boolean isHasMessages() {
		return getMessages().isEmpty() ? false : true;
	}

	/**
	 * Stores the reference as given; getDeleteWarnings returns null until this is called.
	 */
	public void setDeleteWarnings(Collection<MessageItemDTO> deleteWarnings) {
		this.deleteWarnings = deleteWarnings;
	}

	public Collection<MessageItemDTO> getDeleteWarnings() {
		return deleteWarnings;
	}

	/**
	 * Starts at 1 and looks only at the top-level navigation items, not at their sub items. A
	 * state of 2, 3 or 4 replaces the result only when ModelItemDTO.isMoreImportantState ranks it
	 * above the current result, and every other state value is ignored. A null or empty list
	 * returns 1. Example: states 5 then 2 keep 1 for the first item, then give 2 if 2 outranks 1.
	 */
	public int getState() {
		int result = 1;

		if (navigationItems != null) {
			for (NavigationDTO nDTO : navigationItems) {
				int state = nDTO.getState();
				if ((state == 2) && ModelItemDTO.isMoreImportantState(state, result)) {
					result = state;
				}
				if ((state == 3) && ModelItemDTO.isMoreImportantState(state, result)) {
					result = state;
				}
				if ((state == 4) && ModelItemDTO.isMoreImportantState(state, result)) {
					result = state;
				}
			}
		}
		return result;
	}

	public float getValuePrintPaddingX() {
		return valuePrintPaddingX;
	}

	public float getValuePrintPaddingY() {
		return valuePrintPaddingY;
	}

	/**
	 * Holds information about the size of a page.
	 */
	public static class PageSettingsDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * All six values are set once in the constructor and have no setters. None of them is
		 * range-checked.
		 */
		private final int width;

		private final int height;

		private final int marginTop;

		private final int marginBottom;

		private final int marginLeft;

		private final int marginRight;

		/**
		 * The argument order is width, height, then the margins top, bottom, left, right. The
		 * getters below list height before width.
		 */
		public PageSettingsDTO(int width, int height, int marginTop, int marginBottom, int marginLeft, int marginRight) {

			this.width = width;
			this.height = height;
			this.marginTop = marginTop;
			this.marginBottom = marginBottom;
			this.marginLeft = marginLeft;
			this.marginRight = marginRight;
		}

		public int getHeight() {

			return height;
		}

		public int getWidth() {

			return width;
		}

		public int getMarginTop() {

			return marginTop;
		}

		public int getMarginBottom() {

			return marginBottom;
		}

		public int getMarginLeft() {

			return marginLeft;
		}

		public int getMarginRight() {

			return marginRight;
		}
	}

	/**
	 * The superclass for all item DTOs that can appear inside a {@link ExpertDisplayInfoDTO}.
	 */
	public static abstract class ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Position and size without zoom. The getters that take a zoom scale these on each call
		 * and never change the stored values.
		 */
		private final int x;

		private final int y;

		private final int width;

		private final int height;

		private final ColorDTO bgColor;

		/**
		 * One of the OUTPUT_* codes. Several subclasses fix it in their constructor instead of
		 * taking it as an argument.
		 */
		private final int printMode;

		private final DisplayItemUniqueID uniqueItemIdentifier;

		/**
		 * Null until setOriginalSettings is called; the constructor does not set this or
		 * originalSize.
		 */
		private Point2D.Float originalPosition = null;

		private Point2D.Float originalSize = null;


		/**
		 * Only subclasses construct items, and each subclass supplies its own getItemType name.
		 */
		protected ItemDTO(int x, int y, int width, int height, ColorDTO bgColor, int printMode,
			DisplayItemUniqueID uniqueItemIdentifier) {

			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.bgColor = bgColor;
			this.printMode = printMode;
			this.uniqueItemIdentifier = uniqueItemIdentifier;
		}

		public int getX() {

			return x;
		}

		/**
		 * Multiplies, then rounds to the nearest int with Math.round, which rounds halves up: x 15
		 * at zoom 1.5 gives 22.5 and returns 23. The other zoomed getters work the same way on y,
		 * width and height.
		 */
		public int getX(float zoom) {

			return Math.round(x * zoom);
		}

		public int getY() {

			return y;
		}

		public int getY(float zoom) {

			return Math.round(y * zoom);
		}

		public int getWidth() {

			return width;
		}

		public int getWidth(float zoom) {

			return Math.round(width * zoom);
		}

		public int getHeight() {

			return height;
		}

		public int getHeight(float zoom) {

			return Math.round(height * zoom);
		}

		public Point2D.Float getOriginalPosition() {

			return originalPosition;
		}

		public Point2D.Float getOriginalSize() {

			return originalSize;
		}

		/**
		 * Sets both values at once and accepts null for either. The points are stored without
		 * copying, so later changes to the passed Point2D.Float objects show through the getters.
		 */
		public void setOriginalSettings(Point2D.Float originalPosition, Point2D.Float originalSize) {

			this.originalPosition = originalPosition;
			this.originalSize = originalSize;
		}

		public ColorDTO getBgColor() {

			return bgColor;
		}

		public int getPrintMode() {

			return printMode;
		}

		public DisplayItemUniqueID getUniqueItemIdentifier() {

			return uniqueItemIdentifier;
		}

		/**
		 * Fixed short name for each subclass, such as IMAGE or TABLE, so callers can tell items
		 * apart without instanceof.
		 */
		public abstract String getItemType();

		@Override
		public String toString() {

			// Prints the simple class name followed by the unique id, x and y as unnamed values.
			// Width, height and the other fields are left out.
			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(uniqueItemIdentifier).append(x).append(y).build();
		}

	}

	/**
	 * A DTO for an image item which extends {@link ItemDTO}.
	 */
	public static class ImageDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private String fileName;

		/**
		 * Page number of the image; the shorter constructor fixes it to 1.
		 */
		private final int page;

		public ImageDTO(int x, int y, int width, int height, ColorDTO bgColor, String fileName, int printMode,
			DisplayItemUniqueID uniqueItemIdentifier) {

			// Delegates with page 1, so an image built this way always reports getPage() == 1.
			this(x, y, width, height, bgColor, fileName, 1, printMode, uniqueItemIdentifier);
			this.fileName = fileName;
		}

		public ImageDTO(int x, int y, int width, int height, ColorDTO bgColor, String fileName, int page, int printMode,
			DisplayItemUniqueID uniqueItemIdentifier) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			this.fileName = fileName;
			this.page = page;
		}

		public String getFileName() {

			return fileName;
		}

		public int getPage() {

			return page;
		}

		@Override
		public String getItemType() {

			return "IMAGE";
		}
	}

	/**
	 * A DTO for a button item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class ButtonDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String commandDmk;

		private final String valueDmk;

		private final String key;

		private final String icon;

		private final String uri;

		private final ModelItemDTO commandItem;

		private final int state;

		/**
		 * Never null, so callers can iterate it without a null check.
		 */
		private final Collection<MessageItemDTO> messages;

		private final String target;

		private final Render reRender;

		public ButtonDTO(int x, int y, int width, int height, ColorDTO bgColor, String commandDmk, String valueDmk,
			String key, String icon, String uri, int state, ModelItemDTO commandItem, DisplayItemUniqueID uniqueItemIdentifier,
			Collection<MessageItemDTO> messages, String target, Render reRender) {

			// Buttons always get print mode OUTPUT_NO_PAGE.
			super(x, y, width, height, bgColor, OUTPUT_NO_PAGE, uniqueItemIdentifier);
			this.commandDmk = commandDmk;
			this.valueDmk = valueDmk;
			this.key = key;
			this.icon = icon;
			this.uri = uri;
			this.state = state;
			this.commandItem = commandItem;
			// A null argument is replaced by an empty ArrayList with capacity 0, so getMessages on
			// a button never returns null.
			this.messages = (messages == null ? new ArrayList<MessageItemDTO>(0) : messages);
			this.target = target;
			this.reRender = reRender;
		}

		public String getCommandDmk() {

			return commandDmk;
		}

		public String getValueDmk() {

			return valueDmk;
		}

		public String getKey() {

			return key;
		}

		public String getIcon() {

			return icon;
		}

		public String getUri() {

			return uri;
		}

		/**
		 * State of the button as passed. The page-level getState does not read it.
		 */
		public int getState() {

			return state;
		}

		@Override
		public String getItemType() {

			return "BUTTON";
		}

		public ModelItemDTO getCommandItem() {

			return commandItem;
		}

		public Collection<MessageItemDTO> getMessages() {

			return messages;
		}

		public String getTarget() {
			return target;
		}

		public Render getReRender() {
			return reRender;
		}
	}

	/**
	 * The superclass for all item DTOs that display some text
	 */
	public static abstract class TextItemDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final FontDTO font;

		/**
		 * One of the ALIGNMENT_* codes, stored without validation.
		 */
		private final int alignment;

		protected TextItemDTO(int x, int y, int width, int height, FontDTO font, ColorDTO bgColor, int alignment,
			int printMode, DisplayItemUniqueID uniqueItemIdentifier) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			this.font = font;
			this.alignment = alignment;
		}

		public FontDTO getFont() {

			return font;
		}

		public int getAlignment() {

			return alignment;
		}

		/**
		 * Unknown codes fall back to left: 1 gives center, 2 gives right, and 0, 7 or -1 give
		 * left.
		 */
		public String getAlignmentString() {

			if (alignment == ALIGNMENT_RIGHT) {
				return "right";
			} else if (alignment == ALIGNMENT_CENTER) {
				return "center";
			}
			return "left";
		}
	}

	/**
	 * A DTO for a rectangle item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class RectangleDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final ColorDTO borderColor;

		/**
		 * Kept as float, so fractional widths such as 0.5 survive.
		 */
		private final float borderWidth;

		public RectangleDTO(int x, int y, int width, int height, ColorDTO bgColor, ColorDTO borderColor, float borderWidth,
			int printMode, DisplayItemUniqueID uniqueItemIdentifier) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			this.borderWidth = borderWidth;
			this.borderColor = borderColor;
		}

		public ColorDTO getBorderColor() {

			return borderColor;
		}

		public float getBorderWidth() {

			return borderWidth;
		}

		@Override
		public String getItemType() {

			return "RECTANGLE";
		}
	}

	/**
	 * A DTO for a label item which extends {@link TextItemDTO}, {@link Serializable}.
	 */
	public static class LabelDTO extends TextItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Translation key; getText passes it, together with the add-ons, to getLabelText.
		 */
		private final String key;

		/**
		 * Values filled into the translated text in list order. When this is null, the key is
		 * translated without arguments.
		 */
		private final List<LabelAddOnDTO> labelAddOns;

		/**
		 * Cache for toString, built on the first call and reused. It is a regular field, so it is
		 * serialized along with the label.
		 */
		private String toString = null;

		public LabelDTO(int x, int y, int width, int height, FontDTO font, ColorDTO bgColor, int alignment, String key,
			List<LabelAddOnDTO> labelAddOns, int printMode, DisplayItemUniqueID uniqueItemIdentifier) {

			super(x, y, width, height, font, bgColor, alignment, printMode, uniqueItemIdentifier);
			this.key = key;
			this.labelAddOns = labelAddOns;
		}

		public String getKey() {

			return key;
		}

		/**
		 * Needs a non-null converter context, which supplies the localization helper. The text is
		 * computed on every call; only toString is cached.
		 */
		public String getText(AbstractConverter.@NonNull ConverterContext ctx) {
			return getLabelText(key, labelAddOns, ctx);
		}

		@Override
		public String getItemType() {

			return "LABEL";
		}

		public List<LabelAddOnDTO> getLabelAddOns() {

			return labelAddOns;
		}

		@Override
		public String toString() {

			// Builds the key followed by the add-on values in braces, each followed by a comma:
			// key "k" with values 5 and null gives "k {5,,}". A null key appends "null". Once
			// cached, the string does not follow later changes to the add-on list.
			if (toString == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(key);

				if ((labelAddOns != null) && !labelAddOns.isEmpty()) {
					sb.append(" {");
					for (LabelAddOnDTO element : labelAddOns) {
						sb.append(element.toString());
						sb.append(',');
					}
					sb.append('}');
				}
				toString = sb.toString();
			}
			return toString;
		}

		/**
		 * Pairs a raw value with the converter that renders it and optional option items.
		 * getLabelText calls that converter for every add-on in a label, so the converter must be
		 * set whenever the add-on is used in text.
		 */
		public static class LabelAddOnDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final Object value;

			private final AbstractConverter<?> rendererAndInputValidator;

			private final OptionItemsDTO optionItems;

			public LabelAddOnDTO(Object value, AbstractConverter<?> rendererAndInputValidator, OptionItemsDTO optionItems) {

				this.value = value;
				this.rendererAndInputValidator = rendererAndInputValidator;
				this.optionItems = optionItems;
			}

			public Object getValue() {

				return value;
			}

			public OptionItemsDTO getOptionItems() {

				return optionItems;
			}

			public AbstractConverter<?> getRendererAndInputValidator() {

				return rendererAndInputValidator;
			}

			@Override
			public String toString() {

				// A null value prints as an empty string rather than "null".
				if (value == null) {
					return "";
				}
				return value.toString();
			}
		}

	}

	/**
	 * A DTO for a wizardlink item which extends {@link LabelDTO}, {@link Serializable}.
	 */
	public static class WizardLinkDTO extends LabelDTO {

		private static final long serialVersionUID = 1L;

		private final String wizardDmk;

		/**
		 * State of the link as passed. The page-level getState does not read it.
		 */
		private final int state;

		/**
		 * There is no printMode argument, so getPrintMode always returns OUTPUT_NO_PAGE (0) for
		 * wizard links.
		 */
		public WizardLinkDTO(int x, int y, int width, int height, FontDTO font, ColorDTO bgColor, int alignment, String key,
			List<LabelDTO.LabelAddOnDTO> labelAddOns, String wizardDmk, int state, DisplayItemUniqueID uniqueItemIdentifier) {

			// Wizard links always get print mode OUTPUT_NO_PAGE.
			super(x, y, width, height, font, bgColor, alignment, key, labelAddOns, OUTPUT_NO_PAGE, uniqueItemIdentifier);
			this.wizardDmk = wizardDmk;
			this.state = state;
		}

		public String getWizardDmk() {

			return wizardDmk;
		}

		public int getState() {

			return state;
		}

		@Override
		public String getItemType() {

			return "WIZARDLINK";
		}
	}

	/**
	 * A DTO for a list item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class ListDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Rows of the list, each a ValueRowDTO or a LabelRowDTO, stored as given.
		 */
		private final List<RowDTO> rows;

		private final FontDTO font;

		/**
		 * Height of a single row, separate from the item's total height in ItemDTO.
		 */
		private final int rowHeight;

		/**
		 * Character limit passed through unchanged; no code here enforces it.
		 */
		private final int maxChars;

		public ListDTO(int x, int y, int width, int height, int rowHeight, FontDTO font, ColorDTO bgColor,
			List<RowDTO> rows, int printMode, DisplayItemUniqueID uniqueItemIdentifier, int maxChars) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			this.rows = rows;
			this.font = font;
			this.rowHeight = rowHeight;
			this.maxChars = maxChars;
		}

		public FontDTO getFont() {

			return font;
		}

		/**
		 * @return a list of {@link ValueRowDTO} and/or {@link LabelRowDTO}.
		 */
		public List<RowDTO> getRows() {

			return rows;
		}

		public int getRowHeight() {

			return rowHeight;
		}

		@Override
		public String getItemType() {

			return "LIST";
		}

		public int getMaxChars() {
			return maxChars;
		}

		/**
		 * Common base for list rows. A null list-item character or font means the row defines none
		 * of its own.
		 */
		public static abstract class RowDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			public abstract @Nullable String getListItemChar();

			public abstract @Nullable FontDTO getFont();
		}

		public static class ValueRowDTO extends RowDTO {

			private static final long serialVersionUID = 1L;

			/**
			 * A value row defines no list-item character or font of its own, so both of its
			 * overrides return null.
			 */
			private final ModelItemDTO modelItem;

			private final AbstractConverter<?> converter;

			private final OptionItemsDTO optionItems;

			public ValueRowDTO(ModelItemDTO item, AbstractConverter<?> converter, OptionItemsDTO optionItems) {

				this.converter = converter;
				this.modelItem = item;
				this.optionItems = optionItems;
			}

			public AbstractConverter<?> getConverter() {

				return converter;
			}

			public ModelItemDTO getModelItem() {

				return modelItem;
			}

			public OptionItemsDTO getOptionItems() {

				return optionItems;
			}

			@Override
			public @Nullable String getListItemChar() {
				return null;
			}

			@Override
			public @Nullable FontDTO getFont() {
				return null;
			}

		}

		public static class LabelRowDTO extends RowDTO {

			private static final long serialVersionUID = 1L;

			private final String key;

			private final List<LabelDTO.LabelAddOnDTO> labelAddOns;

			private final String listItemChar;

			private final FontDTO font;

			public LabelRowDTO(String key, List<LabelDTO.LabelAddOnDTO> labelAddOns, String listItemChar, FontDTO font) {

				this.key = key;
				this.labelAddOns = labelAddOns;
				this.listItemChar = listItemChar;
				this.font = font;
			}

			public String getKey() {

				return key;
			}

			public List<LabelDTO.LabelAddOnDTO> getLabelAddOns() {

				return labelAddOns;
			}

			@Override
			public @Nullable String getListItemChar() {
				return listItemChar;
			}

			@Override
			public @Nullable FontDTO getFont() {
				return font;
			}

			/**
			 * Uses the same translation path as labels and label cells, through getLabelText.
			 */
			public String getText(AbstractConverter.@NonNull ConverterContext ctx) {
				return getLabelText(key, labelAddOns, ctx);
			}

		}

	}

	/**
	 * A DTO for a 1D barcode item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class Barcode1DDTO extends ItemDTO {

		private static final long serialVersionUID = 3616445696228931897L;

		/**
		 * Codes for the type field. type is stored without checking that it is one of these.
		 */
		public static final int CODE39 = 1;

		public static final int CODE128 = 2;

		private final ModelItemDTO modelItem;

		private final int type;

		private final int barHeight;

		private final int textSize;

		private final float minBarWidth;

		private final float relBarWidth;

		/**
		 * DTO for 1D barcodes.
		 *
		 * @param height
		 *            Height of the barcode as displayed on the form.
		 * @param barHeight
		 *            Height of the black bars as displayed inside the barcode on the form.
		 * @param textSize
		 *            Size of the human readable text.
		 * @param modelItem
		 *            The modelItem which this element actually refers to; must not be null.
		 * @param type
		 *            The type of 1D barcode. See the constants defined in {@link Barcode1DDTO}
		 */
		public Barcode1DDTO(int x, int y, int width, int height, ColorDTO bgColor, int barHeight, float minBarWidth,
			float relBarWidth, int textSize, ModelItemDTO modelItem, int type, int printMode, DisplayItemUniqueID uniqueItemIdentifier) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			// The null check runs after super, so the base fields are already set when the
			// exception is thrown, but the half-built object never reaches the caller.
			if (modelItem == null) {
				throw new NullPointerException("Model item cannot be null");
			}
			this.modelItem = modelItem;
			this.type = type;
			this.barHeight = barHeight;
			this.minBarWidth = minBarWidth;
			this.textSize = textSize;
			this.relBarWidth = relBarWidth;
		}

		public ModelItemDTO getModelItem() {

			return modelItem;
		}

		public int getType() {

			return type;
		}

		public int getBarHeight() {

			return barHeight;
		}

		public int getTextSize() {

			return textSize;
		}

		public float getMinBarWidth() {

			return minBarWidth;
		}

		public float getRelBarWidth() {

			return relBarWidth;
		}

		@Override
		public String getItemType() {

			return "BARCODE";
		}
	}

	/**
	 * A DTO for a 2D barcode item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class Barcode2DContainerDTO extends ItemDTO {

		private static final long serialVersionUID = 1L;

		/**
		 * Codes for the type field, stored without validation.
		 */
		public static final int MACRO_PDF417 = 1;

		public static final int DVB_SCAN = 2;

		private final int errorCorrection;

		private final int length;

		private final int columns;

		private final int rows;

		private final int rowHeight;

		private final int type;

		private final float aspectRatio;

		/**
		 * The constructor guarantees that exactly one of data and key is non-null.
		 */
		private final Barcode2DDataDTO data;

		private final String key;

		/**
		 * Positions of the individual barcodes, stored as given with no null check.
		 */
		private final List<Barcode2DDTO> barcodes;

		public Barcode2DContainerDTO(int x, int y, int width, int height, ColorDTO bgColor,
			Barcode2DDataDTO data, String key, List<Barcode2DDTO> barcodes, int length, int errorCorrection, float aspectRatio,
			int rowHeight, int type, int columns, int rows, DisplayItemUniqueID uniqueItemIdentifier) {

			// The print mode is always OUTPUT_FIRST_PAGE; callers cannot choose it for this item.
			super(x, y, width, height, bgColor, OUTPUT_FIRST_PAGE, uniqueItemIdentifier);

			// Because != binds tighter than ^, this reads (data != null) ^ (key != null). Data
			// only, or key only, passes. Both null (false ^ false) or both set (true ^ true) give
			// false and throw IllegalArgumentException with both values in the message.
			if (!(data != null ^ key != null)) {
				throw new IllegalArgumentException(String.format("Exactly one of "
					+ "barcode data or barcode key must be provided (data: %s / key: %s).", data, key));
			}
			this.data = data;
			this.key = key;
			this.barcodes = barcodes;
			this.length = length;
			this.errorCorrection = errorCorrection;
			this.aspectRatio = aspectRatio;
			this.rowHeight = rowHeight;
			this.type = type;
			this.rows = rows;
			this.columns = columns;
		}

		public Barcode2DDataDTO getData() {

			return data;
		}

		public String getKey() {

			return key;
		}

		public List<Barcode2DDTO> getBarcodes() {

			return barcodes;
		}

		public int getLength() {

			return length;
		}

		public int getErrorCorrection() {

			return errorCorrection;
		}

		public float getAspectRatio() {

			return aspectRatio;
		}

		public int getRowHeight() {

			return rowHeight;
		}

		public int getType() {

			return type;
		}

		public int getColumns() {

			return columns;
		}

		public int getRows() {

			return rows;
		}

		@Override
		public String getItemType() {

			return "BARCODE_2D";
		}
	}

	/**
	 * The position of a single 2D barcode.
	 */
	public static class Barcode2DDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Coordinates of one barcode in the container's list. These are plain ints with no zoomed
		 * getters, unlike ItemDTO.
		 */
		private final int x;

		private final int y;

		public Barcode2DDTO(int x, int y) {

			this.x = x;
			this.y = y;
		}

		public int getX() {

			return x;
		}

		public int getY() {

			return y;
		}
	}

	/**
	 * A DTO for a value item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class ValueItemDTO extends TextItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int type;

		private final String dataModelKey;

		/**
		 * Not final because setModelItem can swap it after construction. refreshMessages reads
		 * whichever model item is current when it runs.
		 */
		private ModelItemDTO modelItem;

		private final OptionItemsDTO optionItems;

		private final boolean readonly;

		private final boolean autoWidthOnFocus;

		private final AbstractConverter<?> rendererAndInputValidator;

		/**
		 * Map of ValuePositionDTO entries keyed by string, stored as given; it may be null.
		 */
		private final Map<String, ValuePositionDTO> valuePositions;

		private final String shortHelpKey;

		private final Render reRender;

		/**
		 * Starts with the ItemDTO output (id, x, y), then adds the key, the model item, the
		 * readonly flag, the type, reRender and the short help key.
		 */
		@Override
		public String toString() {

			return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.appendSuper(super.toString())
				.append(dataModelKey).append(modelItem)
				.append(readonly)
				.append(type)
				.append(reRender)
				.append(shortHelpKey)
				.build();

		}

		/**
		 * Stores the arguments as given; the ALIGNMENT_* and TYPE_* codes are not validated here.
		 */
		public ValueItemDTO(int x, int y, int width, int height, FontDTO font, ColorDTO bgColor, int alignment, int type,
			String dataModelKey, ModelItemDTO modelItem, OptionItemsDTO optionItems, boolean readonly,
			AbstractConverter<?> rendererAndInputValidator, Map<String, ValuePositionDTO> valuePositions, int printMode,
			boolean submitOnChange, boolean autoWidthOnFocus, DisplayItemUniqueID uniqueItemIdentifier, String shortHelpKey,
			Render reRender) {

			super(x, y, width, height, font, bgColor, alignment, printMode, uniqueItemIdentifier);
			this.type = type;
			this.dataModelKey = dataModelKey;
			this.modelItem = modelItem;
			this.optionItems = optionItems;
			this.readonly = readonly;
			this.rendererAndInputValidator = rendererAndInputValidator;
			this.valuePositions = valuePositions;
			this.autoWidthOnFocus = autoWidthOnFocus;
			this.shortHelpKey = shortHelpKey;
			this.reRender = reRender;
		}

		public int getType() {

			return type;
		}

		/**
		 * TYPE_TEXT (0) gives TEXT, TYPE_TEXTAREA (4) TEXTAREA, TYPE_RADIO (1) RADIO, TYPE_COMBO
		 * (2) COMBO and TYPE_BOOLEAN (3) BOOLEAN. Any other value, e.g. 9, gives UNKNOWN.
		 */
		public String getInputType() {

			if (type == TYPE_TEXT) {
				return "TEXT";
			}
			if (type == TYPE_TEXTAREA) {
				return "TEXTAREA";
			} else if (type == TYPE_RADIO) {
				return "RADIO";
			} else if (type == TYPE_COMBO) {
				return "COMBO";
			} else if (type == TYPE_BOOLEAN) {
				return "BOOLEAN";
			} else {
				return "UNKNOWN";
			}
		}

		public String getDataModelKey() {

			return dataModelKey;
		}

		public ModelItemDTO getModelItem() {

			return modelItem;
		}

		/**
		 * Replaces the model item. Call refreshMessages afterwards if the page's message set
		 * should reflect the new item.
		 */
		public void setModelItem(ModelItemDTO modelItem) {

			this.modelItem = modelItem;
		}

		public OptionItemsDTO getOptionItems() {

			return optionItems;
		}

		public boolean isReadonly() {

			return readonly;
		}

		public AbstractConverter<?> getRendererAndInputValidator() {

			return rendererAndInputValidator;
		}

		public Map<String, ValuePositionDTO> getValuePositions() {

			return valuePositions;
		}

		@Override
		public String getItemType() {

			return "VALUE";
		}

		public boolean isAutoWidthOnFocus() {

			return autoWidthOnFocus;
		}

		public String getShortHelpKey() {

			return shortHelpKey;
		}

		public Render getReRender() {

			return reRender;
		}
	}

	/**
	 * A DTO for a table item which extends {@link ItemDTO}, {@link Serializable}.
	 */
	public static class TableDTO extends ItemDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int headerHeight;

		/**
		 * Row counts for the regular page and for extra pages, held as given.
		 */
		private final int formRows;

		private final int extraPagesFormRows;

		private final FontDTO titleFont;

		private final PatternDTO titlePattern;

		/**
		 * Only filled if enhanced is false
		 */
		private List<ColumnDTO> printColumns = null;

		/**
		 * Only filled if enhanced is false
		 */
		private List<ColumnDTO> inputColumns = null;

		/**
		 * All columns in definition order when the table is not enhanced. For an enhanced table it
		 * stays null, like the input and print subsets.
		 */
		private List<ColumnDTO> allColumns = null;

		/**
		 * allRows is the list passed in. inputRows and printRows are new lists filtered from it by
		 * each row's own flags.
		 */
		private final List<RowDTO> printRows;

		private final List<RowDTO> inputRows;

		private final List<RowDTO> allRows;

		private final int state;

		private final boolean readonly;

		/**
		 * Not final because setEnhanced may change it, but the column and row lists built in the
		 * constructor are not rebuilt.
		 */
		private boolean enhanced;

		private final float rowHeight;

		private final float colSpace;

		private final float extraPagesRowPadding;

		private final String title;

		private final String dataModelKey;

		/**
		 * Derived once from dataModelKey by EngineUtil.removeTableIndices; null when dataModelKey
		 * is null, in which case the call is skipped.
		 */
		private final String logicModelKey;

		private final ColorDTO borderColor;

		private final boolean editable;

		private final boolean headerVisible;

		/**
		 * startRow, endRow and onlyMultiplesOf are stored without checks and are not read anywhere
		 * else in this class.
		 */
		private final int startRow;

		private final int endRow;

		private final int onlyMultiplesOf;

		private final float extraPagesPrintOffsetX;

		private final float extraPagesPrintOffsetY;

		public TableDTO(int x, int y, int width, int height, int headerHeight, int formRows, int extraPagesFormRows,
			FontDTO titleFont, PatternDTO titlePattern, ColorDTO bgColor, List<ColumnDTO> columns, List<RowDTO> rows, int state,
			boolean readonly, boolean enhanced, int printMode, float rowHeight, float colSpace, String title, ColorDTO borderColor,
			float extraPagesRowPadding, String dataModelKey, DisplayItemUniqueID uniqueItemIdentifier, boolean headerVisible,
			boolean editable, int startRow, int endRow, int onlyMultiplesOf, float extraPagesPrintOffsetX,
			float extraPagesPrintOffsetY) {

			super(x, y, width, height, bgColor, printMode, uniqueItemIdentifier);
			this.extraPagesPrintOffsetX = extraPagesPrintOffsetX;
			this.extraPagesPrintOffsetY = extraPagesPrintOffsetY;
			this.headerHeight = headerHeight;
			this.formRows = formRows;
			this.extraPagesFormRows = extraPagesFormRows;
			this.state = state;
			this.readonly = readonly;
			this.rowHeight = rowHeight;
			this.enhanced = enhanced;
			this.title = title;
			this.titleFont = titleFont;
			this.titlePattern = titlePattern;
			this.colSpace = colSpace;
			this.borderColor = borderColor;
			this.extraPagesRowPadding = extraPagesRowPadding;
			this.dataModelKey = dataModelKey;
			this.logicModelKey = (dataModelKey == null) ? null : EngineUtil.removeTableIndices(dataModelKey);
			this.headerVisible = headerVisible;
			this.editable = editable;

			this.startRow = startRow;
			this.endRow = endRow;

			// Columns are split only for non-enhanced tables, and columns must then be non-null. A
			// column can land in both subsets, in one, or in neither. Example: an input column
			// with print mode OUTPUT_NO_PAGE goes into inputColumns only.
			if (!enhanced) {
				allColumns = columns;

				inputColumns = new ArrayList<>();
				printColumns = new ArrayList<>();
				for (ColumnDTO col : columns) {
					if (col.isInputColumn()) {
						inputColumns.add(col);
					}
					if (col.isPrintColumn()) {
						printColumns.add(col);
					}
				}
			}

			// rows is always iterated, so it must not be null even for an enhanced table. Each row
			// is sorted by its own isInputRow and isPrintRow flags, and each filtered list keeps
			// the original order.
			allRows = rows;
			inputRows = new ArrayList<>();
			printRows = new ArrayList<>();
			for (RowDTO col : rows) {
				if (col.isInputRow()) {
					inputRows.add(col);
				}
				if (col.isPrintRow()) {
					printRows.add(col);
				}
			}

			this.onlyMultiplesOf = onlyMultiplesOf;
		}

		public String getDataModelKey() {

			return dataModelKey;
		}

		public String getLogicModelKey() {

			return logicModelKey;
		}

		public String getTitle() {

			return title;
		}

		public FontDTO getTitleFont() {

			return titleFont;
		}

		public PatternDTO getTitlePattern() {

			return titlePattern;
		}

		public int getHeaderHeight() {

			return headerHeight;
		}

		public int getFormRows() {

			return formRows;
		}

		public int getExtraPagesFormRows() {

			return extraPagesFormRows;
		}

		/**
		 * Null for an enhanced table, because the constructor fills the column lists only when
		 * enhanced is false.
		 */
		public List<ColumnDTO> getInputColumns() {

			return inputColumns;
		}

		public List<ColumnDTO> getPrintColumns() {

			return printColumns;
		}

		public List<ColumnDTO> getAllColumns() {

			return allColumns;
		}

		public List<RowDTO> getInputRows() {

			return inputRows;
		}

		public List<RowDTO> getAllRows() {

			return allRows;
		}

		public List<RowDTO> getPrintRows() {

			return printRows;
		}

		public boolean isReadonly() {

			return readonly;
		}

		public int getState() {

			return state;
		}

		public float getRowHeight() {

			return rowHeight;
		}

		public float getColSpace() {

			return colSpace;
		}

		public boolean isEnhanced() {

			return enhanced;
		}

		public ColorDTO getBorderColor() {

			return borderColor;
		}

		public float getExtraPagesRowPadding() {

			return extraPagesRowPadding;
		}

		@Override
		public String getItemType() {

			return "TABLE";
		}

		/**
		 * Changing the flag after construction leaves the column lists as they were built: a table
		 * created enhanced keeps null column lists even after setEnhanced(false). refreshMessages
		 * reads this flag to decide how to read row values.
		 */
		public void setEnhanced(boolean enhanced) {

			this.enhanced = enhanced;
		}

		public boolean isHeaderVisible() {

			return headerVisible;
		}

		public boolean isEditable() {

			return editable;
		}

		public int getStartRow() {

			return startRow;
		}

		public int getEndRow() {

			return endRow;
		}

		public int getOnlyMultiplesOf() {

			return onlyMultiplesOf;
		}

		public float getExtraPagesPrintOffsetX() {

			return extraPagesPrintOffsetX;
		}

		public float getExtraPagesPrintOffsetY() {

			return extraPagesPrintOffsetY;
		}

		/**
		 * A DTO for a table column.
		 */
		public static class ColumnDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final String title;

			private final int type;

			private final int width;

			private final int alignment;

			private final boolean readonly;

			private final FontDTO font;

			/**
			 * Font for the column's cells, returned by getDefaultCellFont and kept separate from
			 * font.
			 */
			private final FontDTO cellFont;

			private final ColorDTO background;

			private final AbstractConverter<?> rendererAndInputValidator;

			private final Map<String, ValuePositionDTO> valuePositions;

			/**
			 * extraPagesSum, extraPagesSumKey and extraPagesSumPos are stored together as given;
			 * nothing here checks that they agree.
			 */
			private final boolean extraPagesSum;

			private final String extraPagesSumKey;

			/**
			 * One of the OUTPUT_* codes; isPrintColumn derives its answer from it.
			 */
			private final int printMode;

			/**
			 * Explicit flag for input mode. Print membership, by contrast, is derived from
			 * printMode.
			 */
			private final boolean inputColumn;

			private final ExtraPagesSumDTO extraPagesSumPos;

			private final boolean submitOnChange;

			private final boolean autoWidthOnFocus;

			private final DisplayItemUniqueID uniqueItemIdentifier;

			private final String shortHelpKey;

			/**
			 * Arguments are stored as given. cellFont comes last in the argument list although it
			 * sits next to font among the fields.
			 */
			public ColumnDTO(String title, int type, int width, int alignment, boolean readonly, FontDTO font,
				ColorDTO background, AbstractConverter<?> rendererAndInputValidator, Map<String, ValuePositionDTO> valuePositions,
				boolean extraPagesSum, String extraPagesSumKey, int printMode, boolean inputColumn, ExtraPagesSumDTO extraPagesSumPos,
				boolean submitOnChange, boolean autoWidthOnFocus, DisplayItemUniqueID uniqueItemIdentifier, String shortHelpKey,
				FontDTO cellFont) {

				this.title = title;
				this.type = type;
				this.width = width;
				this.alignment = alignment;
				this.readonly = readonly;
				this.font = font;
				this.background = background;
				this.rendererAndInputValidator = rendererAndInputValidator;
				this.valuePositions = valuePositions;
				this.inputColumn = inputColumn;
				this.printMode = printMode;
				this.extraPagesSum = extraPagesSum;
				this.extraPagesSumKey = extraPagesSumKey;
				this.extraPagesSumPos = extraPagesSumPos;
				this.submitOnChange = submitOnChange;
				this.autoWidthOnFocus = autoWidthOnFocus;
				this.uniqueItemIdentifier = uniqueItemIdentifier;
				this.shortHelpKey = shortHelpKey;
				this.cellFont = cellFont;
			}

			public int getAlignment() {

				return alignment;
			}

			public ColorDTO getBackground() {

				return background;
			}

			public FontDTO getFont() {

				return font;
			}

			public boolean isReadonly() {

				return readonly;
			}

			public AbstractConverter<?> getRendererAndInputValidator() {

				return rendererAndInputValidator;
			}

			public String getTitle() {

				return title;
			}

			public int getType() {

				return type;
			}

			public String getShortHelpKey() {
				return shortHelpKey;
			}

			public int getWidth() {

				return width;
			}

			/**
			 * Same rounding as in ItemDTO: width 40 at zoom 0.75 gives 30.
			 */
			public int getWidth(float zoom) {

				return Math.round(width * zoom);
			}

			public Map<String, ValuePositionDTO> getValuePositions() {

				return valuePositions;
			}

			/**
			 * Whether the column is rendered during data input mode.
			 */
			public boolean isInputColumn() {

				return inputColumn;
			}

			/**
			 * Whether the column is rendered during PDF printing.
			 *
			 * @return Whether the print mode is not {@link ExpertDisplayInfoDTO#OUTPUT_NO_PAGE}.
			 */
			public boolean isPrintColumn() {

				// OUTPUT_FIRST_PAGE, OUTPUT_LAST_PAGE, OUTPUT_EXTRA_PAGES, OUTPUT_ALL_PAGES and
				// any other non-zero code all count as printed.
				return printMode != OUTPUT_NO_PAGE;
			}

			public int getPrintMode() {

				return printMode;
			}

			public boolean isExtraPagesSum() {

				return extraPagesSum;
			}

			public String getExtraPagesSumKey() {

				return extraPagesSumKey;
			}

			public ExtraPagesSumDTO getExtraPagesSumPos() {

				return extraPagesSumPos;
			}

			public boolean isSubmitOnChange() {

				return submitOnChange;
			}

			public boolean isAutoWidthOnFocus() {

				return autoWidthOnFocus;
			}

			public DisplayItemUniqueID getUniqueItemIdentifier() {

				return uniqueItemIdentifier;
			}

			/**
			 * Same mapping as in TextItemDTO: only 1 and 2 give center and right, and anything
			 * else gives left.
			 */
			public String getAlignmentString() {

				if (alignment == ALIGNMENT_RIGHT) {
					return "right";
				} else if (alignment == ALIGNMENT_CENTER) {
					return "center";
				}
				return "left";
			}

			public FontDTO getDefaultCellFont() {
				return cellFont;
			}
		}

		/**
		 * A DTO for a table row.
		 */
		public static class RowDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			private final int state;

			/**
			 * CellDTO objects in a non-enhanced table, ValueItemDTO and other items in an enhanced
			 * one. It is declared as List<?>, so nothing checks which kind it holds.
			 */
			private final List<?> values;

			private final String dataModelKey;

			private final boolean printRow;

			/**
			 * printRow and inputRow decide which filtered row lists of the table contain this row.
			 * A row with both false appears only in allRows.
			 */
			private final boolean inputRow;

			private final boolean emptyRow;

			private final DisplayItemUniqueID uniqueItemIdentifier;

			public RowDTO(int state, List<?> values, String dataModelKey, boolean printRow, boolean inputRow,
				DisplayItemUniqueID uniqueItemIdentifier, boolean emptyRow) {

				this.state = state;
				this.values = values;
				this.dataModelKey = dataModelKey;
				this.printRow = printRow;
				this.inputRow = inputRow;
				this.emptyRow = emptyRow;
				this.uniqueItemIdentifier = uniqueItemIdentifier;
			}

			public int getState() {

				return state;
			}

			/**
			 * @return list of {@link CellDTO}, or of {@link ValueItemDTO} if the table is enhanced
			 */
			public List<?> getValues() {

				return values;
			}

			public String getDataModelKey() {

				return dataModelKey;
			}

			public boolean isInputRow() {

				return inputRow;
			}

			public boolean isEmptyRow() {

				return emptyRow;
			}

			public boolean isPrintRow() {

				return printRow;
			}

			public DisplayItemUniqueID getUniqueItemIdentifier() {

				return uniqueItemIdentifier;
			}

			@Override
			public String toString() {

				// Shows the key, the state and the number of values instead of the values
				// themselves. A null values list prints as null.
				return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(dataModelKey).append(state).append(values != null ? values.size() : null).build();
			}

		}

		/**
		 * A DTO for a table cell.
		 */
		public static abstract class CellDTO implements Serializable {

			private static final long serialVersionUID = 1L;

			/**
			 * Changeable through setColspan, unlike the other cell fields.
			 */
			private int colspan;

			private final DisplayItemUniqueID uniqueItemIdentifier;

			private final FontDTO font;

			private final Render reRender;

			protected CellDTO(int colspan, DisplayItemUniqueID uniqueItemIdentifier, FontDTO font, Render reRender) {

				this.colspan = colspan;
				this.uniqueItemIdentifier = uniqueItemIdentifier;
				this.font = font;
				this.reRender = reRender;
			}

			public int getColspan() {

				return colspan;
			}

			public void setColspan(int colspan) {

				this.colspan = colspan;
			}

			public DisplayItemUniqueID getUniqueItemIdentifier() {

				return uniqueItemIdentifier;
			}

			public FontDTO getFont() {
				return font;
			}

			public Render getReRender() {

				return reRender;
			}

			@Override
			public String toString() {

				// appendSuper adds Object's default toString (class name and identity hash) before
				// the id, the colspan and reRender.
				return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
					.appendSuper(super.toString())
					.append(uniqueItemIdentifier)
					.append(colspan)
					.append(reRender)
					.build();
			}
		}

		public static class ValueCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String dmk;

			/**
			 * Replaceable through setModelItem. refreshMessages reads it when it runs and skips
			 * the cell when it is null or has no messages.
			 */
			private ModelItemDTO modelItem;

			private final OptionItemsDTO optionItems;

			public ValueCellDTO(String dmk, ModelItemDTO modelItem, OptionItemsDTO optionItems, int colspan,
				DisplayItemUniqueID uniqueItemIdentifier, FontDTO font, Render reRender) {

				super(colspan, uniqueItemIdentifier, font, reRender);
				this.dmk = dmk;
				this.modelItem = modelItem;
				this.optionItems = optionItems;
			}

			public String getDataModelKey() {

				return dmk;
			}

			public ModelItemDTO getModelItem() {

				return modelItem;
			}

			public void setModelItem(ModelItemDTO modelItem) {

				this.modelItem = modelItem;
			}

			public OptionItemsDTO getOptionItems() {

				return optionItems;
			}
		}

		public static class LabelCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String key;

			private final List<LabelDTO.LabelAddOnDTO> labelAddOns;

			public LabelCellDTO(String key, List<LabelDTO.LabelAddOnDTO> labelAddOns, int colspan,
				DisplayItemUniqueID uniqueItemIdentifier, FontDTO font) {

				// Label cells never carry a reRender value; null is passed up to CellDTO.
				super(colspan, uniqueItemIdentifier, font, null);
				this.key = key;
				this.labelAddOns = labelAddOns;
			}

			public String getKey() {

				return key;
			}

			public String getText(AbstractConverter.@NonNull ConverterContext ctx) {
				return getLabelText(key, labelAddOns, ctx);
			}

			public List<LabelDTO.LabelAddOnDTO> getLabelAddOns() {

				return labelAddOns;
			}

			@Override
			public @NonNull String toString() {
				// Shows only the key. CellDTO's id, colspan and reRender are left out because
				// super.toString is not appended.
				return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
					.append(key)
					.build();
			}
		}

		public static class ButtonCellDTO extends CellDTO {

			private static final long serialVersionUID = 1L;

			private final String commandDmk;

			private final String valueDmk;

			private final String key;

			private final String icon;

			private final String uri;

			private final ModelItemDTO commandItem;

			/**
			 * Unlike ButtonDTO, a button cell has no message collection, so refreshMessages
			 * gathers nothing from it.
			 */
			public ButtonCellDTO(String commandDmk, String valueDmk, String key, String icon, String uri,
				ModelItemDTO commandItem, int colspan, DisplayItemUniqueID uniqueItemIdentifier, FontDTO font,
				Render reRender) {

				super(colspan, uniqueItemIdentifier, font, reRender);
				this.commandDmk = commandDmk;
				this.valueDmk = valueDmk;
				this.key = key;
				this.icon = icon;
				this.uri = uri;
				this.commandItem = commandItem;
			}

			public String getCommandDmk() {

				return commandDmk;
			}

			public String getValueDmk() {

				return valueDmk;
			}

			public String getKey() {

				return key;
			}

			public String getIcon() {

				return icon;
			}

			public String getUri() {

				return uri;
			}

			public ModelItemDTO getCommandItem() {

				return commandItem;
			}
		}

		/**
		 * Position, font and alignment of an extra-pages sum, referenced through
		 * ColumnDTO.getExtraPagesSumPos. The print mode is taken as an argument, not fixed.
		 */
		public static class ExtraPagesSumDTO extends TextItemDTO {

			private static final long serialVersionUID = 1L;

			public ExtraPagesSumDTO(int x, int y, int width, int height, FontDTO font, ColorDTO bgColor, int alignment, int printMode,
				DisplayItemUniqueID uniqueItemIdentifier) {

				super(x, y, width, height, font, bgColor, alignment, printMode, uniqueItemIdentifier);
			}

			@Override
			public String getItemType() {

				return "ExtraPagesSumPos";
			}
		}
	}

	/**
	 * Passes every argument straight to TableDTO and adds nothing. It therefore takes the table
	 * branch of refreshMessages and still returns TABLE from getItemType.
	 */
	public static class TableGridDTO extends TableDTO {

		public TableGridDTO(int x, int y, int width, int height, int headerHeight, int formRows, int extraPagesFormRows,
			FontDTO titleFont, PatternDTO titlePattern, ColorDTO bgColor, List<ColumnDTO> columns, List<RowDTO> rows, int state,
			boolean readonly, boolean enhanced, int printMode, float rowHeight, float colSpace, String title,
			ColorDTO borderColor, float extraPagesRowPadding, String dataModelKey, DisplayItemUniqueID uniqueItemIdentifier,
			boolean headerVisible, boolean editable, int startRow, int endRow, int onlyMultiplesOf, float extraPagesPrintOffsetX,
			float extraPagesPrintOffsetY) {

			super(x, y, width, height, headerHeight, formRows, extraPagesFormRows, titleFont, titlePattern, bgColor, columns, rows,
				state, readonly, enhanced, printMode, rowHeight, colSpace, title, borderColor, extraPagesRowPadding, dataModelKey,
				uniqueItemIdentifier, headerVisible, editable, startRow, endRow, onlyMultiplesOf, extraPagesPrintOffsetX,
				extraPagesPrintOffsetY);
		}
	}

	/**
	 * Size, distance and color of a pattern, referenced as TableDTO's title pattern. All three are
	 * set once and have no setters.
	 */
	public static class PatternDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final float size;

		private final float distance;

		private final ColorDTO color;

		public PatternDTO(float size, float distance, ColorDTO color) {

			this.size = size;
			this.distance = distance;
			this.color = color;
		}

		public float getSize() {

			return size;
		}

		public float getDistance() {

			return distance;
		}

		public ColorDTO getColor() {

			return color;
		}
	}

	/**
	 * A DTO for a value position item, which is referenced by its parent {@link ValueItemDTO}.
	 */
	public static class ValuePositionDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String value;

		private final int x;

		private final int y;

		private final int width;

		private final int height;

		/**
		 * Null until setOriginalSettings parses values; the constructor sets neither this nor
		 * originalSize.
		 */
		private Point2D.Float originalPosition = null;

		private Point2D.Float originalSize = null;

		public ValuePositionDTO(String value, int x, int y, int width, int height) {

			this.value = value;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public String getValue() {

			return value;
		}

		public int getX() {

			return x;
		}

		public int getX(float zoom) {

			return Math.round(x * zoom);
		}

		public int getY() {

			return y;
		}

		public int getY(float zoom) {

			return Math.round(y * zoom);
		}

		public int getWidth() {

			return width;
		}

		public int getWidth(float zoom) {

			return Math.round(width * zoom);
		}

		public int getHeight() {

			return height;
		}

		public int getHeight(float zoom) {

			return Math.round(height * zoom);
		}

		public Point2D.Float getOriginalPosition() {

			return originalPosition;
		}

		public Point2D.Float getOriginalSize() {

			return originalSize;
		}

		/**
		 * Parses the four strings with Float.parseFloat: "10", "20.5", "30", "5" give position
		 * (10, 20.5) and size (30, 5). A null or non-numeric string throws inside the try and is
		 * swallowed. If originalX or originalY fails, neither field changes. If only a size value
		 * fails, the new position is kept and originalSize keeps its old value.
		 */
		public void setOriginalSettings(String originalX, String originalY, String originalWidth, String originalHeight) {

			try {
				originalPosition = new Point2D.Float(Float.parseFloat(originalX), Float.parseFloat(originalY));
				originalSize = new Point2D.Float(Float.parseFloat(originalWidth), Float.parseFloat(originalHeight));
			} catch (Exception e) {
				// nothing to do here
			}

		}
	}

	/**
	 * A DTO for a link item, which is referenced by its text, form key and {@link ColorDTO} and inherits postions from
	 * {@link ItemDTO}.
	 */
	public static class LinkItemDTO extends ItemDTO {

		private static final long serialVersionUID = 3258126951381481014L;

		private final String text;

		private final String formularKey;

		private final ColorDTO color;

		/**
		 * Color used while the mouse is over the link, kept next to the normal color.
		 */
		private final ColorDTO colorMouseOver;

		private final FontDTO font;

		public LinkItemDTO(int x, int y, int width, int height, String text, String formularKey, ColorDTO color,
			ColorDTO colorMouseOver, ColorDTO bgColor, FontDTO font, DisplayItemUniqueID uniqueItemIdentifier) {

			// Links always get print mode OUTPUT_NO_PAGE.
			super(x, y, width, height, bgColor, OUTPUT_NO_PAGE, uniqueItemIdentifier);
			this.text = text;
			this.formularKey = formularKey;
			this.color = color;
			this.colorMouseOver = colorMouseOver;
			this.font = font;
		}

		public String getFormularKey() {

			return formularKey;
		}

		/**
		 * Translates the stored text as a key without arguments. A LocalizationHelperException is
		 * turned into its toString text instead of being thrown, so that failure still yields a
		 * string.
		 */
		public String getText(AbstractConverter.@NonNull ConverterContext ctx) {

			try {
				return ctx.getLocalizationHelper().translate(text);
			} catch (LocalizationHelper.LocalizationHelperException e) {
				return e.toString();
			}
		}

		public ColorDTO getColor() {

			return color;
		}

		public ColorDTO getColorMouseOver() {

			return colorMouseOver;
		}

		public FontDTO getFont() {

			return font;
		}

		@Override
		public String getItemType() {

			return "LINK";
		}

	}

	public static class NavigationDTO implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int state;

		private final String formName;

		private final String accessKey;

		private final String iconName;

		private final List<NavigationDTO> subItems;

		private final boolean selected;

		/**
		 * Points back to the navigation item whose constructor received this one as a sub item; it
		 * stays null for top-level items.
		 */
		private NavigationDTO parent = null;

		private final String tableEntryDMK;

		private final boolean extraForm;

		private final int printState;

		private final String descriptionKey;

		private final List<LabelDTO.LabelAddOnDTO> desciptionAddOns;

		private final boolean deleteable;

		private final boolean editable;

		/**
		 * A separate navigation item for a new entry. It is not in subItems, so the constructor
		 * gives it no parent.
		 */
		private final NavigationDTO newEntryItem;

		private final DisplayItemUniqueID uniqueItemIdentifier;

		/**
		 * printGesamtausdruck and printEinzeldruck are the only flags that can change, through
		 * their setters.
		 */
		private boolean printGesamtausdruck;

		private boolean printEinzeldruck;

		public NavigationDTO(int state, String formName, String accessKey, String iconName, List<NavigationDTO> subItems,
			boolean selected, String tableEntryDMK, boolean extraForm, int printState, String descriptionKey,
			List<LabelDTO.LabelAddOnDTO> descriptionAddOns, boolean deleteable, boolean editable, NavigationDTO newEntryItem,
			DisplayItemUniqueID uniqueItemIdentifier, boolean printGesamtausdruck, boolean printEinzeldruck) {

			this.state = state;
			this.formName = formName;
			this.iconName = iconName;
			this.subItems = subItems;
			this.selected = selected;
			this.accessKey = accessKey;
			this.tableEntryDMK = tableEntryDMK;
			this.extraForm = extraForm;
			this.printState = printState;
			this.descriptionKey = descriptionKey;
			this.desciptionAddOns = descriptionAddOns;
			this.deleteable = deleteable;
			this.editable = editable;
			this.newEntryItem = newEntryItem;
			this.uniqueItemIdentifier = uniqueItemIdentifier;
			this.printGesamtausdruck = printGesamtausdruck;
			this.printEinzeldruck = printEinzeldruck;
			// Links each sub item back to this item. Every element must be a NavigationDTO, and a
			// null element throws NullPointerException on the assignment. If the same item is
			// listed under two parents, the one constructed last wins.
			if (subItems != null) {
				for (Object subItem : subItems) {
					NavigationDTO element = (NavigationDTO) subItem;
					element.parent = this;
				}
			}
		}

		public String getFormName() {

			return formName;
		}

		public String getAccessKey() {

			return accessKey;
		}

		public String getIconName() {

			return iconName;
		}

		public int getState() {

			return state;
		}

		public int getPrintState() {

			return printState;
		}

		public List<NavigationDTO> getSubItems() {

			return subItems;
		}

		/**
		 * Treats a null sub item list as empty, returning 0.
		 */
		public int getSubItemsCount() {

			if (subItems == null) {
				return 0;
			}
			return subItems.size();
		}

		public boolean isSelected() {

			return selected;
		}

		public NavigationDTO getParent() {

			return parent;
		}

		public String getTableEntryDMK() {

			return tableEntryDMK;
		}

		public boolean isExtraForm() {

			return extraForm;
		}

		public String getDescriptionKey() {

			return descriptionKey;
		}

		public List<LabelDTO.LabelAddOnDTO> getDesciptionAddOns() {

			return desciptionAddOns;
		}

		public boolean isDeleteable() {

			return deleteable;
		}

		public boolean isEditable() {

			return editable;
		}

		public NavigationDTO getNewEntryItem() {

			return newEntryItem;
		}

		public DisplayItemUniqueID getUniqueItemIdentifier() {

			return uniqueItemIdentifier;
		}

		public boolean isPrintGesamtausdruck() {
			return printGesamtausdruck;
		}

		public void setPrintGesamtausdruck(boolean printGesamtausdruck) {
			this.printGesamtausdruck = printGesamtausdruck;
		}

		public boolean isPrintEinzeldruck() {
			return printEinzeldruck;
		}

		public void setPrintEinzeldruck(boolean printEinzeldruck) {
			this.printEinzeldruck = printEinzeldruck;
		}
	}

	/**
	 * Shared by LabelDTO, LabelRowDTO and LabelCellDTO to turn a key and its add-ons into
	 * localized text.
	 */
	public static String getLabelText(String key, List<LabelDTO.LabelAddOnDTO> labelAddOns,
		AbstractConverter.@NonNull ConverterContext ctx) {

		// A null key yields an empty string without touching the context.
		if (key == null) {
			return "";
		}
		try {
			// A null add-on list uses translate without arguments. An empty list still takes this
			// branch and passes a zero-length array.
			if (labelAddOns != null) {

				Object[] values = new Object[labelAddOns.size()];
				AbstractConverter<?> conv;
				LabelDTO.LabelAddOnDTO addOn;

				// Each add-on is rendered by its own converter, with false as the second argument
				// and the add-on's option items, and stored at the same index, so add-on i fills
				// argument i of the translation. Every add-on needs a non-null converter.
				for (int i = 0; i < values.length; i++) {
					addOn = labelAddOns.get(i);
					conv = addOn.getRendererAndInputValidator();
					values[i] = conv.getRenderedValue(addOn.getValue(), false, addOn.getOptionItems(), ctx);
				}

				return ctx.getLocalizationHelper().translate(key, values);
			}
			return ctx.getLocalizationHelper().translate(key);
		} catch (LocalizationHelper.LocalizationHelperException lhe) {
			// Only localization failures become text here. Any exception of another type, such as
			// one from a converter, reaches the caller.
			return lhe.toString();
		}
	}

}
