/*
 * RelRef resolves a name relative to the current data-model key, reads that item from the model
 * and pushes the item's value. If no such item exists it pushes null. Its XMLFactory requires a
 * name attribute.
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

/**
 * A relative reference to another model item.
 */
public class RelRef extends Reference implements CalcItem {

	/**
	 * It passes true as the second Reference argument, whereas SelectRef and StateAsLong in this
	 * package pass false.
	 */
	public RelRef(String name) {
		super(name, true);
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull String dataModelKey) {
		// The model key is built by merging the stored name with the caller's dataModelKey, so the
		// same RelRef can read different items depending on the context it is evaluated in.
		ModelItemDTO value = dataModel.get(EngineUtil.mergeModelKey(getName(), dataModelKey));
		if (value != null) {
			stack.push(value.getValue());
		} else {
			// A missing item pushes null rather than throwing, so later items such as Plus treat
			// it as the null case.
			stack.push(null);
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			String name = element.getAttributeValue("name");
			if (name == null) {
				throw new ElementParserException("Attribute 'name' is mandatory for rel-ref item.");
			}
			// The pair is registered under Reference.class, not RelRef.class, just like SelectRef.
			return new ClassObjectPair(Reference.class, new RelRef(name));
		}
	}
}
