/*
 * Pushes the current value of another model item, found by a name resolved against the key of the
 * item being evaluated. Its XML factory requires a name attribute and registers the result under
 * Reference.class.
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
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AbsRef extends Reference implements CalcItem {

	public AbsRef(String name) {
		super(name, false);
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack,
		@NonNull String dataModelKey) {

		// EngineUtil.mergeModelKey combines the configured name with dataModelKey, so the same
		// item can read a different model entry for each evaluated key.
		String mergedKeyName = EngineUtil.mergeModelKey(getName(), dataModelKey);

		ModelItemDTO modelItem = dataModel.get(mergedKeyName);
		if (modelItem != null) {
			stack.push(modelItem.getValue());
		} else {
			// A missing model item pushes null, so the stack always grows by exactly one.
			stack.push(null);
		}
	}

	/**
	 * Is used by the XmlLoader to create this object from the XML source.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			// The constructor argument is mandatory
			String name = element.getAttributeValue("name");
			// Without a name there is nothing to look up, so loading fails instead of evaluation.
			if (name == null) {
				throw new ElementParserException("Attribute 'name' is mandatory for abs-ref item.");
			}

			// The pair is keyed by Reference.class, not AbsRef.class, so the loader treats it as a
			// reference.
			return new ClassObjectPair(Reference.class, new AbsRef(name));
		}
	}
}
