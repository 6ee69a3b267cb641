/*
 * Holds the ordered top-level items of a logic model and runs model-wide passes over them. The
 * nested XMLFactory builds the model from an XML element. The constructor also collects every
 * top-level Module into a separate list. initializeLogicModel walks the top-level items in order,
 * passing the Module returned by each item into the call for the next. initializeReferences hands
 * each item the shared name-to-item map. visit does a depth-first walk of the whole tree, parent
 * before children.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.util.LogicModelVisitor;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The logic model is a tree of {@link ch.fendenix.tax.common.engine.LogicModelItem}s.
 */
public class LogicModel {

	/**
	 * The Modules among topLevelItems, in the same order, collected once by the constructor.
	 */
	private List<Module> moduls = null;

	private List<LogicModelItem> topLevelItems = null;

	/**
	 * The given list is stored as is, not copied, so later changes by the caller show through
	 * getTopLevelItems but not through getModuls, which is a snapshot taken here.
	 */
	public LogicModel(List<LogicModelItem> topLevelItems) {
		if (topLevelItems == null) {
			throw new NullPointerException("Top level items list cannot be null.");
		}
		this.topLevelItems = topLevelItems;
		moduls = new ArrayList<>();
		for (LogicModelItem item : topLevelItems) {
			if (item instanceof Module) {
				moduls.add((Module) item);
			}
		}
	}

	public List<Module> getModuls() {
		return moduls;
	}

	public List<LogicModelItem> getTopLevelItems() {
		return topLevelItems;
	}

	public void initializeLogicModel(
			Map<String, LogicModelItem> logicModelItems, List<PersistenceReadDTO> persistenceReadDTOs, boolean verbose)
		throws InvalidModelException {
		// The log map exists only when verbose is set; otherwise every item receives null.
		Map<String, String> verboseLog = verbose ? new HashMap<String, String>() : null;
		Module prevModule = null;
		for (LogicModelItem lmi : topLevelItems) {
			// Each item is called with an empty string and 0, and gets the module returned by the
			// previous item, so reordering topLevelItems changes what each item sees.
			prevModule = lmi.initializeLogicModel(logicModelItems, persistenceReadDTOs, "", 0, prevModule, verboseLog);
		}
	}

	public void initializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		if (topLevelItems != null) {
			for (LogicModelItem lmi : topLevelItems) {
				lmi.initializeReferences(logicModel);
			}
		}
	}

	public void visit(@NonNull LogicModelVisitor visitor) {
		if (visitor == null) {
			throw new NullPointerException("Model visitor cannot be null.");
		}
		for (LogicModelItem item : topLevelItems) {
			visit(visitor, item);
		}
	}

	/**
	 * Pre-order walk: the visitor sees an item before any of its children, and a null child list
	 * is treated as a leaf.
	 */
	private void visit(LogicModelVisitor visitor, LogicModelItem item) {
		assert visitor != null && item != null;
		visitor.accept(item);
		List<LogicModelItem> children = item.getChildren();
		if (children != null) {
			for (LogicModelItem child : children) {
				visit(visitor, child);
			}
		}
	}

	/**
	 * Builds a LogicModel from an XML element. Each child element is parsed by the parser
	 * registered under its element name, and every result must be a LogicModelItem; items keep
	 * document order.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull
		ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
			throws ElementParserException {
			final List<Element> elements = element.getChildren();
			final List<LogicModelItem> childItems = new ArrayList<>(elements.size());
			for (final Element subElement : elements) {
				try {
					final String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					if (ref instanceof LogicModelItem) {
						childItems.add((LogicModelItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					// A missing parser is rethrown as ElementParserException naming the element,
					// so callers only handle one exception type.
					throw new ElementParserException(
						"could not locate parser for " + subElement.getName(), pnre);
				}
			}

			return new ClassObjectPair(LogicModel.class, new LogicModel(childItems));
		}
	}
}
