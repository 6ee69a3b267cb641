/*
 * Resolves a reference name written in a logic model item to the item it names in the shared
 * name-to-item map, and registers the referring item as a change listener on it.
 * initializeReference first turns a relative name into an absolute one. It then rebuilds the
 * referrer's name with '#' after any segment that names a table item. It fails if the target is
 * missing or, when that is not allowed, lies inside a table. registerListenerOnReference uses the
 * rebuilt name: if it contains '#', an inner listener fans each change out over the table rows;
 * otherwise the referring item listens itself.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.engine.LogicModelItem.TableItem;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class represents a reference between two (or more) {@link ch.fendenix.tax.common.engine.LogicModelItem}s.
 * Relevant logical events like <b>THIS</b> have:
 * <ul><li> a String <b>name</b> containing a key into the map containing all {@link ch.fendenix.tax.common.engine.LogicModelItem}s</li>
 * <li> a <i>relativeReference</i> flag telling if the reference is specified relative to the owner item or not</li></ul>
 */
public class Reference {

	/**
	 * A relative name is overwritten with its absolute form by initializeReference, so this field
	 * changes on resolution.
	 */
	protected String name = null;

	private final boolean relativeReference;

	/**
	 * The resolved reference.
	 */
	private LogicModelItem reference = null;

	public Reference(String name, boolean relativeReference) {
		if (name == null) {
			throw new NullPointerException("name cannot be null");
		}
		this.name = name;
		this.relativeReference = relativeReference;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the referrer's name rebuilt with '#' marking table levels, and stores the resolved
	 * target in the reference field.
	 */
	public String initializeReference(Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem, boolean referenceIntoTables) throws InvalidModelException {
		if (relativeReference) {
			// A module resolves relative names from itself, any other item from its parent. Each
			// leading dot climbs one more parent. If the parent is named a.b, then x becomes a.b.x
			// and .x becomes a.x. With ..x, climbing past the root leaves no prefix, so the result
			// is just x.
			LogicModelItem lmi = logicModelItem instanceof Module ? logicModelItem : logicModelItem.getParent();
			while (name.startsWith(".") && lmi != null) {
				lmi = lmi.getParent();
				name = name.substring(1);
			}
			StringBuilder absName = new StringBuilder(lmi != null ? lmi.getName() : "");
			if (absName.length() > 0) {
				absName.append('.');
			}
			absName.append(name);

			name = absName.toString();
		}

		StringBuilder listenerName = new StringBuilder();
		StringBuilder referenceName = new StringBuilder();
		StringTokenizer stListener = new StringTokenizer(logicModelItem.getName(), ".");
		StringTokenizer stReference = new StringTokenizer(name, ".");
		String lToken = stListener.hasMoreTokens() ? stListener.nextToken() : null;
		String rToken = stReference.hasMoreTokens() ? stReference.nextToken() : null;
		// The dotted prefix shared by the referrer's and the target's names is copied unchanged
		// into both builders.
		while (lToken != null && rToken != null && lToken.equals(rToken)) {
			if (listenerName.length() > 0) {
				listenerName.append('.');
			}
			listenerName.append(lToken);
			if (referenceName.length() > 0) {
				referenceName.append('.');
			}
			referenceName.append(rToken);
			lToken = stListener.hasMoreTokens() ? stListener.nextToken() : null;
			rToken = stReference.hasMoreTokens() ? stReference.nextToken() : null;
		}
		// The first referrer segment that differs is joined with a dot, without a table check.
		if (lToken != null) {
			if (listenerName.length() > 0) {
				listenerName.append('.');
			}
			listenerName.append(lToken);
			lToken = stListener.hasMoreTokens() ? stListener.nextToken() : null;
		}
		// Each further referrer segment is joined with '#' if the name built so far (with '#'
		// turned back into '.') is a TableItem, and with '.' otherwise. For example, with referrer
		// a.t.f, target a.x and table a.t, the result is a.t#f.
		while (lToken != null) {
			LogicModelItem lmi = logicModel.get(listenerName.toString().replace('#', '.'));
			if (lmi instanceof TableItem) {
				listenerName.append('#');
			}
			else {
				listenerName.append('.');
			}
			listenerName.append(lToken);
			lToken = stListener.hasMoreTokens() ? stListener.nextToken() : null;
		}
		// The remaining target segments are appended. When referenceIntoTables is false, meeting a
		// table item (looked up after EngineUtil.removeTableIndices) while segments remain means
		// the target is inside a table, and this is rejected.
		while (rToken != null) {
			if (referenceName.length() > 0) {
				referenceName.append('.');
			}
			referenceName.append(rToken);
			rToken = stReference.hasMoreTokens() ? stReference.nextToken() : null;
			if (!referenceIntoTables && rToken != null) {
				if (logicModel.get(EngineUtil.removeTableIndices(referenceName.toString())) instanceof TableItem) {
					throw new InvalidModelException("invalid reference into table (" + name + ") in " + logicModelItem.getName());
				}
			}
		}

		// The lookup uses the rebuilt target name; if nothing matches, the method throws
		// InvalidModelException, leaving the reference field null.
		reference = logicModel.get(referenceName.toString());
		if (reference == null) {
			throw new InvalidModelException("invalid reference (" + name + ") in " + logicModelItem.getName());
		}
		return listenerName.toString();
	}

	public LogicModelItem getReference() {
		return reference;
	}

	public void registerListenerOnReference(Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem, boolean referenceIntoTables) throws InvalidModelException {
		String listenerName = initializeReference(logicModel, logicModelItem, referenceIntoTables);
		// A '#' means some level of the referrer's name is a table item, so changes must be mapped
		// onto concrete rows.
		if (listenerName.indexOf('#') != -1) {
			reference.addDataModelListener(new TableDataChangeListener(listenerName, logicModelItem));
		}
		else {
			reference.addDataModelListener(logicModelItem);
		}
	}

	/**
	 * Adapts a change of the referenced item for a referrer inside a table. The '#' key is merged
	 * with the changed key and expanded into one concrete key per table entry. The wrapped item is
	 * then notified once for each key, with the same old and new values.
	 */
	private class TableDataChangeListener implements ModelChangeListener {

		final private String keyWithHash;

		final private LogicModelItem item;

		public TableDataChangeListener(String keyWithHash, LogicModelItem item) {
			this.keyWithHash = keyWithHash;
			this.item = item;
		}

		@Override
		public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue,
								@Nullable String changedEventsOnlyOutsideOfThisTable) {
			List<String> elements = new ArrayList<>();
			substituteHashes(dataModel, elements, EngineUtil.mergeModelKey(keyWithHash, dataModelKey));
			for (String element : elements) {
				item.dataChanged(dataModel, element, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
			}
		}

		/**
		 * Expands the first '#' recursively. The part before it is looked up in the data model,
		 * and its value is iterated as a Collection of row entries. For a.t#f with entries 1 and 2
		 * this yields a.t.1.f and a.t.2.f. A missing or null value yields no keys, and a
		 * non-Collection value fails with ClassCastException.
		 */
		private void substituteHashes(ProtectedMap dataModel, List<String> keys, String key) {
			int hashPos = key.indexOf('#');
			if (hashPos != -1) {
				ModelItemDTO mi = dataModel.get(key.substring(0, hashPos));
				if (mi != null && mi.getValue() != null) {
					for (Object entry : ((Collection)mi.getValue())) {
						substituteHashes(dataModel, keys, key.substring(0, hashPos) + '.' + entry + '.' + key.substring(hashPos + 1));
					}
				}
			}
			else {
				keys.add(key);
			}
		}

		@Override
		public void stateChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue,
								 @Nullable String changedEventsOnlyOutsideOfThisTable) {
			// no state changes in a table right now
		}

		@Override
		public @NonNull
		String getName() {
			// Reports the reference's name, not the wrapped item's.
			return Reference.this.name;
		}
	}

	@Override
	public String toString() {
		// Shows only the resolved target's name, or the text null before resolution.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("name", name)
				.append("relativeReference", relativeReference)
				.append("reference", reference == null ? "null" : reference.getName())
				.build();
	}
}
