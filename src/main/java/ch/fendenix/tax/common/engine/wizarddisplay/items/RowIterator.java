/*
 * Repeats nested rows once per entry of a logic-model table and returns the rendered rows sorted.
 * XMLFactory.parse collects the nested Row and RowIterator children along with the table, sort and
 * empty attributes. additionalInitializeWizardDisplayModel must run before getFormInfo, because it
 * validates the children and the sort column, creates the comparator and resolves the table that
 * getFormInfo dereferences. getFormInfo reads the table's entry keys from the data model and
 * renders every child under each entry key. Without a Set of entries it can add a single label row
 * instead, and it sorts the result with RowDTOComparator.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItem.TableItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WTableEntryAccessor;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem.ProtectedMap;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RowIterator extends RowItemBase implements WTableEntryAccessor {
	
	private final String tableName;
	private LogicModelItem table;	// injected during post-construction initialization
	private final List<RowItemBase> children;
	private Integer sortCol;
	private final String emptyLabelKey;
	private Comparator<RowItemDTO> rowComparator;
	
	/**
	 * The sort attribute is parsed with Integer.valueOf, so a non-numeric value throws
	 * NumberFormatException here. A null sort leaves sortCol null, which selects table-index
	 * order.
	 */
	public RowIterator(List<RowItemBase> rows, String tableName, String sort, String emptyLabelKey) {
		this.children = rows;
		this.tableName = tableName;
		if (sort != null)
			this.sortCol = Integer.valueOf(sort);
		this.emptyLabelKey = emptyLabelKey;
	}
	
	@Override
	public List<RowItemBase> getChildren() {
		if (children == null || children.isEmpty())
			return null;
		return this.children;
	}
	
	@Override
	public String getName() {
		return tableName;
	}
	
	/**
	 * Stops at the first failed check, in this order: at least one child, only Row or RowIterator
	 * children, a sort column below the first child's column count (checked only when that child
	 * is a Row), then a table name that maps to a TableItem.
	 */
	@Override
	public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {
		if (children == null || children.isEmpty())
			throw new InvalidModelException("missing nested Row instances in RowIterator instance");
		for (RowItemBase child : children)
			if (!(child instanceof Row) && !(child instanceof RowIterator))
				throw new InvalidModelException(
						"invalid nested element in RowIterator instance (not instance of Row or RowIterator)");
		if (this.sortCol != null && children.get(0) instanceof Row)
			if (this.sortCol >= ((Row) children.get(0)).getCols().size())
				throw new InvalidModelException("invalid sort column index (out of range)");
		// Created even without a sort column, so rows are still ordered by table index in that
		// case.
		this.rowComparator = new RowDTOComparator(this.sortCol);
		if (tableName == null || tableName.isEmpty())
			throw new InvalidModelException("missing table reference in RowIterator instance");
		final Object o = logicModelItems.get(tableName);
		if (!(o instanceof TableItem))
			throw new InvalidModelException("invalid table reference(" + tableName + ") in RowIterator instance");
		this.table = (LogicModelItem) o;
		// Children receive this iterator's parent, so a nested Row that casts getParent() to
		// Section sees the enclosing parent. Only nested iterators are initialized recursively
		// here.
		if (this.getChildren() != null)
			for (WizardDisplayModelItem mi : this.getChildren()) {
				mi.setParent(this.getParent());
				if (mi instanceof RowIterator) {
					RowIterator it = (RowIterator) mi;
					it.additionalInitializeWizardDisplayModel(logicModelItems);
				}
			}
	}
	
	/**
	 * Returns null when the table has no entry or no value in dataModel. With a Set value, each
	 * entry s gives the row key tableKey + "." + s, and every child renders under that key. For
	 * example, entries {"0","1"} with two Row children give four rows. Null results from children
	 * are skipped.
	 */
	@Override
	public List<RowItemDTO> getFormInfo(ProtectedMap dataModel, String key) {
		List<RowItemDTO> result = new ArrayList<>();
		final String tableKey = EngineUtil.mergeModelKey(this.table.getName(), key);
		final ModelItemDTO miDTO = dataModel.get(tableKey);
		int state = 1;
		if (miDTO == null || miDTO.getValue() == null)
			return null;
		if (miDTO.getValue() instanceof Set) {
			@SuppressWarnings("unchecked")
			Set<String> keySet = (Set<String>) miDTO.getValue();
			for (String string : keySet) {
				final String rowKey = tableKey + "." + string;
				for (RowItemBase child : children) {
					if (child instanceof Row) {
						Row row = (Row) child;
						RowItemDTO formInfo = row.getFormInfo(dataModel, rowKey);
						if (formInfo != null) {
							result.add(formInfo);
							if (ModelItemDTO.isPropagatableState(formInfo.getState()))
								if (miDTO.hasMoreImportantState(state))
									state = formInfo.getState();
						}
					}
				else if (child instanceof RowIterator) {
						RowIterator rowIterator = (RowIterator) child;
						final List<RowItemDTO> rows = rowIterator.getFormInfo(dataModel, rowKey);
						if (rows != null)
							result.addAll(rows);
					}
				}
			}
		}
		else if (this.emptyLabelKey != null) {
			if (getParent() instanceof Section) {
				final Section p = (Section) getParent();
				final int colspan = p.getColdefs().size();
				final List<AbstractItemDTO> colDTOs = new ArrayList<>();
				colDTOs.add(new LabelItemDTO(getUniqueItemIdentifier(), state, emptyLabelKey, colspan, 0, "left", null, null, null, true,
						null, null, null));
				result.add(new RowItemDTO(getUniqueItemIdentifier(), state, null, colDTOs, null, false, null, null));
			}
		}
		// Collections.sort is stable, so rows the comparator ranks as equal keep their rendering
		// order.
		if (this.rowComparator != null)
			Collections.sort(result, this.rowComparator);
		return result;
	}
	
	/** Sorts rows by a specific column, or by their table index if no column is set. */
	static class RowDTOComparator implements Comparator<RowItemDTO>, Serializable {
		
		private static final long serialVersionUID = 1L;
		private Integer sortCol = null;
		
		public RowDTOComparator(Integer sortCol) {
			this.sortCol = sortCol;
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int compare(RowItemDTO riDTO0, RowItemDTO riDTO1) {
			// With a sort column, only ItemItemDTO cells are compared. Null values sort first,
			// Strings compare case-insensitively through upper case, and other Comparables use
			// natural order. Any other pair, including a row too short for the column, counts as
			// equal.
			int result = 0;
			if (sortCol != null) {
				Object o0 = riDTO0.getCols().size() > sortCol ? riDTO0.getCols().get(sortCol) : null;
				Object o1 = riDTO1.getCols().size() > sortCol ? riDTO1.getCols().get(sortCol) : null;
				if (o0 instanceof ItemItemDTO && o1 instanceof ItemItemDTO) {
					Object v0 = ((ItemItemDTO) o0).getValue();
					Object v1 = ((ItemItemDTO) o1).getValue();
					if (v0 == null && v1 == null)
						result = 0;
					else if (v0 == null && v1 != null)
						result = -1;
					else if (v0 != null && v1 == null)
						result = 1;
					else if (v0 instanceof String && v1 instanceof String)
						result = ((String) v0).toUpperCase().compareTo(((String) v1).toUpperCase());
					else if (v0 instanceof Comparable && v1 instanceof Comparable)
						result = ((Comparable) v0).compareTo(v1);
				}
			}
			else if (EngineUtil.endsWithTableIndex(riDTO0.getDmkTableEntry()) && EngineUtil.endsWithTableIndex(riDTO1.getDmkTableEntry())) {
				// The last key parts are compared as Integers, so 2 orders before 10 rather than
				// after it as text would. Rows whose keys do not both end in a table index count
				// as equal.
				Integer index0 = Integer.valueOf(EngineUtil.getLastKeyPart(riDTO0.getDmkTableEntry()));
				Integer index1 = Integer.valueOf(EngineUtil.getLastKeyPart(riDTO1.getDmkTableEntry()));
				result = index0.compareTo(index1);
			}
			return result;
		}
	}
	
	/**
	 * Any child that does not parse to a Row or RowIterator, or that has no registered parser,
	 * aborts with ElementParserException.
	 */
	static public class XMLFactory implements ElementParser {
		
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			List<RowItemBase> children = new ArrayList<>();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof Row)
						children.add((Row) ref);
					else if (ref instanceof RowIterator)
						children.add((RowIterator) ref);
					else
						throw new ElementParserException("invalid child element type: " + ref);
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			return new ClassObjectPair(RowIterator.class,
					new RowIterator(children,
							element.getAttributeValue("table"),
							element.getAttributeValue("sort"),
							element.getAttributeValue("empty")));
		}
	}
	
}
