/*
 * Stores one tree level's nested table nodes and plain item keys, each keyed by LMK. Adding a
 * table or item that is already present leaves the existing entry in place.
 */
package ch.fendenix.tax.common.engine;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * root node of the <code>LMKTableTree</code>.
 * This also acts as node.
 */
public class LMKTreeRoot {
	
	private final Map<LMK, LMKTreeNode> childTables;
	private final Map<LMK, LMK> childItems;
	
	public LMKTreeRoot() {
		childTables = new HashMap<>();
		childItems = new HashMap<>();
	}
	
	/**
	 * Inserts the table to the tree
	 */
	public LMKTreeNode putChildTable(@NonNull LMK tableLMK) {
		// Reusing an existing node keeps the children it already collected when the same table is
		// inserted again.
		LMKTreeNode table = childTables.get(tableLMK);
		if (table == null) {
			table = new LMKTreeNode(tableLMK);
			childTables.put(tableLMK, table);
		}
		return table;
	}
	
	/**
	 * inserts the modelItem to the tree
	 */
	public void addChildItem(@NonNull LMK child) {
		LMK childLMK = childItems.get(child);
		if (childLMK == null) {
			// Items map to themselves, so the map works as a set of LMKs.
			childItems.put(child, child);
		}
	}
	
	public Map<LMK, LMKTreeNode> getChildTables() {
		return childTables;
	}
	
	public Map<LMK, LMK> getChildItems() {
		return childItems;
	}
	
	/**
	 * Depth-first search over child tables in HashMap order, returning null if none in this
	 * subtree matches; the node's own LMK is not checked.
	 */
	public LMKTreeNode findTableNode(@NonNull LMK tableLMK) {
		for (Map.Entry<LMK, LMKTreeNode> entry : childTables.entrySet()) {
			if (entry.getKey().equals(tableLMK)) {
				return entry.getValue();
			} else {
				LMKTreeNode found = entry.getValue().findTableNode(tableLMK);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
