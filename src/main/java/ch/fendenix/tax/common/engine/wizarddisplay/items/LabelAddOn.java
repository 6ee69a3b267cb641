/*
 * Shows the value of one referenced logic model item next to a Label or Link, formatted by a
 * converter. The single-argument constructor serves the label-add-on attribute shortcut. The
 * XMLFactory parses an optional converter child and attributes.
 * additionalInitializeWizardDisplayModel must resolve the reference before getFormInfo can look up
 * select options. getFormInfo then reads the data model entry under the merged key and wraps its
 * value, converter, options, length and fill pattern in a LabelAddOnDTO.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.TextConverter;
import ch.fendenix.tax.common.transfer.dto.convert.TranslatedLabelConverter;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Simple value output-element, used as label-add-on.
 */
public class LabelAddOn
        extends WizardDisplayModelItem {

    private final String logicModelItemName;
    /**
     * Null until additionalInitializeWizardDisplayModel succeeds; getFormInfo only uses it for the
     * SelectItem check.
     */
    private LogicModelItem refModelItem;
    /**
     * Never null after construction, because both constructors assign a converter.
     */
    private AbstractConverter<?> rendererAndInputValidator;
    /**
     * length and fillpattern are passed unchanged to the DTO and may be null.
     */
    private Integer length;
	private String fillpattern;

	public LabelAddOn(String logicModelItemName) {
        this.logicModelItemName = logicModelItemName;
		// The shortcut constructor always uses a default TranslatedLabelConverter and leaves
		// length and fill pattern null.
		rendererAndInputValidator = new TranslatedLabelConverter();
	}

	/**
	 * @param logicModelItemName name of the referenced logic model item
	 * @param rendererAndInputValidator converter to use; a TranslatedLabelConverter is used if null or a TextConverter
	 * @param length
	 * @param fillpattern
	 * @param toBeTranslated
	 */
    public LabelAddOn(
    	String logicModelItemName,
		AbstractConverter<?> rendererAndInputValidator,
		Integer length, String fillpattern, boolean toBeTranslated) {
        this.logicModelItemName = logicModelItemName;
		// A TextConverter is swapped for a TranslatedLabelConverter built with toBeTranslated. Any
		// other converter is kept, and toBeTranslated then has no effect.
		if(rendererAndInputValidator == null || rendererAndInputValidator instanceof TextConverter) {
			//Create a TranslatedLabelConverter if no (suitable) Converter is given
			this.rendererAndInputValidator = new TranslatedLabelConverter(toBeTranslated);
		}
		else {
			this.rendererAndInputValidator = rendererAndInputValidator;
		}
        this.length = length;
        this.fillpattern = fillpattern;
    }

    @Override
    public List<WizardDisplayModelItem> getChildren() {
        // Returns null, not an empty list, so callers walking children must handle null.
        return null;
    }

    @Override
    public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems)
			throws InvalidModelException {
        // check valueReference
        if (this.logicModelItemName != null && logicModelItems.get(this.logicModelItemName) != null) {
            this.refModelItem = logicModelItems.get(this.logicModelItemName);
        } else {
			throw new InvalidModelException("invalid value-reference in item: " + this.logicModelItemName);
		}
    }

	@Override
    public WizardDisplayInfoDTO.LabelAddOnDTO getFormInfo(ProtectedMap dataModel, String key) {
		// Uses the same key merge as Label's state keys, so the add-on reads the entry belonging
		// to the caller's key.
		ModelItemDTO dto = dataModel.get(EngineUtil.mergeModelKey(this.logicModelItemName, key));
		OptionItemsDTO optionItems = null;
		// Options are fetched only when an entry exists and the reference resolved to a
		// SelectItem.
		if (dto != null && this.refModelItem instanceof LogicModelItem.SelectItem) {
			optionItems = ((LogicModelItem.SelectItem) this.refModelItem).getOptionItems(dataModel,
				EngineUtil.mergeModelKey(logicModelItemName, key));
		}

        if (dto != null) {
			// A null value is sent as an empty string, so the DTO value is never null.
			if (dto.getValue() == null) {
				return new WizardDisplayInfoDTO.LabelAddOnDTO(
					"", rendererAndInputValidator, optionItems, length, fillpattern);
			}
			return new WizardDisplayInfoDTO.LabelAddOnDTO(
						dto.getValue(),
						this.rendererAndInputValidator,
						optionItems,
						length, fillpattern);

		}
        // No entry yields null, which Label and Link drop from their add-on lists.
        return null;
    }

    /***************************************************************************
     * XMLFactory
     */
    public static class XMLFactory implements ElementParser {

        /**
         * Builds a LabelAddOn from an element with at most one child, which must parse into an
         * AbstractConverter.
         */
        @Override
        public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
                throws ElementParserException {

            //collect children
            List<Element> elements = element.getChildren();
            AbstractConverter<?> rendererAndValidator = null;
            if (elements.size() > 1) {
                throw new ElementParserException("invalid child element in: " + element);
            }
            if (elements.size() == 1) {
				Element subElement = elements.get(0);
				try {
					String elementName = subElement.getName();
					ElementParser parser = factory.getParser(elementName);

					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof AbstractConverter<?>) {
						rendererAndValidator = (AbstractConverter<?>) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
            }
			//evaluate which converter needs to be used
			WizardDisplayUtil.TypeAndConverter typeAndConverter =
				WizardDisplayUtil.parseInputType(element, rendererAndValidator);

            Integer length = null;
            if (element.getAttributeValue("length") != null) {
                // A non-numeric length throws NumberFormatException.
                length = Integer.valueOf(element.getAttributeValue("length"));
            }

            String fillpattern = null;
            if (element.getAttributeValue("fillpattern") != null) {
                fillpattern = element.getAttributeValue("fillpattern");
            }

            // Boolean.valueOf is true only for "true" in any letter case; a missing attribute
            // gives false.
            boolean toBeTranslated = Boolean.valueOf(element.getAttributeValue("toBeTranslated"));

            // A missing ref attribute gives a null name, which parses but fails later in
            // additionalInitializeWizardDisplayModel.
            return new ClassObjectPair(LabelAddOn.class,
                    new LabelAddOn(element.getAttributeValue("ref"),
					typeAndConverter.converter, length, fillpattern, toBeTranslated));
        }
    }
}
