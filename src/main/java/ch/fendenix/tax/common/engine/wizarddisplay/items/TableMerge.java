/*
 * Combines several nested Table items into one table for the wizard display. XMLFactory builds it
 * from an XML element: Table children are collected in document order, a Help child or a help
 * attribute supplies the help, and colspan, rowspan and align fall back to 1, 1 and "fill". At
 * display time getFormInfo asks each nested table for its own form info with the same data model
 * and key. It appends their rows in order and returns a single TableItemDTO under the merged model
 * key.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TableMerge extends WizardDisplayModelItem {
	/**
	 * Nested tables in XML order; getFormInfo concatenates their rows in this order. The factory
	 * passes null here when the element has no Table child.
	 */
	private final List<Table> nestedTables;

	private final String name;

	private final String header;

	private final Help help;

	private final int colspan;

	private final int rowspan;

	private final String align;

	private final String buttonPlusText;

	public TableMerge(List<Table> nestedTables, String name, String header, Help help, int colspan, int rowspan, String align, String buttonPlusText) {
		this.nestedTables = nestedTables;
		this.name = name;
		this.header = header;
		this.help = help;
		this.colspan = colspan;
		this.rowspan = rowspan;
		this.align = align;
		this.buttonPlusText = buttonPlusText;
	}

	@Override
	public List<? extends WizardDisplayModelItem> getChildren() {
		return nestedTables;
	}

	public String getName() {
		return name;
	}

	/**
	 * Builds one table DTO from all nested tables. A nested table contributes only if it returns a
	 * DTO with a non-null row list. Its rows are then appended, and its state replaces the running
	 * one when ModelItemDTO ranks it as more important. Its column definitions replace earlier
	 * ones, so the columns of the last contributing table win. The state starts at 1; with no
	 * contributing table the column list stays null and the row list is empty.
	 */
	@Override
	public WizardDisplayInfoDTO.TableItemDTO getFormInfo(WizardDisplayModelItem.ProtectedMap dataModel, String key) {
		List<WizardDisplayInfoDTO.ColDefItemDTO> columnDTOs = null;
		List<WizardDisplayInfoDTO.RowItemDTO> rowDTOs = new ArrayList<>();
		int state = 1;
		String newName = EngineUtil.mergeModelKey(getName(), key);

		for (Table table : nestedTables) {
			WizardDisplayInfoDTO.TableItemDTO tDTO = table.getFormInfo(dataModel, key);
			if (tDTO != null && tDTO.getRows() != null) {
				rowDTOs.addAll(tDTO.getRows());
				if (ModelItemDTO.isMoreImportantState(tDTO.getState(), state)) {
					state = tDTO.getState();
				}
				columnDTOs = tDTO.getColdefs();
			}
		}

		WizardDisplayInfoDTO.HelpItemDTO helpDTO = null;
		if (help != null) {
			helpDTO = (WizardDisplayInfoDTO.HelpItemDTO) help.getFormInfo(dataModel, key);
		}

		// Only name, header, help, rows, columns, state, align, spans and the plus-button text
		// come from this item; every other argument is fixed, including the "label.kein.eintrag"
		// text key.
		return new WizardDisplayInfoDTO.TableItemDTO(getUniqueItemIdentifier(), state, newName, header, null, columnDTOs, rowDTOs,
			helpDTO, false, false, null, true, true, align, colspan, rowspan, true,
			null, 0, false, false, false, buttonPlusText, "label.kein.eintrag", null, null, null, false, "", "");

	}

	@SuppressWarnings("squid:S1191")
	public static class XMLFactory implements ElementParser {
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			@SuppressWarnings("unchecked")
			List<Element> elements = element.getChildren();
			List<Table> nestedTables = null;
			Help help = null;

			// Each child is parsed by the parser registered for its element name, and only Help
			// and Table results are accepted; anything else aborts with ElementParserException. A
			// later Help child replaces an earlier one.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();

					if (ref instanceof Help) {
						help = (Help) ref;
					} else if (ref instanceof Table) {
						if (nestedTables == null) {
							nestedTables = new ArrayList<>();
						}
						nestedTables.add((Table) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// Runs after the child loop, so a help attribute overrides any Help child element.
			if (element.getAttribute("help") != null) {
				help = new Help(element.getAttributeValue("help"));
			}

			return new ClassObjectPair(TableMerge.class, new TableMerge(nestedTables, element.getAttributeValue("name"), element.getAttributeValue("header"),
				help, WizardDisplayUtil.getInt(element.getAttributeValue("colspan"), 1), WizardDisplayUtil.getInt(element.getAttributeValue("rowspan"), 1),
				WizardDisplayUtil.getString(element.getAttributeValue("align"), "fill"), element.getAttribute("button-plus-text")));
		}
	}

}
