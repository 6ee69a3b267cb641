package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.TranslatedLabelConverter;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Dies ist ein Zusatztext beim 'template-header' eines Objects.
 */
public class FormHeaderTemplateAddOn extends WizardDisplayModelItem {
  // ------------------------------------------------------------------------
  // Constants
  // ------------------------------------------------------------------------

  /**
   * Liest aus, wie der 'value' geholt werden soll.
   */
  @SuppressWarnings("javadoc")
  public enum ResolverMethod {
    DIRECT, TRANSLATE
  }

  // ------------------------------------------------------------------------
  // Variables
  // ------------------------------------------------------------------------

  /** The referenced Model-Item. */
  private LogicModelItem refModelItem;

  /** Used to validate a value. */
  private final TranslatedLabelConverter rendererValidator = new TranslatedLabelConverter();

  /** Used to define how to resolve the value to render. */
  private final ResolverMethod resolverMethod;

  /** The logic model item key. */
  private final String logicModelItemName;

  /**
   * The translation key, used as value if no logic model item is referenced.
   */
  private final String translationKey;

  // ------------------------------------------------------------------------
  // Methods
  // ------------------------------------------------------------------------

  /**
   * @param resolverMethod the method how this ADD-ON has to be resolved.
   * @param logicModelItemName the id to the logic-model
   * @param translationKey the translation key, may be null
   */
  public FormHeaderTemplateAddOn(ResolverMethod resolverMethod, String logicModelItemName,
      String translationKey) {
    this.resolverMethod = resolverMethod;
    this.logicModelItemName = logicModelItemName;
    this.translationKey = translationKey;
  }

  @Override 
  public List<WizardDisplayModelItem> getChildren() {
    return null;
  }

  /**
   * An add-on without 'ref' (logicModelItemName null) uses its translation key; one with an
   * unknown key throws, and model loading stops.
   */
  @Override
  public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems)
      throws InvalidModelException {
    // Suchen der referenzierten Model-Items
    if (logicModelItemName == null) {
      // Nur der Wert ist definiert
      refModelItem = null;
    } else if (logicModelItems.get(logicModelItemName) != null) {
      refModelItem = logicModelItems.get(logicModelItemName);
    } else {
      throw new InvalidModelException("invalid value-reference in item: " + logicModelItemName);
    }
  }

  /**
   * With a reference, the value comes from the data model under the key merged with the current
   * key. A missing entry leaves the value null, while a null item value becomes "".
   */
  @Override
  public WizardDisplayInfoDTO.FormHeaderTemplateAddOnDTO getFormInfo(ProtectedMap dataModel, String key) {
    Object value = null;
    OptionItemsDTO optionItems = null;

    if (logicModelItemName != null) {
      ModelItemDTO dto = dataModel.get(EngineUtil.mergeModelKey(logicModelItemName, key));
      // create option-items
      if (dto != null && refModelItem instanceof LogicModelItem.SelectItem) {
        optionItems = ((LogicModelItem.SelectItem) refModelItem).getOptionItems(dataModel,
            EngineUtil.mergeModelKey(logicModelItemName, key));
      }
      if (dto != null) {
        if (dto.getValue() == null) {
          value = "";
        } else {
          // Im Gegensatz zum Item selber wird der NORMALE Wert übergeben, nicht
          // die ClientDefinition !!!
          value = dto.getValue();
        }
      }
    } else {
      // Nur der Wert ist definiert
      value = translationKey;
    }

    return new WizardDisplayInfoDTO.FormHeaderTemplateAddOnDTO(resolverMethod, value,
        rendererValidator, optionItems);
  }

  // ----------------------------------------------------------------------------------
  // XML-Parser
  // ----------------------------------------------------------------------------------

  /**
   * XML-Parser.
   */
  public static class XMLFactory implements ElementParser {
    @Override 
    public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
        throws ElementParserException {
      ResolverMethod method = ResolverMethod.DIRECT;

      // Evtl. untergeordnete Items ?
      List<Element> elements = element.getChildren();
      // At most one child element is allowed; none is also accepted.
      if (elements.size() > 1) {
        throw new ElementParserException("invalid child element in: " + element);
      }

      // Refs
      String refItemName = element.getAttributeValue("ref");
      String propertyName = element.getAttributeValue("name");
      String methodName = element.getAttributeValue("method");

      // Konsistenz-Checks
      if ((refItemName != null && !"".equals(refItemName))
          && (propertyName != null && !"".equals(propertyName))) {
        throw new ElementParserException("Either property 'ref' or 'name' allowed");
      }

      // Gegen "method" checken
      if (propertyName != null) {
        // Property darf immer nur via TRANSLATE funktionieren.
        method = ResolverMethod.TRANSLATE;
      } else {
        try {
          // valueOf needs the exact constant name, e.g. "DIRECT". An absent method attribute
          // throws inside valueOf, so without 'name', 'method' is required and any other value
          // becomes an ElementParserException.
          method = ResolverMethod.valueOf(methodName);
          if (method == null) {
            method = ResolverMethod.TRANSLATE;
          }
        } catch (Exception e) {
          throw new ElementParserException("method not allowed: " + methodName);
        }
      }

      return new ClassObjectPair(FormHeaderTemplateAddOn.class, new FormHeaderTemplateAddOn(method,
          refItemName, propertyName));
    }
  }
}
