/*
 * Creates one default entry in a referenced table when a condition holds and the table has no
 * entries. The condition items are evaluated in order on a stack, and the top value is used as a
 * Boolean. The table's DTO value is a Set of entry indices, absent or empty when there are no
 * rows. initializeReferences must run first, because validate resolves the table through
 * tableRef.getReference(). The incoming DTO is always returned unchanged; the only effect is the
 * entry created through the table's first child.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDefaultTableEntry implements Validator {

	private static final Logger LOG = LoggerFactory.getLogger(CreateDefaultTableEntry.class);

	private final CalcItem[] calcItems;

	private final Reference tableRef;

	public CreateDefaultTableEntry(CalcItem[] calcItems, Reference table) {
		this.calcItems = calcItems.clone();
		this.tableRef = table;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
		// Unlike the condition references, the table reference is initialised rather than
		// registered as a listener.
		tableRef.initializeReference(logicModel, logicModelItem, true);
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		FastStack stack = new FastStack();
		for (CalcItem ci : calcItems) {
			try {
				ci.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " //$NON-NLS-1$
					+ dataModelKey, rte);
			}
		}
		// An empty stack gives null, which counts as false; a non-Boolean result throws
		// ClassCastException.
		Object value = (!stack.isEmpty() ? stack.pop() : null);
		if ((value != null) && ((Boolean) value)) {
			boolean tableIsEmpty = false;
			String tableDmk = EngineUtil.mergeModelKey(tableRef.getName(), dataModelKey);
			ModelItemDTO miDto = dataModel.get(tableDmk);
			if (miDto == null) {
				tableIsEmpty = true;
			} else {
				// The table's value is cast to a Set of its entry indices; an empty set means no
				// rows.
				Set<?> indizes = (Set<?>) miDto.getValue();
				if (indizes.isEmpty()) {
					tableIsEmpty = true;
				}
			}
			if (tableIsEmpty) {
				LogicModelItem.TableItem table = (LogicModelItem.TableItem) tableRef.getReference();
				// The new entry's index comes from the table's next free index in this data model.
				int index = EngineUtil.getNextTableItemIndex(dataModel, table, tableDmk);
				List<LogicModelItem> childern = table.getChildren();
				if (childern.isEmpty()) {
					LOG.debug("no default table entry created because the does not contain any childern"); //$NON-NLS-1$
				} else {
					LogicModelItem firstChild = childern.get(0);
					// The entry key is the table key plus "." plus the index, merged with the
					// first child's name, so index 0 places the child under "<tableDmk>.0".
					String itemDmk = EngineUtil.mergeModelKey(firstChild.getName(), tableDmk + "." + index); //$NON-NLS-1$
					if (LOG.isDebugEnabled()) {
						LOG.debug("creating default table entry with dmk=" + itemDmk); //$NON-NLS-1$
					}
					ModelItemDTO dummy = new ModelItemDTO();
					// The entry comes into existence by setting "true" on the first child, with a
					// fresh DTO as the starting value.
					firstChild.setValue(dataModel, itemDmk, dummy, "true"); //$NON-NLS-1$
					LOG.debug("default table entry created"); //$NON-NLS-1$

				}
			} else {
				LOG.debug("no default table entry created because the table is not empty"); //$NON-NLS-1$
			}
		} else {
			LOG.debug("no default table entry created because the condition is false"); //$NON-NLS-1$
		}
		return modelItemDTO;
	}
}
