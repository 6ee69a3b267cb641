/*
 * Models a table item that owns child model items, takes validators from its XML children and can
 * be linked with other tables named in its sharedTables attribute. additionalInitializeReferences
 * resolves those names against the logic model and calls addSharedTable, which keeps every linked
 * group connected in both directions. Event listeners are only collected here, in a set created on
 * first use.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Table extends LogicModelItem implements LogicModelItem.TableItem {

	public static class XMLFactory implements ElementParser {

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			final List<LogicModelItem> childItems;
			final List<Object> validators = new ArrayList<>();

			// Lade die Kinder
			List<Element> elements = element.getChildren();
			// With no child elements the child list stays null and is passed on as such; the loop
			// below then never runs, so childItems.add is never reached with null.
			if (elements.isEmpty()) {
				childItems = null;
			} else {
				childItems = new ArrayList<>();
			}

			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					if (ref instanceof LogicModelItem) {
						childItems.add((LogicModelItem) ref);
					} else if (ref instanceof Validator) {
						validators.add(ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for "
						+ subElement.getName(), pnre);
				}
			}

			final Table result = new Table(
				element.getAttributeValue("name"),
				childItems,
				element.getAttributeValue("pKey"),
				Boolean.valueOf(element.getAttributeValue("readonly")),
				Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
				element.getAttributeValue("sharedTables"),
				Boolean.valueOf(element.getAttributeValue("barcode")));

			for (Object validator : validators) {
				result.addValidator((Validator) validator);
			}

			return new ClassObjectPair(Table.class, result);
		}

	}

	private final Set<TableItem> sharedTables = new HashSet<>();

	private final String sharedTableNames;

	private Set<TableItem.TableEventListener> tableEventListener;

	public Table(String name, List<LogicModelItem> children, String persistenceKeyTemplate, boolean readonly,
		boolean readonlyIfTransparent, String sharedTableNames, boolean barcode) {
		// Tables always pass "false" as the import setting.
		super(name, children, persistenceKeyTemplate, readonly, "false", readonlyIfTransparent, barcode, new SimpleValuePersistenceHint());
		this.sharedTableNames = sharedTableNames;
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);
		if (this.sharedTableNames != null) {
			// Names are split at commas and trimmed; StringTokenizer skips empty tokens between
			// adjacent commas, and any name not resolving to a TableItem fails the model.
			StringTokenizer st = new StringTokenizer(this.sharedTableNames, ",");
			while (st.hasMoreTokens()) {
				String sharedTableName = st.nextToken().trim();
				Object sharedTable = logicModel.get(sharedTableName);
				if (!(sharedTable instanceof TableItem)) {
					throw new InvalidModelException("invalid sharedTable declaration ("
						+ sharedTableName + ") in " + getName());
				}
				addSharedTable((TableItem) sharedTable);
			}
		}
	}

	/**
	 * Links two tables both ways and spreads the link across both groups. The self check and the
	 * contains check end the mutual recursion. The loop iterates a copy because the recursive
	 * calls can add to sharedTables meanwhile. Example: with A linked to B, A.addSharedTable(C)
	 * also makes B and C hold each other.
	 */
	@Override
	public void addSharedTable(TableItem otherTable) {
		// make this class more robust against cyclic addSharedTable calls
		if (this != otherTable && !this.sharedTables.contains(otherTable)) {
			this.sharedTables.add(otherTable);
			otherTable.addSharedTable(this);
			for (TableItem ti : new ArrayList<>(this.sharedTables)) {
				ti.addSharedTable(otherTable);
				otherTable.addSharedTable(ti);
			}
		}
	}

	@Override
	public Collection<TableItem> getSharedTables() {
		// Returns the live set, not a copy.
		return this.sharedTables;
	}

	@Override
	public void addTableEventListener(TableItem.TableEventListener listener) {
		if (this.tableEventListener == null) {
			this.tableEventListener = new HashSet<>();
		}
		this.tableEventListener.add(listener);
	}

	@Override
	public Collection<TableItem.TableEventListener> getTableEventListeners() {
		// Null until addTableEventListener is first called.
		return this.tableEventListener;
	}

}
