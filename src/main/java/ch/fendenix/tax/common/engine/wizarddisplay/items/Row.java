/*
 * Turns a row XML element into a display row of columns plus optional help, and later renders it
 * as a RowItemDTO for one data-model key. XMLFactory.parse builds the children through parsers
 * looked up by element name and passes the comma-separated key attributes to the constructor,
 * which splits them into lists. additionalInitializeWizardDisplayModel checks every listed key
 * against the logic model. getFormInfo then resolves the same keys under the current key to
 * compute one row state and merges in the states of Item and FileDetails columns. getFormInfo
 * casts the parent to Section to read its column definitions.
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
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem.ProtectedMap;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HelpItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Row extends RowItemBase {
	
	private final Help help;
	private final List<WizardDisplayModelItem> cols;
	private List<String> stateKeyList;
	private List<String> invisibleIfTrueList;
	private List<String> invisibleIfFalseList;
	private final String viewId;
	
	/**
	 * Each key string is split on commas and trimmed. A null or empty state string leaves
	 * stateKeyList null, while an empty invisible-if string yields an empty list, which
	 * getFormInfo treats the same as no list.
	 */
	public Row(Help help, List<WizardDisplayModelItem> cols, String stateKeys, String invisibleIfTrueKey, String invisibleIfFalseKey, String viewId) {
		this.help = help;
		this.cols = cols;
		if (stateKeys != null && !stateKeys.isEmpty()) {
			this.stateKeyList = new ArrayList<>();
			StringTokenizer st = new StringTokenizer(stateKeys, ",");
			while (st.hasMoreTokens())
				this.stateKeyList.add(st.nextToken().trim());
		}
		if (invisibleIfTrueKey != null) {
			this.invisibleIfTrueList = new ArrayList<>();
			StringTokenizer invisibleIfTrueTokenizer = new StringTokenizer(invisibleIfTrueKey, ",");
			while (invisibleIfTrueTokenizer.hasMoreTokens())
				this.invisibleIfTrueList.add(invisibleIfTrueTokenizer.nextToken().trim());
		}
		if (invisibleIfFalseKey != null) {
			this.invisibleIfFalseList = new ArrayList<>();
			StringTokenizer invisibleIfFalseTokenizer = new StringTokenizer(invisibleIfFalseKey, ",");
			while (invisibleIfFalseTokenizer.hasMoreTokens())
				this.invisibleIfFalseList.add(invisibleIfFalseTokenizer.nextToken().trim());
		}
		this.viewId = viewId;
	}
	
	/**
	 * Sums the spans of the columns before thisItem, counting spans below 2 as 1. For columns A
	 * (colspan 2), B and C, the index of C is 2 + 1 = 3. Matching uses equals, and an absent item
	 * gets the total span of all columns.
	 */
	public int getIndex(WizardDisplayModelItem thisItem) {
		int index = 0;
		for (final WizardDisplayModelItem item : getCols()) {
			if (item.equals(thisItem))
				break;
			int colspan = 1;
			if (item instanceof SpannableItem) {
				final SpannableItem spannable = (SpannableItem) item;
				if (spannable.getColspan() > 1)
					colspan = spannable.getColspan();
			}
			index += colspan;
		}
		return index;
	}
	
	public List<WizardDisplayModelItem> getCols() {
		return cols;
	}
	
	/**
	 * Returns null rather than an empty list when there is neither help nor any column, and
	 * getFormInfo uses that null as its early-exit test.
	 */
	@Override
	public List<WizardDisplayModelItem> getChildren() {
		List<WizardDisplayModelItem> result = new ArrayList<>();
		if (help != null)
			result.add(help);
		if (cols != null)
			result.addAll(cols);
		if (result.isEmpty())
			result = null;
		return result;
	}
	
	/**
	 * Fails on the first listed key that has no entry in logicModelItems, checking state keys
	 * first, so a bad reference surfaces at initialization rather than when the row is rendered.
	 */
	@Override
	public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {
		if (this.stateKeyList != null)
			for (String key : stateKeyList)
				if (logicModelItems.get(key) == null)
					throw new InvalidModelException("invalid state-reference in Row (key=" + key + ")");
		if (this.invisibleIfTrueList != null)
			for (String key : invisibleIfTrueList)
				if (logicModelItems.get(key) == null)
					throw new InvalidModelException("invalid invisibleIfTrueKey-reference in Row (key=" + key + ")");
		if (this.invisibleIfFalseList != null)
			for (String key : invisibleIfFalseList)
				if (logicModelItems.get(key) == null)
					throw new InvalidModelException("invalid invisibleIfFalseKey-reference in Row (key=" + key + ")");
	}
	
	/**
	 * State starts at 1 and is updated in this order: state keys, invisible-if-true keys,
	 * invisible-if-false keys, then column states. Each key is merged with the current key before
	 * it is looked up in dataModel.
	 */
	@Override
	public RowItemDTO getFormInfo(ProtectedMap dataModel, String key) {
		// A row with neither help nor columns yields a DTO with state 1 and no key, columns or
		// help.
		if (this.getChildren() == null)
			return new RowItemDTO(getUniqueItemIdentifier(), 1, null, null, null, false, viewId, stateKeyList);
		final boolean[] coldefs = new boolean[((Section) getParent()).getColdefs().size()];
		for (int i = 0; i < ((Section) getParent()).getColdefs().size(); i++)
			coldefs[i] = true;
		
		HelpItemDTO helpDTO = null;
		if (help != null) {
			Object formInfo = help.getFormInfo(dataModel, key);
			if (formInfo != null)
				helpDTO = (HelpItemDTO) formInfo;
		}
		int state = 1;
		if (this.stateKeyList != null)
			for (final String string : stateKeyList) {
				ModelItemDTO miDTO = dataModel.get(EngineUtil
						.mergeModelKey(string, key));
				// A state key absent from dataModel sets state to 12 outright. A present key
				// replaces state only when hasMoreImportantState reports that it outranks the
				// current value.
				if (miDTO == null)
					state = 12;
				else if (miDTO.hasMoreImportantState(state))
					state = miDTO.getState();
			}
		// Forces state 12 when a referenced value is a nonzero Number or Boolean true, and also
		// when the entry or its value is missing. Values of other types leave state unchanged, and
		// for a Number, 0.5 forces 12 while 0 does not.
		if (this.invisibleIfTrueList != null && !this.invisibleIfTrueList.isEmpty())
			for (String invisibleIfTrueKey : invisibleIfTrueList) {
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(invisibleIfTrueKey, key));
				if (miDTO != null && miDTO.getValue() != null) {
					if (miDTO.getValue() instanceof Number && ((Number) miDTO.getValue()).doubleValue() != 0)
						state = 12;
					if (miDTO.getValue() instanceof Boolean && ((Boolean) miDTO.getValue()))
						state = 12;
				}
				else
					state = 12;
			}
		// Forces 12 for a Number equal to zero or Boolean false, and also for a missing entry or
		// value.
		if (this.invisibleIfFalseList != null && !this.invisibleIfFalseList.isEmpty())
			for (String invisibleIfFalseKey : invisibleIfFalseList) {
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(invisibleIfFalseKey, key));
				if (miDTO != null && miDTO.getValue() != null) {
					if (miDTO.getValue() instanceof Number && ((Number) miDTO.getValue()).doubleValue() == 0)
						state = 12;
					if (miDTO.getValue() instanceof Boolean && !((Boolean) miDTO.getValue()))
						state = 12;
				}
				else
					state = 12;
			}
		final List<AbstractItemDTO> colsDTO = new ArrayList<>();
		// A row with more columns than its Section has column definitions is rejected before any
		// column is rendered.
		if (cols != null && cols.size() > coldefs.length)
			throw new IllegalArgumentException("Must have at least " + cols.size() + " col-defs, but found only " + coldefs.length + " in form " + key);
		for (int i = 0; cols != null && i < cols.size(); i++) {
			if (i < coldefs.length && coldefs[i]) {
				final WizardDisplayModelItem element = cols.get(i);
				final Object formInfo = element.getFormInfo(dataModel, key);
				// Columns whose form info is null are skipped. Any other result that is not an
				// AbstractItemDTO aborts with ApplicationException.
				if (formInfo != null) {
					if (formInfo instanceof AbstractItemDTO)
						colsDTO.add((AbstractItemDTO) formInfo);
					else
						throw new ApplicationException("formInfo is not an AbstractItemDTO: " + formInfo.getClass().getName());
					// Only Item and FileDetails columns have a model entry read here. The entry's
					// state raises the row state only if it is propagatable and more important
					// than the current state.
					ModelItemDTO miDTO = null;
					if (element instanceof Item) {
						Item item = (Item) element;
						miDTO = dataModel.get(EngineUtil.mergeModelKey(item.getValueKey(), key));
					}
					if (element instanceof FileDetails) {
						FileDetails fileDetails = (FileDetails) element;
						miDTO = dataModel.get(EngineUtil.mergeModelKey(fileDetails.getValueLmk().toExternalForm(), key));
						
					}
					if (miDTO != null && ModelItemDTO.isPropagatableState(miDTO.getState())) {
						if (miDTO.hasMoreImportantState(state))
							state = miDTO.getState();
					}
				}
			}
		}
		
		return new RowItemDTO(getUniqueItemIdentifier(), state, key, colsDTO, helpDTO, false, viewId, stateKeyList);
	}

	static public class XMLFactory implements ElementParser {
		
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			
			final List<Element> elements = element.getChildren();
			
			// childItems is null only when there are no child elements, and in that case the loop
			// never adds to it.
			List<WizardDisplayModelItem> childItems = (elements.isEmpty() ? null : new ArrayList<>());
			Help help = null;
			for (final Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					// A Help child is kept apart rather than added as a column, and a later one
					// replaces an earlier one. Only the listed display types become columns, and
					// any other type aborts parsing.
					if (ref instanceof Help)
						help = (Help) ref;
					else if (ref instanceof Label || ref instanceof Item || ref instanceof Button || ref instanceof Link ||
							 ref instanceof FileDetails || ref instanceof StateIndicator || ref instanceof Table)
						childItems.add((WizardDisplayModelItem) ref);
					
					else
						throw new ElementParserException("invalid child element type: " + ref);
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// A help attribute, when present, overrides any Help child element.
			if (element.getAttribute("help") != null)
				help = new Help(element.getAttributeValue("help"));
			
			return new ClassObjectPair(Row.class,
					new Row(help, childItems,
							element.getAttributeValue("state"),
							element.getAttributeValue("invisible-if-true"),
							element.getAttributeValue("invisible-if-false"),
							element.getAttributeValue("viewId")));
		}
	}
	
}
