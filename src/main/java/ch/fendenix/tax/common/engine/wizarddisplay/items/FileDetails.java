/*
 * Turns a file-details element into a display item and builds its form DTO for a given base key.
 * XMLFactory reads the value, colspan, titleKey, otherParams, styleClass and reRender attributes,
 * and parses each child element into a LabelAddOn. getFormInfo resolves the file value under the
 * current key and shortens long file names. It gathers the header add-on DTOs and totals the
 * widths of the section coldefs the item spans. This assumes the item's parent is a Row whose own
 * parent is a Section.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * models a &lt;fileDetails&gt; item
 *
 */
public class FileDetails extends WizardDisplayModelItem implements WizardDisplayInfoDTO.ReRenderer,
	WizardDisplayInfoDTO.ItemWithStyle, SpannableItem {

	private static final Logger LOG = LoggerFactory.getLogger(FileDetails.class);

	private final @NonNull LMK valueLmk;
    private final @Nullable String titleKey;
    private final @Nullable String otherParams;
	private final int colspan;
	private final @Nullable String styleClass;
	@Nullable
	private final List<LabelAddOn> labelAddOns;
	@Nullable
	private final Render reRender;

	/**
	 * constructor
	 *  @param i_valueLmk
	 * 		relative local model key pointing to abstract file input location. the actual key
	 * 		will be staged
	 * @param i_titleKey
	 * 		the key of the title in the passYear bundle
     * @param i_otherParams
     *      different name and format filters for the fileUpload dialog
     * @param i_colspan
     *      colspan defines in how many colDefs the item will be added
	 * @param i_styleClass
	 * 		the style class to set to the item
	 * @param i_labelAddOns
	 * 		the list of additional label addOns describing extra make-up of the input
	 * @param i_reRender
	 * 		the render which defines which components will be re-rendered
	 */
	@NonNull
	public FileDetails(@NonNull final LMK i_valueLmk,
                       @Nullable final String i_titleKey,
                       @Nullable final String i_otherParams,
                       final int i_colspan,
                       @Nullable final String i_styleClass,
                       @Nullable final List<LabelAddOn> i_labelAddOns,
                       @Nullable final Render i_reRender) {
		valueLmk = i_valueLmk;
		titleKey = i_titleKey;
		otherParams = i_otherParams;
        colspan = i_colspan;
		styleClass = i_styleClass;
		labelAddOns = i_labelAddOns;
		reRender = i_reRender;
		LOG.debug("FileDetails: valueLmk={}, colspan={}, styleClass={}", i_valueLmk, i_colspan, i_styleClass);
	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem#getChildren()
	 */
	@Override
	public @Nullable
	List<WizardDisplayModelItem> getChildren() {
		return null;
	}

	@Override
	public int getColspan() {
		return colspan;
	}

	/**
	 * @return the FileDetailsItemDTO, or null if none of the spanned columns is present
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem#getFormInfo(WizardDisplayModelItem.ProtectedMap,
	 * java.lang.String)
	 */
	@Override
	public WizardDisplayInfoDTO.@Nullable
	FileDetailsItemDTO getFormInfo(final WizardDisplayModelItem.ProtectedMap i_dataModel,
		@NonNull final String i_key) {
		// The value key is relative, so it is merged onto the base key i_key to address the actual
		// data model entry for this row or section.
		final DMK dmk = DMK.parse(i_key).merge(valueLmk);
		final ModelItemDTO modelItem = i_dataModel.getModelItem(dmk);
		String fileName = null;
        final FileData fileData = (FileData) modelItem.getValue();
		if (fileData != null) {
			fileName = fileData.getFileName();
			// Names over 42 characters keep their first 38 and last 4 characters around "...". For
			// example, a 50-character name becomes 45 characters, and the tail of the name, such
			// as ".pdf", stays visible.
			if (fileName.length() > 42) {
				fileName = fileName.substring(0, 38) + "..." + fileName.substring(fileName.length() - 4);
			}
		}

        List<WizardDisplayInfoDTO.LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();

		if (labelAddOns != null) {
			for (final LabelAddOn element : labelAddOns) {
				final WizardDisplayInfoDTO.LabelAddOnDTO formInfo = element.getFormInfo(i_dataModel, i_key);
				if (formInfo != null) {
					labelAddOnDTOs.add(formInfo);
				}
			}
		}
		// An empty add-on list is passed on as null rather than as an empty list.
		if (labelAddOnDTOs.isEmpty()) {
            labelAddOnDTOs = null;
        }

		// The item's position in its row picks the first section coldef it covers; coldefs index
		// through index+colspan-1 are read. If the row position plus colspan exceeds the coldef
		// count, get throws IndexOutOfBoundsException.
		final Row row = (Row) getParent();
		final int index = row.getIndex(this);
		int width = 0;
		boolean isWidthUndefined = false;
		int corrColspan = colspan;
		for (int i = 0; i < colspan; i++) {
			final ColDef coldef = (ColDef) ((Section) row.getParent()).getColdefs().get(index + i);
			final WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(i_dataModel, i_key);
			// A spanned coldef in state 12 is not counted in the colspan and adds no width. For
			// example, with colspan 3 and coldefs "100", a state-12 column and "50", corrColspan
			// becomes 2 and width becomes 150.
			if (cdiDTO.getState() == 12) {
				corrColspan--;
			} else {
				// Once any counted coldef has the undefined width "*", width is reset to 0 and
				// stays 0 for the remaining columns. For example, "100" then "*" gives width 0.
				if (cdiDTO.isWidthUndefined() || isWidthUndefined) {
					width = 0;
					isWidthUndefined = true;
				} else {
					width += Integer.parseInt(cdiDTO.getWidth());
				}
			}
		}
		// If every spanned coldef is in state 12, no DTO is produced and the caller receives null.
		if (corrColspan <= 0) {
			return null;
		}

		return new WizardDisplayInfoDTO.FileDetailsItemDTO(getUniqueItemIdentifier(), fileData,
			modelItem.getState(), fileName, dmk, titleKey, otherParams, corrColspan, width,
			styleClass, labelAddOnDTOs, reRender);

	}

	/** {@inheritDoc} */
	@Override
	public @Nullable
	Render getReRender() {
		return reRender;
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable
	String getStyleClass() {
		return styleClass;
	}

	/**
	 * @return the relative local model key of the file value
	 */
	public @NonNull
	LMK getValueLmk() {
		return valueLmk;
	}

	/**
	 * factory instance parsing element to a FileDetails
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element,
		 * ParserFactory)
		 */
		@Override
		public @NonNull
		ClassObjectPair parse(@NonNull final Element i_element, @NonNull final ParserFactory i_factory)
			throws ElementParserException {
			final List<Element> elements = i_element.getChildren();
			List<LabelAddOn> labelAddOns = new ArrayList<>();

			// Every child must parse to a LabelAddOn, otherwise parsing fails. With no children
			// the list stays empty, and getFormInfo treats an empty list the same as null.
			for (final Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					final ElementParser parser = i_factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, i_factory);
					final Object ref = cop.getObject();
					if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(),
						pnre);
				}
			}

			/*
			 * parse value attribute
			 */
			final String value = i_element.getAttributeValue("value");
			// A missing or empty value attribute is rejected, because the constructor requires a
			// non-null key.
			if ((value == null) || value.isEmpty()) {
				throw new ElementParserException("missing value argument for " + i_element);
			}

			final int colspan;
			if (i_element.getAttribute("colspan") != null) {
				// A non-numeric colspan makes Integer.parseInt throw NumberFormatException;
				// without the attribute the item spans one coldef.
				colspan = Integer.parseInt(i_element.getAttributeValue("colspan"));
			} else {
				colspan = 1;
			}

			// Without a reRender attribute an empty Render is used, so items built by this factory
			// never carry a null reRender.
			Render reRender = new Render();
			if (i_element.getAttribute("reRender") != null) {
				reRender = RenderBuilder.create(i_element.getAttributeValue("reRender")).build();
			}

			return new ClassObjectPair(
				FileDetails.class, new FileDetails(new LMK(i_element
				.getAttributeValue("value")),
				i_element.getAttributeValue("titleKey"),
                    i_element.getAttributeValue("otherParams"),
                    colspan,
				i_element.getAttributeValue("styleClass"),
				labelAddOns,
				reRender));
		}
	}
}
