/*
 * Removes table rows whose condition evaluates to true. The incoming DTO's value is a Set of row
 * indices, and for each index the condition items are evaluated with the table key plus "." plus
 * the index. References therefore resolve inside that row. Matching rows are deleted through the
 * logic model item stored by initializeReferences and their index is dropped from a copy of the
 * set. The returned DTO is a clone holding the reduced set, and a delete warning is queued for
 * each deleted row when the DTO is touched and a message key is set.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DeleteTableEntry implements Validator {

	private final CalcItem[] calcItems;

	private final String messageKey;

	private LogicModelItem lmi;


	public DeleteTableEntry(CalcItem[] calcItems, String messageKey) {
		this.calcItems = calcItems.clone();
		this.messageKey = messageKey;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		for (CalcItem ci : this.calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
		this.lmi = logicModelItem;
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;
		// If active validations are not allowed, or the value is not a Set, the input is returned
		// unchanged.
		if (dataModel.allowActiveValidations() && modelItemDTO.getValue() instanceof Set<?>) {
			// A copy is used, so removing indices during iteration never changes the incoming
			// DTO's set.
			Set<Object> workSet = new HashSet<>((Set<?>) modelItemDTO.getValue());
			for (Iterator<Object> iterator = workSet.iterator(); iterator.hasNext();) {
				// For example, table key "T" and index 3 give the row key "T.3".
				String tableEntryDMK = dataModelKey + "." + iterator.next().toString(); //$NON-NLS-1$
				Object value = null;
				// With no condition items the value stays null, so no row is deleted.
				if (this.calcItems != null && calcItems.length > 0) {
					FastStack stack = new FastStack();
					for (CalcItem calcItem : this.calcItems) {
						try {
							calcItem.evaluate(dataModel, stack, tableEntryDMK);
						} catch (RuntimeException rte) {
							throw new IllegalArgumentException("Error evaluating CalcItem: " //$NON-NLS-1$
								+ dataModelKey, rte);
						}
					}
					value = (!stack.isEmpty() ? stack.pop() : null);
				}

				// Only Boolean true deletes; false, null or another type keeps the row.
				if (value instanceof Boolean && ((Boolean) value).booleanValue()) {
					lmi.deleteValue(dataModel, tableEntryDMK);
					iterator.remove();
					// The warning is added once for each deleted row, so deleting three rows
					// queues it three times.
					if (modelItemDTO.isTouched() && messageKey != null && !messageKey.isEmpty()) {
						MessageItemDTO mi = new MessageItemDTO(messageKey, null, 2);
						dataModel.addDeleteWarning(mi);
					}
				}
			}
			// A clone is returned even when nothing was removed.
			result = modelItemDTO.clone(workSet);
		}
		return result;
	}
}
