package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.engine.util.StackUtil;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * CalcFunction, determines if a String begins with another String. Ignores the case. null-values are not equal to
 * anything, not even other null-values.
 */
public class CFStartWith implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		// The prefix is popped first, so it must be pushed after the string it is tested against.
		String prefix = StackUtil.getString(stack);
		String str = StackUtil.getString(stack);
		// Either side null pushes null, not false; both sides are lowercased with the default
		// locale.
		stack.push(str != null && prefix != null ? Boolean.valueOf(str.toLowerCase().startsWith(prefix.toLowerCase())) : null);
	}
}
