package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface for all CalcItems.<br>
 * A CalcItem is a non-logic part of a logicmodel, f.e. amounts from a tabular column or values entered by a user.
 *
 */
public interface CalcItem {

	/**
	 * Evaluation entry point for all CalcItems.<br>
	 * How the "calculation stack" is used if up to the CalcItem and can be different from CalcItem to CalcItem.
	 *
	 * @param dataModel which will be used during evaluation
	 * @param stack to use to calculate the value(s)
	 * @param dataModelKey key to the place in the dataModel, where this CalcItem "lives"
	 */
	void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull String dataModelKey);

}
