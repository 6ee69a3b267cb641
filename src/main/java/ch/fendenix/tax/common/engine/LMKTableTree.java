package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.modelitems.Table;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Creates a tree of the LMKs with all tables.
 * Works through all <code>LogicModelItem</code>s and inserts them into the corresponding <code>LMKTreeRoot</code>
 */
public class LMKTableTree {
	
	private final @NonNull LMKTreeRoot root;
	
	/**
	 * Every item is inserted. Items inside a table go under that table's node, and nested tables
	 * form nested nodes. Repeated inserts leave the tree unchanged.
	 */
	public LMKTableTree(Map<String, LogicModelItem> logicModel) {
		LMKTreeRoot root = new LMKTreeRoot();
		
		for (Map.Entry<String, LogicModelItem> item : logicModel.entrySet()) {
			insert(root, item.getValue(), logicModel);
		}
		this.root = root;
	}
	
	public LMKTreeNode findTableNode(@NonNull LMK tableLMK) {
		return root.findTableNode(tableLMK);
	}
	
	/**
	 * Inserts the given lmi in the root tree
	 *
	 * @param root the root to put the lmi in
	 * @param lmi the LMI to insert
	 * @param logicModel the mapping from lmks to logicModelItems
	 * @return the tree, into which node the lmi was inserted, or root, if there is no parent table.
	 */
	private @NonNull LMKTreeRoot insert(@NonNull LMKTreeRoot root, @NonNull LogicModelItem lmi, @NonNull Map<String, LogicModelItem> logicModel) {
		Objects.requireNonNull(lmi);
		
		Optional<LMK> containingTableOpt = lmi.findContainingTable().map(LogicModelItem::getLMK);
		
		return containingTableOpt
			.map(containingTable -> putNodeIntoTable(root, lmi, logicModel, containingTable))
			.orElseGet(() -> putNode(lmi, root));
	}
	
	private @NonNull LMKTreeRoot putNodeIntoTable(
		@NonNull LMKTreeRoot root,
		@NonNull LogicModelItem lmi,
		@NonNull Map<String, LogicModelItem> logicModel,
		@NonNull LMK containingTable
	) {
		// Inserts the containing table first, which recursively inserts its own enclosing tables.
		// The recursion ends at a table with no enclosing table.
		LMKTreeRoot parentTableNode = insert(root, logicModel.get(containingTable.toExternalForm()), logicModel);
		if (parentTableNode != null) { // Always != null
			return putNode(lmi, parentTableNode);
		}

		return putNode(lmi, root);
	}
	
	private static @NonNull LMKTreeRoot putNode(@NonNull LogicModelItem lmi, LMKTreeRoot parentTableNode) {
		// A table returns its own node so that items inside it can be attached there. Other items
		// return the node they were added to.
		if (lmi instanceof Table) {
			LMKTreeNode tableNode = parentTableNode.putChildTable(LMK.parse(lmi.getName()));
			return tableNode;
		} else {
			parentTableNode.addChildItem(LMK.fromLogicModelItem(lmi));
		}
		return parentTableNode;
	}
}
