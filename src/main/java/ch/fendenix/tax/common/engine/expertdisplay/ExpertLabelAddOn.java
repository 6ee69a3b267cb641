/*
 * Attaches to a label the current value of one logic model item, together with that item's option
 * list and converter. XMLFactory accepts only converter child elements. It hands the element and
 * the converter to ExpertDisplayUtil.parseInputType and builds the add-on from the value attribute
 * and the resulting converter. additionalInitialization must run before getLabelAddOnDTO, because
 * it resolves the configured name into the logicModelItem used to build the data key.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * additional component of label in expert mode
 */
public class ExpertLabelAddOn extends ExpertDisplayModelItem {

  /**
   * Name of the referenced logic model item, taken from the value attribute.
   */
  private final String logicModelItemName;

  /**
   * Set only by additionalInitialization; null until then.
   */
  private LogicModelItem logicModelItem;

  private final AbstractConverter rendererAndInputValidator;

  public ExpertLabelAddOn(
    String logicModelItemName,
    AbstractConverter rendererAndInputValidator) {

    super(null, ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES, true);
    this.logicModelItemName = logicModelItemName;
    this.rendererAndInputValidator = rendererAndInputValidator;
  }

  @Override
  public List<ExpertDisplayModelItem> getChildren() {
    // The add-on has no children and returns null rather than an empty list.
    return null;
  }

  @Override
  protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems,
    Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

    // Fails when no name was configured or when the name does not resolve in logicModelItems.
    if (logicModelItemName == null || logicModelItems.get(logicModelItemName) == null) {
      throw new InvalidModelException("invalid reference in: " + this.getClass()
        .getName() + " value=" + logicModelItemName);
    }

    logicModelItem = logicModelItems.get(logicModelItemName);
  }

  /**
   * Uses the request's own access key; the overload below lets a caller supply a different key.
   */
  public ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO getLabelAddOnDTO(
    ExpertDisplayModel.RequestContext requestContext) {

    return getLabelAddOnDTO(requestContext, requestContext.getFormAccessKey());
  }

  public ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO getLabelAddOnDTO(
    ExpertDisplayModel.RequestContext requestContext,
    String formAccessKey) {

    // One data key, derived from the item and the access key, drives both the option lookup and
    // the value lookup.
    String dmk = ExpertDisplayUtil.getModelItemKey(logicModelItem, formAccessKey);

    OptionItemsDTO optionItems = null;

    // Options are loaded only for select items; for any other kind of item optionItems stays null.
    if (logicModelItem instanceof LogicModelItem.SelectItem) {
      optionItems = ((LogicModelItem.SelectItem) logicModelItem).getOptionItems(requestContext
        .getDataModel(), dmk);
    }

    ModelItemDTO miDTO = requestContext.getDataModel().get(dmk);

    // A key with no entry in the data model yields a null value rather than an error.
    Object value = miDTO != null ? miDTO.getValue() : null;

    return new ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO(
      value,
      rendererAndInputValidator,
      optionItems);
  }

  public static class XMLFactory implements ElementParser {

    @Override
    public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
      throws ElementParserException {

      List<Element> elements = element.getChildren();

      AbstractConverter converter = null;

      for (Element subElement : elements) {
        try {

          String subElementName = subElement.getName();

          ElementParser parser = factory.getParser(subElementName);

          ClassObjectPair cop = parser.parse(subElement, factory);

          Object ref = cop.getObject();

          if (ref instanceof AbstractConverter) {
            // If several converter children are present, the last one wins. The converter stays
            // null when there are none.
            converter = (AbstractConverter) ref;

          } else {
            throw new ElementParserException("invalid child element type: " + ref);
          }
        } catch (ParserNotRegisteredException pnre) {
          throw new ElementParserException("could not locate parser for " + subElement.getName(),
            pnre);
        }
      }

      // The final converter is the one returned by parseInputType, given the element and the
      // converter parsed from the children.
      ExpertDisplayUtil.TypeAndConverter typeAndConverter = ExpertDisplayUtil.parseInputType(
        element, converter);

      return new ClassObjectPair(ExpertLabelAddOn.class,
        new ExpertLabelAddOn(
          element.getAttributeValue("value"),
          typeAndConverter.converter));
    }
  }
}
