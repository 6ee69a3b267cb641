/*
 * Bundles a named model with its logic model, wizard display model and expert display model, as
 * read from XML by the nested factory. The initialize methods each forward to the matching
 * sub-model, passing along the shared maps. Only initializeLogicModel adds a check of its own, on
 * the model name.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModel;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModel;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Form;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A Model is represented by this class.
 */
public class ModelRoot {

	/**
	 * Taken from the element's name attribute; the value is not checked here.
	 */
	private String name = null;

	private LogicModel logicModel = null;

	private WizardDisplayModel wizardDisplayModel = null;

	private ExpertDisplayModel expertDisplayModel = null;

	public ModelRoot(String name, LogicModel logicModel, WizardDisplayModel wizardDisplayModel,
					 ExpertDisplayModel expertDisplayModel) {
		this.name = name;
		this.logicModel = logicModel;
		this.wizardDisplayModel = wizardDisplayModel;
		this.expertDisplayModel = expertDisplayModel;
	}

	public String getName() {
		return name;
	}

	public LogicModel getLogicModel() {
		return logicModel;
	}

	public WizardDisplayModel getWizardDisplayModel() {
		return wizardDisplayModel;
	}

	public ExpertDisplayModel getExpertDisplayModel() {
		return expertDisplayModel;
	}


	/**
	 * The name check is deferred to this point: a null or empty name is reported before the logic
	 * model is touched, as InvalidModelException.
	 */
	public void initializeLogicModel(Map<String, LogicModelItem> logicModelItems, List<PersistenceReadDTO> persistenceReadDTOs, boolean verbose) throws InvalidModelException {
		if (name != null && !name.isEmpty()) {
			logicModel.initializeLogicModel(logicModelItems, persistenceReadDTOs, verbose);
		} else {
			throw new InvalidModelException("No name specified for TMO model!");
		}
	}

	public void initializeReferences(Map<String, LogicModelItem> lm) throws InvalidModelException {
		// The map passed in is handed unchanged to the logic model, which passes it on to each
		// top-level item.
		logicModel.initializeReferences(lm);
	}

	public void initializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems, Map<String, Form> wizardDisplayModelItems) throws InvalidModelException {
		wizardDisplayModel.initializeWizardDisplayModel(logicModelItems, wizardDisplayModelItems);
	}

	public void initializeExpertDisplayModel(Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {
		expertDisplayModel.initializeExpertDisplayModel(logicModelItems);
	}

	/**
	 * Reads a model element. Each child is parsed by the parser registered for its element name
	 * and put into one of the three sub-model slots according to the result's type. A repeated
	 * child of the same type overwrites the earlier one. A missing child leaves its slot null, so
	 * the matching initialize call later fails with NullPointerException.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final List<Element> elements = element.getChildren();
			LogicModel logicModel = null;
			WizardDisplayModel wizardDisplayModel = null;
			ExpertDisplayModel expertDisplayModel = null;
			for(final Element subElement : elements) {
				try {
					final String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					if(ref instanceof LogicModel) {
						logicModel = (LogicModel) ref;
					} else if(ref instanceof WizardDisplayModel) {
						wizardDisplayModel = (WizardDisplayModel) ref;
					} else if(ref instanceof ExpertDisplayModel) {
						expertDisplayModel = (ExpertDisplayModel) ref;
					} else {
						// Any other parsed type aborts the whole parse.
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					// A missing parser is reported as ElementParserException naming the child
					// element.
					throw new ElementParserException(
							"could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// The model name comes from the element's name attribute and is only checked later, in
			// initializeLogicModel.
			return new ClassObjectPair(
					ModelRoot.class,
					new ModelRoot(element.getAttributeValue("name"), logicModel, wizardDisplayModel, expertDisplayModel));
		}
	}

}
