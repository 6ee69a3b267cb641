/*
 * Represents a module node of the logic model that groups child items and carries a title plus
 * flags for transparency, disabling, navigation and state importance, read through getters. The
 * nested XMLFactory parses child elements into child items and validators, maps element attributes
 * to the flags and attaches the validators once the module is built. State events are forwarded to
 * dataChanged only when the listen-to-state-events flag is set.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Module extends LogicModelItem {

	private final String title;
	/**
	 * Defaults to true when the XML attribute is absent, while the other flags set by XMLFactory
	 * default to false.
	 */
	private final boolean importantState;

	private final boolean transparentIfNotReleasable;
	private final boolean transparentIfNotReleased;
	private final boolean transparentIfReleased;
	private final boolean disabledIfCd;
	private final boolean disabledIfOnline;
	/**
	 * Decides whether stateChanged forwards to dataChanged; it has no getter.
	 */
	private final boolean listenToStateEvents;
	private final boolean transparentIfReceipted;
	private final boolean noNavigation;


	public Module(String name, String title, List<LogicModelItem> children, String persistenceKeyTemplate,
			boolean importantState, boolean transparentIfNotReleasable, boolean transparentIfNotReleased,
			boolean transparentIfReleased, boolean disabledIfCd, boolean disabledIfOnline, boolean listenToStateEvents,
			boolean readonlyIfTransparent, boolean barcode, boolean transparentIfReceipted,
		boolean noNavigation) {
		// Passes the children list as given, which XMLFactory leaves null when the element has no
		// children; readonlyIfTransparent and barcode go only to the superclass and are not stored
		// here.
		super(name, children, persistenceKeyTemplate, false, "false", readonlyIfTransparent, barcode,
				new SimpleValuePersistenceHint());

		this.title = title;
		this.importantState = importantState;
		this.transparentIfNotReleasable = transparentIfNotReleasable;
		this.transparentIfNotReleased = transparentIfNotReleased;
		this.transparentIfReleased = transparentIfReleased;
		this.disabledIfCd = disabledIfCd;
		this.disabledIfOnline = disabledIfOnline;
		this.listenToStateEvents = listenToStateEvents;
		this.transparentIfReceipted = transparentIfReceipted;
		this.noNavigation = noNavigation;
	}

	public String getTitle() {
		return title;
	}


	@Override
	public boolean isImportantState() {
		return importantState;
	}

	public boolean isTransparentIfNotReleasable() {
		return transparentIfNotReleasable;
	}

	public boolean isTransparentIfNotReleased() {
		return transparentIfNotReleased;
	}

	public boolean isTransparentIfReleased() {
		return transparentIfReleased;
	}

	public boolean isDisabledIfCd() {
		return disabledIfCd;
	}

	public boolean isDisabledIfOnline() {
		return disabledIfOnline;
	}

	public boolean isTransparentIfReceipted() {
		return transparentIfReceipted;
	}

	public boolean isNoNavigation() {
		return noNavigation;
	}

	/**
	 * With listenToStateEvents false the event is dropped, as the superclass implementation is not
	 * called; when true it is handled exactly like a data change for the same key and values.
	 */
	@Override
	public void stateChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		if (this.listenToStateEvents) {
			this.dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
		}
	}

	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
				throws ElementParserException {
			List<Element> elements = element.getChildren();
			// Null for an element without children; once any child exists it is a list, which
			// stays empty if every child turns out to be a validator.
			List<LogicModelItem> childItems = !elements.isEmpty() ? new ArrayList<>() : null;
			List<Validator> validators = new ArrayList<>();
			for (Element subElement : elements) {

				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);

					Object ref = cop.getObject();
					// Each child must parse to a LogicModelItem or a Validator; anything else, or
					// an element with no registered parser, aborts parsing with
					// ElementParserException.
					if (ref instanceof LogicModelItem) {
						childItems.add((LogicModelItem) ref);
					} else if (ref instanceof Validator) {
						validators.add((Validator) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// Parsed only when the attribute exists, so a missing attribute keeps true while any
			// value other than true, ignoring case, gives false.
			boolean importantState = true;
			if (element.getAttribute("is-state-important") != null) {
				importantState = Boolean.parseBoolean(element.getAttributeValue("is-state-important"));
			}

			// The title falls back to the name attribute when absent. The remaining flags default
			// to false because Boolean.valueOf and Boolean.parseBoolean return false for null; for
			// example disabled-if-cd="TRUE" gives true and a missing attribute gives false.
			Module result = new Module(element.getAttributeValue("name"),
					(element.getAttributeValue("title") == null) ? element.getAttributeValue("name") : element.getAttributeValue("title"),
					childItems, element.getAttributeValue("pKey"),
					importantState,
					Boolean.valueOf(element.getAttributeValue("transparent-if-not-releasable")),
					Boolean.valueOf(element.getAttributeValue("transparent-if-not-released")),
					Boolean.valueOf(element.getAttributeValue("transparent-if-released")),
					Boolean.valueOf(element.getAttributeValue("disabled-if-cd")),
					Boolean.valueOf(element.getAttributeValue("disabled-if-online")),
					Boolean.valueOf(element.getAttributeValue("listen-to-state-events")),
					Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
					Boolean.parseBoolean(element.getAttributeValue("barcode")),
					Boolean.parseBoolean(element.getAttributeValue("transparent-if-receipted")),
					Boolean.parseBoolean(element.getAttributeValue("no-navigation")));
			// Validators are attached only after construction because addValidator is called on
			// the built module, in the order their elements appeared.
			for (Validator validator : validators) {
				result.addValidator(validator);
			}
			return new ClassObjectPair(Module.class, result);
		}

	}
}
