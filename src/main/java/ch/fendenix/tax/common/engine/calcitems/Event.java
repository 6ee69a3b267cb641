/*
 * Drops one value from the evaluation stack, ignoring the data model and prefix. The nested
 * XMLFactory reads no attributes and returns a new stateless instance paired with its class.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This calcitem removes the top value from the stack without pushing a result.
 */
public class Event implements CalcItem {
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		// The popped value is discarded, so the stack shrinks by exactly one. No size check is
		// made here, so an empty stack is left to FastStack.pop.
		stack.pop();
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			Event result = new Event();
			return new ClassObjectPair(Event.class, result);
		}
	}
}
