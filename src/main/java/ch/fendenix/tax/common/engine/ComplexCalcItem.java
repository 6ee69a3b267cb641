package ch.fendenix.tax.common.engine;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface for complex CalcItems (at least these need a method for initializing references).<br>
 * A ComplexCalcItem is a non-logic part of a logicmodel, f.e. amounts from a tabular column or values entered by a
 * user.
 *
 */
public interface ComplexCalcItem extends CalcItem {

	/**
	 * Initialize references a CalcItem "needs" to work.
	 *
	 * @param logicModel this can/will be used during evaluation
	 * @param logicModelItem the LogicModelItem this CalcItem is part of.
	 * @throws InvalidModelException when initialization fails
	 */
	void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException;

}
