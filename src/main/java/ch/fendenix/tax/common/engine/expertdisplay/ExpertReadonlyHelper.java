/*
 * Decides whether an item's form control is shown readonly. init looks for a Transparent validator
 * with exactly one Reference calc item and remembers the referenced item. A Bool or select item is
 * kept as a plain preselection, and a Calc is kept together with the validator's boolean
 * expression; a later matching validator overwrites an earlier one. evaluateReadonlyMode then
 * tests, in order and skipping the rest once one yields true, the given flag, the item's own state
 * 11, any readonly-if-transparent ancestor in state 11, and the two remembered items. Without
 * init, the last two checks are skipped.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.modelitems.Bool;
import ch.fendenix.tax.common.engine.modelitems.Calc;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.validators.Transparent;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.List;
import java.util.Map;

public class ExpertReadonlyHelper {
	// Bool or select item whose deactivated state makes the item readonly
	private LogicModelItem preSelectionItem;

	// Calc item whose boolean value, when equal to the expression, makes the item readonly
	private LogicModelItem calcPreSelectionItem;
	private boolean calcPreSelectionItemExpr;


	public void init(Map<String, LogicModelItem> logicModelItems, LogicModelItem logicModelItem) {

		if (logicModelItem == null) {
			return;
		}

		List<Validator> validators = logicModelItem.getValidators();
		// Items that are already readonly skip the search, so both preselection fields stay null
		// for them.
		if (!logicModelItem.isReadonly() && !validators.isEmpty()) {
			for (Validator v : validators) {
				if (v instanceof Transparent) {
					Transparent t = (Transparent) v;
					if (t.getCalcItems().size() == 1) {
						CalcItem ci = (CalcItem) t.getCalcItems().iterator().next();
						if (ci instanceof Reference) {
							LogicModelItem preSel = logicModelItems.get(((Reference) ci).getName());
							if (preSel instanceof Bool || preSel instanceof LogicModelItem.SelectItem) {
								preSelectionItem = preSel;
							}
							else if (preSel instanceof Calc) {
								calcPreSelectionItem = preSel;
								calcPreSelectionItemExpr = t.getBooleanExpression();
							}
						}
					}
				}
			}
		}
	}


	public boolean evaluateReadonlyMode(
			final boolean predefinedReadonlyFlag,
			final boolean readonlyIfTransparent,
			final LogicModelItem logicModelItem,
			final ModelItemDTO miDTO,
			final String dmk,
			final ExpertDisplayModel.ProtectedMap dataModel) {

		// evaluate readonly mode
		boolean result = predefinedReadonlyFlag;

		// readonly by deactivated control
		if (readonlyIfTransparent && miDTO != null && miDTO.getState() == 11) {
			result = true;
		}

		// readonly by readonly parents
		if (!result && logicModelItem != null) {
			LogicModelItem lmi = logicModelItem.getParent();
			while (lmi != null) {
				if (lmi.isReadonlyIfTransparent()) {
					// The ancestor's state is looked up at the same row position by merging its
					// name with dmk.
					String s = EngineUtil.mergeModelKey(lmi.getName(), dmk);
					ModelItemDTO mi = dataModel.get(s);
					if (mi != null && mi.getState() == 11) {
						result = true;
					}
				}
				lmi = lmi.getParent();
			}
		}

		// readonly by preselection (implied)
		if (!result && preSelectionItem != null) {
			String k = EngineUtil.mergeModelKey(preSelectionItem.getName(), dmk);
			ModelItemDTO mi = dataModel.get(k);
			if (mi != null && mi.getState() == 11) {
				result = true;
			}
		}

		if (!result && calcPreSelectionItem != null) {
			String k = EngineUtil.mergeModelKey(calcPreSelectionItem.getName(), dmk);
			ModelItemDTO mi = dataModel.get(k);
			if (mi != null && (mi.getValue() instanceof Boolean)) {
				// Readonly exactly when the calc value matches the stored expression; a missing or
				// non-Boolean value leaves the result false.
				result = calcPreSelectionItemExpr == (Boolean) mi.getValue();
			}
		}

		return result;
	}

}
