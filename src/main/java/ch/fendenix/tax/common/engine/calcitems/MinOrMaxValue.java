/*
 * Calculation step that keeps the larger (MAX) or smaller (MIN) of several stack values and pushes
 * it back. The starting value is the configured right-hand operand when one is set, otherwise the
 * top of the stack; each further popped argument is compared against it through the inherited
 * compare, and the winner becomes the new value. Without greedy exactly one argument is popped;
 * with greedy the whole stack is consumed. The null-handling mode decides whether null arguments
 * are skipped (IGNORE), handed to the comparison, or whether a final null becomes 0
 * (NULL_AS_ZERO).
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.CompareUtil;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MinOrMaxValue extends AbstractCompare {

	/**
	 * When true, evaluate keeps popping until the stack is empty, reducing every value on it to
	 * one; when false it compares against a single popped argument.
	 */
	private final boolean greedy;

	public enum Mode {
	MAX, MIN
	}

	public enum NullHandling {
	DEFAULT, NULL_AS_ZERO, IGNORE
	}

	private final NullHandling nullHandling;
	private final Mode mode;
	private final Object rhs;

	public MinOrMaxValue(final Mode mode, final Object rhs, final NullHandling nullHandling, final boolean greedy) {
		// The parent receives true only for NULL_AS_ZERO; DEFAULT and IGNORE both pass false.
		super(nullHandling == NullHandling.NULL_AS_ZERO);
		if (mode == null) {
			throw new NullPointerException("Comparison mode cannot be null.");
		}
		if (nullHandling == null) {
			throw new NullPointerException("Null-handling strategy cannot be null.");
		}
		this.nullHandling = nullHandling;
		this.mode = mode;
		this.rhs = rhs;
		this.greedy = greedy;
	}

	/**
	 * Maps MAX to GREATER and MIN to SMALLER and returns lhs only when the comparison is true,
	 * otherwise rhs, so on a tie the current value (rhs) is kept; a null comparison outcome yields
	 * null.
	 */
	private Object compare(final Mode mode, final Object lhs, final Object rhs) {
		final CompareUtil.Operator op = mode == Mode.MAX? CompareUtil.Operator.GREATER: CompareUtil.Operator.SMALLER;
		final Boolean cmpOutcome = compare(op, lhs, rhs);
		if (cmpOutcome == null) {
			return null;
		}
		return cmpOutcome.booleanValue() ? lhs: rhs;
	}

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap, FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {

		// A configured rhs replaces the first stack operand, so with rhs set one value fewer is
		// taken from the stack.
		Object value = rhs != null? rhs: stack.pop();
		Object argument;
		// Example with MAX, no rhs, greedy, stack 3, 7, 5 (5 on top): value starts at 5, 7 is
		// greater so value becomes 7, 3 is not so 7 stays and is pushed.
		do {
			argument = stack.pop();
			// if value is null and nullHandling is IGNORE, set value to argument
			if (value == null && nullHandling == NullHandling.IGNORE) {
				value = argument;
			}
			else if (argument != null || nullHandling != NullHandling.IGNORE) {
				value = compare(mode, argument, value);
			}
		} while (greedy && !stack.isEmpty());
		// nullHandling NULL_AS_ZERO
		if (nullHandling == NullHandling.NULL_AS_ZERO && value == null) {
			// A null left after the loop, from a null start or a null comparison outcome, is
			// replaced by Long 0.
			value = Long.valueOf(0);
		}
		stack.push(value);
	}

	/**
	 * Captures the operator settings once; parse ignores the element and returns a new
	 * MinOrMaxValue built from them on each call.
	 */
	public static class XMLFactory implements ElementParser {

		private final Mode mode;
		private final NullHandling nullHandling;

		/**
		 * the literal right-hand-side operand. It will be used instead of the argument supplied on the internal stack
		 * of the expression.
		 */
		private final Object rhs;

		private final boolean greedy;

		/**
		 * Rejects a null mode or strategy when the factory is built, before any element is parsed.
		 */
		public XMLFactory(@NonNull final Mode mode, @Nullable final Object rhs, @NonNull final NullHandling nullHandling, final boolean greedy) {
			if (mode == null) {
				throw new NullPointerException("Comparison mode cannot be null.");
			}
			if (nullHandling == null) {
				throw new NullPointerException("Null-handling strategy cannot be null.");
			}
			this.mode = mode;
			this.rhs = rhs;
			this.nullHandling = nullHandling;
			this.greedy = greedy;
		}

		/**
		 * @see ElementParser#parse(Element,
		 *      ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory parserFactory) throws ElementParserException {
			return new ClassObjectPair(MinOrMaxValue.class, new MinOrMaxValue(mode, rhs, nullHandling, greedy));
		}
	}
}
