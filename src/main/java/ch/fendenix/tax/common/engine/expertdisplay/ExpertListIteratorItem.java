/*
 * Repeats nested list rows once for each entry of a table. additionalInitialization requires at
 * least one nested row and resolves tableName to a TableItem. getRowDTOs reads the table's data
 * model value as a set of row indices and sorts them with the table row sorter. For each index
 * whose entry exists, it builds a RequestContext that changes only the form access key. The nested
 * rows, which may themselves be iterators, are asked for their DTOs under that context, so nesting
 * works recursively.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * List row content that repeats its nested rows once for each entry of a table model item, in the
 * order of the table indices. The nested rows are built under the entry's form access key, so
 * their item names resolve against that entry.
 */
public class ExpertListIteratorItem extends ExpertListRowContent {

	private final String tableName;

	/**
	 * Set during initialization from tableName.
	 */
	private LogicModelItem table;

	private final List<ExpertListRowContent> rows;

	public ExpertListIteratorItem(String tableName, List<ExpertListRowContent> rows) {
		// Languages are null, print mode is OUTPUT_ALL_PAGES and inputItem is true; the XML
		// supplies only the table name and the rows.
		super(null, ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES, true);
		this.tableName = tableName;
		this.rows = rows;
	}

	@Override
	public List<ExpertListRowContent> getChildren() {
		return rows;
	}

	@Override
	protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems)
		throws InvalidModelException {
		super.additionalInitialization(logicModelItems, navigationItems);
		// Checked here and not in the factory, which accepts an element without children and then
		// passes an empty list.
		if (rows == null || rows.isEmpty()) {
			throw new InvalidModelException("missing nested rows in " + getClass().getName());
		}
		table = logicModelItems.get(tableName);
		// The instanceof test also rejects a null lookup, so a missing name and a non-table item
		// both fail model loading.
		if (!(table instanceof LogicModelItem.TableItem)) {
			throw new InvalidModelException("invalid table reference (" + tableName + ") in " + getClass().getName());
		}
	}

	/**
	 * Null, not an empty list, when the table has no entries or no entry shows a row. Indices
	 * whose entry model item is missing are skipped, as in a table.
	 */
	@Override
	public List<ExpertDisplayInfoDTO.ListDTO.RowDTO> getRowDTOs(ExpertDisplayModel.RequestContext requestContext) {
		// The table's entry is looked up under the enclosing request's form access key.
		String dmk = ExpertDisplayUtil.getModelItemKey(table, requestContext.getFormAccessKey());
		ModelItemDTO tableMiDTO = requestContext.getDataModel().get(dmk);
		// A missing entry, or any value that is not a Set, means no rows from this iterator.
		if (tableMiDTO == null || !(tableMiDTO.getValue() instanceof Set)) {
			return null;
		}
		// The set is copied into a list so it can be sorted with ExpertTableItem.tableRowSorter,
		// which fixes the order of the rows.
		List<Object> rowIndices = new ArrayList<>((Set<?>) tableMiDTO.getValue());
		Collections.sort(rowIndices, ExpertTableItem.tableRowSorter);

		List<ExpertDisplayInfoDTO.ListDTO.RowDTO> result = new ArrayList<>();
		for (Object rowIndex : rowIndices) {
			// The entry key is the table key, a dot and the index; for index 3 it is the table key
			// followed by ".3". An index without such an entry adds no rows.
			if (requestContext.getDataModel().get(dmk + "." + rowIndex) == null) {
				continue;
			}
			// Only the form access key is replaced, with the one for this row index; the data
			// model, all default fonts, the title pattern and the logic model items are passed
			// through.
			ExpertDisplayModel.RequestContext rowReqCtx = new ExpertDisplayModel.RequestContext(requestContext.getDataModel(),
				ExpertTableItem.buildRowFormAccessKey(requestContext, rowIndex.toString()),
				requestContext.getDefaultFont(), requestContext.getDefaultTableFont(),
				requestContext.getDefaultTableHeaderFont(), requestContext.getDefaultTableTitleFont(),
				requestContext.getDefaultTableTitlePattern(), requestContext.getLogicModelItems());
			for (ExpertListRowContent row : rows) {
				// Each nested row sees the entry's context, so an inner iterator reads its table
				// under this entry's access key.
				List<? extends ExpertDisplayInfoDTO.ListDTO.RowDTO> rowDTOs = row.getRowDTOs(rowReqCtx);
				if (rowDTOs != null) {
					result.addAll(rowDTOs);
				}
			}
		}
		return result.isEmpty() ? null : result;
	}

	public static class XMLFactory implements ElementParser {

		/**
		 * Children are list rows, including further iterators for nested tables.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory parserFactory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			// Always created, even when there are no children, so the check for an empty list
			// happens later in additionalInitialization.
			List<ExpertListRowContent> rows = new ArrayList<>();
			for (Element subElement : elements) {
				try {
					ElementParser parser = parserFactory.getParser(subElement.getName());
					Object ref = parser.parse(subElement, parserFactory).getObject();
					// Only row contents are accepted; unlike the list item, a font child is
					// rejected here.
					if (ref instanceof ExpertListRowContent) {
						rows.add((ExpertListRowContent) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// Paired with its own class, unlike the form items, which are paired with
			// ExpertFormDisplayModelItem.
			return new ClassObjectPair(ExpertListIteratorItem.class, new ExpertListIteratorItem(element.getAttributeValue("table"), rows));
		}
	}

}
