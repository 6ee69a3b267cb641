/*
 * A table node of the tree, which adds the LMK of its table to the child-table and child-item maps
 * it inherits from LMKTreeRoot.
 */
package ch.fendenix.tax.common.engine;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Node for a Table in the <code>LMKTableTree</code>.
 */
public class LMKTreeNode extends LMKTreeRoot {
	
	private final LMK lmk;
	
	public LMKTreeNode(@NonNull LMK lmk) {
		this.lmk = lmk;
	}
	
	public LMK getLmk() {
		return lmk;
	}
	
	@Override
	public String toString() {
		return lmk.toExternalForm() + " Tables:" + getChildTables().size() + " Items: " + getChildItems().size();
	}
}
