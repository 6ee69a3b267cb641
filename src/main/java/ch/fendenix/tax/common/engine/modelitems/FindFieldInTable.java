/*
 * Keeps a calculated field in sync with a lookup into another table. For each row holding this
 * item, it reads the row's destination identifier and searches the source table for a row whose
 * identifier has an equal value. It then stores that row's chosen value, or an empty value when no
 * row matches. XMLFactory builds the item from three references, and
 * additionalInitializeReferences must run next to register listeners and resolve the tables before
 * dataChanged can compute anything. Every recomputation goes through dataChanged, because direct
 * setValue calls are rejected.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds a value in the row of a source table whose identifier matches the identifier of the current row.
 */
public class FindFieldInTable extends LogicModelItem {
	private static final @NonNull Logger LOG = LoggerFactory.getLogger(FindFieldInTable.class);
	/**
	 * Number of child references the XML element must supply, in the order value, source
	 * identifier, destination identifier.
	 */
	private static final Integer NUM_PARAMS = Integer.valueOf(3);


	/**
	 * Points to the field in the source table whose value is copied into this item; it must share
	 * its table with srcRowIdentifier.
	 */
	private final @NonNull Reference valueToFind;
	/**
	 * Resolved from valueToFind in additionalInitializeReferences and null until then; the other
	 * two LMK fields follow the same rule.
	 */
	private @NonNull LMK valueToFindLMK = null;
	private final @NonNull Reference srcRowIdentifier;
	private @NonNull LMK srcRowIdentifierLMK = null;
	private final @NonNull Reference dstRowIdentifier;
	private @NonNull LMK dstRowIdentifierLMK = null;
	/**
	 * Table containing this item itself; empty when the item sits outside any table, in which case
	 * a single root-level value is computed.
	 */
	private @NonNull Optional<Table> targetTable = Optional.empty();
	/**
	 * Table holding both valueToFind and srcRowIdentifier, set once references are initialized;
	 * its rows are the candidates searched on each lookup.
	 */
	private @NonNull Table srcTable = null;


	public FindFieldInTable(
			@NonNull String name,
			@NonNull Reference valueToFind,
			@NonNull Reference srcRowIdentifier,
			@NonNull Reference dstRowIdentifier) {
		super(name, null, null, true, "false", false, false, new SimpleValuePersistenceHint());
		// keep dependencies
		this.valueToFind = Objects.requireNonNull(valueToFind);
		this.srcRowIdentifier = Objects.requireNonNull(srcRowIdentifier);
		this.dstRowIdentifier = Objects.requireNonNull(dstRowIdentifier);
	}


	/**
	 * Registers this item as listener on all three references so that a change to any of them
	 * reaches dataChanged, then resolves their LMKs and tables. Throws IllegalArgumentException
	 * when the value or the source identifier is outside a table, or when they lie in different
	 * tables, compared by identity.
	 */
	@Override
	public void additionalInitializeReferences(@NonNull Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		this.valueToFind.registerListenerOnReference(logicModel, this, true);
		this.srcRowIdentifier.registerListenerOnReference(logicModel, this, true);
		this.dstRowIdentifier.registerListenerOnReference(logicModel, this, true);

		this.valueToFindLMK = this.valueToFind.getReference().getLMK();
		this.srcRowIdentifierLMK = this.srcRowIdentifier.getReference().getLMK();
		this.dstRowIdentifierLMK = this.dstRowIdentifier.getReference().getLMK();

		// the source value needs to be in the same table
		Table srcValueTable = this.valueToFind.getReference().findContainingTable()
				.orElseThrow(() -> new IllegalArgumentException("Not contained in table: " + this.valueToFindLMK));
		Table srcRowIdentTable = this.srcRowIdentifier.getReference().findContainingTable()
				.orElseThrow(() -> new IllegalArgumentException("Not cainteind in table: " + this.srcRowIdentifierLMK));
		if (srcValueTable != srcRowIdentTable) {
			throw new IllegalArgumentException(String.format("Not in the same table @%s, srcValue: %s, srcRowIdentifier: %s",
					this.getName(), srcValueTable, srcRowIdentifier));
		}
		this.srcTable = srcValueTable;

		// Rows of this table drive the loop in dataChanged.
		this.targetTable = this.findContainingTable();
	}

	/**
	 * Rejects any explicit assignment: the value is only written from executeFind through the
	 * superclass setValue.
	 */
	@Override
	public void setValue(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO,
			@Nullable String changedEventsOnlyOutsideOfThisTable) {
		throw new IllegalStateException("The value of the <find-field-in-table> calc is explicitly set? DMK: " + dataModelKey);
	}

	/**
	 * Ignores which key changed and recomputes every row of this item, so a change in either table
	 * refreshes all lookups; with rows r1 and r2, two lookups run and two values are written.
	 */
	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue,
			@Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		Set<DMK> thisItemRows = this.itemRows(dataModel);

		// For each row, the identifier to search for and the key to write both come from that same
		// row.
		thisItemRows.forEach(row -> this.executeFind(
				dataModel,
				row.merge(this.dstRowIdentifierLMK),
				row.merge(this.getLMK()),
				changedEventsOnlyOutsideOfThisTable
		));
	}

	private void executeFind(
			@NonNull ProtectedMap dataModel,
			@NonNull DMK destIdentifierDMK,
			@NonNull DMK thisItemDMK,
			@Nullable String changedEventsOnlyOutsideOfThisTable) {
		@NonNull Optional<ModelItemDTO> srcItemValue = this.findValueInSrcTable(dataModel, destIdentifierDMK);
		// A found value is cloned as touched; with no match, a touched DTO holding null is
		// written, so a row that no longer matches is overwritten with an empty value.
		ModelItemDTO newValue = srcItemValue.map(ModelItemDTO::cloneTouched).orElse(new ModelItemDTO(null).cloneTouched());

		LOG.debug("update {}, SrcValue: {}, change: {}", this.getName(), srcItemValue, newValue);
		// Writes through the superclass because this class's own setValue always throws.
		super.setValue(dataModel, thisItemDMK.toExternalForm(), newValue, changedEventsOnlyOutsideOfThisTable);
	}

	/**
	 * @return the found value in the matching row of the source table
	 */
	private @NonNull Optional<ModelItemDTO> findValueInSrcTable(@NonNull ProtectedMap dataModel, @NonNull DMK destIdentifierDMK) {
		// FIXME: this way we might call the lmk().toRootLevelDMK often twice/many times
		return findTableRows(dataModel, this.srcTable).orElse(Collections.emptySet()).stream()
				.filter(srcRow -> this.isValueEqual(destIdentifierDMK, srcRow.merge(this.srcRowIdentifierLMK), dataModel))
				.findAny()
				.flatMap(foundSrcRow -> foundSrcRow.merge(this.valueToFindLMK).modelItem(dataModel));
	}

	/**
	 * Compares the two values with Objects.equals, so two null values count as equal; a
	 * destination row without an identifier therefore matches a source row without one.
	 */
	private boolean isValueEqual(@NonNull DMK searchDMK, @NonNull DMK actualDMK, @NonNull ProtectedMap dataModel) {
		return Objects.equals(searchDMK.modelValue(dataModel), actualDMK.modelValue(dataModel));
	}


	/**
	 * Falls back to this item's root-level DMK when targetTable is empty or findRowDMKs returns an
	 * empty Optional; an empty set of rows is returned as is, and then nothing is written.
	 */
	private @NonNull Set<DMK> itemRows(@NonNull ProtectedMap dataModel) {
		Set<DMK> result = this.targetTable.flatMap(table -> this.findTableRows(dataModel, table))
				.orElse(Collections.singleton(this.getLMK().toRootlevelDMK()));
		return result;
	}

	private @NonNull Optional<Set<DMK>> findTableRows(@NonNull ProtectedMap dataModel, @NonNull Table table) {
		// Row keys are looked up from the table's root-level DMK; an empty Optional is passed on
		// for callers to default.
		DMK tableDMK = table.getLMK().toRootlevelDMK();
		Optional<Set<DMK>> result = tableDMK.findRowDMKs(dataModel);
		return result;
	}


	/**
	 * Builds the item from an XML element whose children each parse to a Reference. Any other
	 * child type, an unregistered child element or a count other than three raises
	 * ElementParserException.
	 */
	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<Reference> refs = new ArrayList<>();

			List<Element> subElements = element.getChildren();
			for (Element subElement : subElements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);

					Object ref = cop.getObject();
					if (ref instanceof Reference) {
						refs.add((Reference) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			String name = element.getAttributeValue("name");
			if (refs.size() != NUM_PARAMS) {
				throw new ElementParserException("Need exactly " + NUM_PARAMS + " refs but found: " + refs.size() + " at elem: " + name);
			}
			// Child order decides the roles: for children a, b, c, a becomes valueToFind, b
			// becomes srcRowIdentifier and c becomes dstRowIdentifier.
			FindFieldInTable result = new FindFieldInTable(name, refs.get(0), refs.get(1), refs.get(2));
			return new ClassObjectPair(FindFieldInTable.class, result);
		}
	}
}
