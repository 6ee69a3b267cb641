/*
 * SelectRef turns the stored key of a Select item into its display text. It reads the item's value
 * from the data model, optionally reads a locale code from a second item, and looks the value up
 * among the options that the Select provides for the current model and key. The option text is
 * pushed, or null when no value or option exists. getReference() must already resolve to a Select
 * when evaluate runs.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;

import java.util.Locale;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SelectRef extends Reference implements CalcItem {

	/**
	 * This optional reference names an item whose value is a locale code. Null means the lookup
	 * uses the no-locale get overload.
	 */
	private final Reference localeRef;

	public SelectRef(String name, Reference localeRef) {
		super(name, false);
		this.localeRef = localeRef;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull String dataModelKey) {
		// The referenced target is checked on every evaluation. A reference to anything other than
		// a Select throws even if the data value is null.
		if (!(getReference() instanceof Select)) {
			throw new IllegalArgumentException("Reference has to be pointing to a Select");
		}
		Select select = (Select) getReference();

		ModelItemDTO itemDTO = dataModel.get(EngineUtil.mergeModelKey(getName(), dataModelKey));
		// A missing item and a present item with a null value are treated the same way: both push
		// null.
		if (itemDTO != null && itemDTO.getValue() != null) {
			Object value = itemDTO.getValue();
			String locale = null;
			if (localeRef != null) {
				ModelItemDTO localeDTO = dataModel.get(EngineUtil.mergeModelKey(localeRef.getName(), dataModelKey));
				if (localeDTO != null) {
					// Objects.toString with a null default keeps a null locale value as null, so
					// the no-locale branch is taken.
					locale = Objects.toString(localeDTO.getValue(), null);
				}
			}
			OptionItemDTO optionDTO;
			if (locale != null) {
				// The locale item's value is used as the language, and the country is always CH.
				optionDTO = select.getOptionItems(dataModel, dataModelKey).get(value.toString(), new Locale(locale, "CH"));
			} else {
				// The option key is value.toString(), so a Long value 3 looks up the key "3".
				optionDTO = select.getOptionItems(dataModel, dataModelKey).get(value.toString());
			}

			// An unknown option key pushes null rather than throwing.
			stack.push(optionDTO == null ? null : optionDTO.getText());
		} else {
			stack.push(null);
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			String name = element.getAttributeValue("name");
			if (name == null) {
				throw new ElementParserException("Attribute 'name' is mandatory for select-ref item.");
			}
			Reference localeRef = null;
			if (element.getAttributeValue("localeRef") != null) {
				// The locale reference is a plain Reference that is used only through getName(),
				// never evaluated as a calc item.
				localeRef = new Reference(element.getAttributeValue("localeRef"), false);
			}
			return new ClassObjectPair(Reference.class, new SelectRef(name, localeRef));
		}
	}
}
