/*
 * Models a yes/no field whose default comes either from a fixed value or from whether any data
 * already exists under a referenced item. The referenced item is named in the constructor and
 * initialized in additionalInitializeReferences, and getDefaultValue then uses it. That default is
 * computed on demand by walking the referenced item and its descendants in the data model. The XML
 * factory reads the flags from attributes and collects the child validators, which it attaches
 * after construction.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Bool extends LogicModelItem implements LogicModelItem.PreselectionItem {


	/**
	 * Fixed default from the default attribute, or null when the attribute is absent, in which
	 * case defaultReference may supply one.
	 */
	private final Object defaultValue;
	private final boolean hasInitialGreenState;
	/**
	 * Set only when a default-ref name is given; while null, no reference-based default is
	 * computed.
	 */
	private Reference defaultReference;
	private final boolean isPreselectionItem;

	public Bool(
		final String name,
		final String persistenceKeyTemplate,
		final Boolean defaultValue,
		final String defaultRelRefName,
		final boolean readonly,
		final String importPrevious,
		final boolean hasInitialGreenState,
		final boolean readonlyIfTransparent,
		final boolean barcode,
		final boolean isPreselectionItem) {
		super(name, null, persistenceKeyTemplate, readonly, importPrevious, readonlyIfTransparent, barcode, new SimpleValuePersistenceHint());
		this.defaultValue = defaultValue;
		if (defaultRelRefName != null) {
			this.defaultReference = new Reference(defaultRelRefName, true);
		}
		this.hasInitialGreenState = hasInitialGreenState;
		this.isPreselectionItem = isPreselectionItem;
	}

	@Override
	protected void additionalInitializeReferences(final Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		// Skipped when no default-ref was configured; the default reference is initialized before
		// the base class does its own reference setup.
		if (defaultReference != null) {
			defaultReference.initializeReference(logicModel, this, false);
		}
		super.additionalInitializeReferences(logicModel);
	}

	@Override
	protected ModelItemDTO getDefaultValue(ProtectedMap dataModel, final String dataModelKey) {
		// An explicit default always takes precedence over the reference-based one.
		if (defaultValue != null) {
			return new ModelItemDTO(this.defaultValue);
		}
		// The reference-based default applies only while the data model allows active validations;
		// otherwise, and when neither source is set, null is returned. Example: default-ref names
		// an item whose non-readonly child holds a value, so the result is a DTO with true.
		if (defaultReference != null && dataModel.allowActiveValidations()) {
			boolean valuesExist = hasExistingData(dataModel, defaultReference.getReference(), dataModelKey);
			return new ModelItemDTO(valuesExist);
		}
		return null;
	}

	@Override
	protected boolean hasAnInitialGreenState() {
		// Only a configured true forces the green initial state; false defers to the base class
		// rather than forcing it off.
		if (hasInitialGreenState) {
			return hasInitialGreenState;
		}
		return super.hasAnInitialGreenState();
	}

	@Override public boolean isPreselectionItem() {
		return isPreselectionItem;
	}

	/**
	 * Checks if data for the given item, or for any of its children exist
	 */
	private boolean hasExistingData(ProtectedMap dataModel, LogicModelItem lmi, String dataModelKey) {
		// Check if item itself has data
		ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(lmi.getName(), dataModelKey));
		// A readonly item never counts as having data itself, and a null DTO or null value counts
		// as empty, but the children of a readonly item are still searched below.
		if (!lmi.isReadonly() && miDTO != null && miDTO.getValue() != null) {
			return true;
		}
		// Check if any children have data
		if (lmi.getChildren() != null) {
			// Depth-first search that stops at the first descendant with data, using the same
			// dataModelKey at every level; a child that is not a LogicModelItem would fail the
			// cast with ClassCastException.
			for (Object element : lmi.getChildren()) {
				LogicModelItem childItem = (LogicModelItem)element;
				if (hasExistingData(dataModel, childItem, dataModelKey)) {
					return true;
				}
			}
		}
		return false;
	}

	public static class XMLFactory implements ElementParser {

		public XMLFactory() {
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			// Every child element must parse to a Validator; any other result, or a child with no
			// registered parser, aborts with ElementParserException.
			List<Validator> validators = new ArrayList<>();
			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof Validator) {
						validators.add((Validator)ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			Engine.setMandatory(element, validators);
			Boolean defaultValue = null;
			// Boolean.valueOf yields true only for the text true, ignoring case, so any other
			// value that is present becomes an explicit false default rather than no default.
			if (element.getAttribute("default") != null) {
				defaultValue = Boolean.valueOf(element.getAttributeValue("default"));
			}

			// Preselection is true when the attribute is missing, unlike the flags below, which
			// Boolean.valueOf turns into false when absent.
			boolean isPreselectionItem = true;
			if (element.getAttribute("preselection") != null) {
				isPreselectionItem = Boolean.parseBoolean(element.getAttributeValue("preselection"));
			}
			Bool result = new Bool(
				element.getAttributeValue("name"),
				element.getAttributeValue("pKey"),
				defaultValue,
				element.getAttributeValue("default-ref"),
				Boolean.valueOf(element.getAttributeValue("readonly")),
				element.getAttributeValue("import"),
				Boolean.valueOf(element.getAttributeValue("has-initial-green-state")),
				Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
				Boolean.valueOf(element.getAttributeValue("barcode")),
				isPreselectionItem);

			for (Validator validator : validators) {
				result.addValidator(validator);
			}
			return (new ClassObjectPair(Bool.class, result));
		}

	}

}
