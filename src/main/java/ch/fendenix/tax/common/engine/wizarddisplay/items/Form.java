package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WTableEntryAccessor;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container for child items.
 * 
 */
public class Form extends WizardDisplayModelItem implements WTableEntryAccessor {
  // ------------------------------------------------------------------------
  // Constants
  // ------------------------------------------------------------------------

  private static final Logger LOG = LoggerFactory.getLogger(Form.class);

  // ------------------------------------------------------------------------
  // Variables
  // ------------------------------------------------------------------------

  /** The unique name of the form. */
  private final String name;

  /**
   * This header string is the "internal" header. It's used as default value for the translation
   * into the 'real' header. This 'real' header is available in {@link WizardDisplayInfoDTO}.
   */
  private final String header;

  /** The help item. */
  private final Help help;

  /** All header-addon {@link LabelAddOn}. */
  private final List<LabelAddOn> headerAddOns;

  /** All child items of this form. */
  private final List<WizardDisplayModelItem> children;

  /** A list, which contains all logic-keys of the items which have to be touched. */
  private List<String> touchItemKeyList;

  /** The items that get used to determine the state to print. */
  private List<String> printStateItems;

  /** Optional header template of the form, may be null. */
  private final String headerTemplate;

  /** The add-ons used by the header template. */
  private final List<FormHeaderTemplateAddOn> headerTemplateAddOns;

  /** Defines if this FORM is an 'extra' form (similar to a shadowed form). */
  private final boolean extraFrom;

  /**
   * This UNIQUE-ID-Counter is unique for the Output-Display. <b>Do NOT use this UniqueID for the
   * input process, we automatically start at Integer.MAX_VALUE and go down!</b>
   */
  private final AtomicInteger nextOutputItemUniqueCounter = new AtomicInteger(Integer.MAX_VALUE);

  /**
   * This UNIQUE-ID-Counter is unique for the input process of this ONE form. <b>The value is always
   * increased by one.</b>
   */
  private final AtomicInteger nextInputItemUniqueCounter = new AtomicInteger(0);

  /** Tells if the first item on the form should get the focus. */
  private final boolean autoSetFocus;

  // ------------------------------------------------------------------------
  // Methods
  // ------------------------------------------------------------------------

  /**
   * Creates a new form.
   * 
   * @param name name of the form
   * @param header internal header, used as default value of the form
   * @param help the help item.
   * @param headerAddOns the list of 'addon labels'
   * @param touchItemKey comma separated keys of the items to touch
   * @param printStateItemKeys items to calc state
   * @param headerTemplateAddOns the template
   * @param autoSetFocusValue value from XML
   * @param headerTemplate the header template, may be null
   * @param children all children elements, may be null
   * @param extraForm is an extra form
   */
  public Form(String name, String header, Help help, List<LabelAddOn> headerAddOns, String touchItemKey,
      String printStateItemKeys, List<WizardDisplayModelItem> children, String headerTemplate,
      List<FormHeaderTemplateAddOn> headerTemplateAddOns, boolean extraForm, boolean autoSetFocusValue) {
    // children may be null (a form element without child elements); getFormInfo then sends null
    // children.
    this.children = children;
    this.name = name;
    this.header = header;
    this.help = help;
    this.headerAddOns = headerAddOns;
    // A null or empty attribute leaves the list null, and every reader checks for null. Tokens are
    // trimmed, so "a, b" gives "a" and "b", and "a,,b" gives only "a" and "b".
    if (touchItemKey != null && !touchItemKey.isEmpty()) {
      touchItemKeyList = new ArrayList<>();
      StringTokenizer st = new StringTokenizer(touchItemKey, ",");
      while (st.hasMoreTokens()) {
        touchItemKeyList.add(st.nextToken().trim());
      }
    }

    if (printStateItemKeys != null && !printStateItemKeys.isEmpty()) {
      printStateItems = new ArrayList<>();
      StringTokenizer st = new StringTokenizer(printStateItemKeys, ",");
      while (st.hasMoreTokens()) {
        printStateItems.add(st.nextToken().trim());
      }
    }

    this.headerTemplate = headerTemplate;
    this.headerTemplateAddOns = headerTemplateAddOns;
    this.extraFrom = extraForm;
    this.autoSetFocus = autoSetFocusValue;
  }

  @Override 
  public List<WizardDisplayModelItem> getChildren() {
    return children;
  }

  /**
   * Gets the name.
   * 
   * @return Returns the name.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * The header of the form.
   * 
   * @return header
   */
  public String getHeader() {
    return header;
  }

  /**
   * Tells if this form is an 'extra' form.
   * @return true if it's an extra form
   */
  public boolean isExtraFrom() {
    return extraFrom;
  }

  /**
   * Builds the form DTO. Empty add-on, child and template lists are sent as null, never as empty
   * lists.
   */
  @Override
  @SuppressWarnings("unchecked")
  public WizardDisplayInfoDTO.FormItemDTO getFormInfo(ProtectedMap dataModel, String key) {

    // touch all items!
    dataModel.touch(key);
    // Touch keys are relative and are merged with the current key, so a table form touches the
    // items of its own row.
    if (touchItemKeyList != null) {
      for (Object element : touchItemKeyList) {
        String touchItem = element.toString();
        dataModel.touch(EngineUtil.mergeModelKey(touchItem, key));
      }
    }

    // calc the state
    int printState = 1;
    // If no print-state items are configured, the state stays 1. An invalid key is logged with the
    // form name and then fails the whole call.
    try {
      printState = calcState(printStateItems, dataModel, key);
    } catch (InvalidModelItemKeyException e) {
      LOG.warn("invalid printStateItem in " + getName());
      throw new RuntimeException(e);
    }

    // Kopfbereich
    List<WizardDisplayInfoDTO.LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();
    if (headerAddOns != null) {
      for (LabelAddOn element : headerAddOns) {
        WizardDisplayInfoDTO.LabelAddOnDTO formInfo = element.getFormInfo(dataModel, key);
        if (formInfo != null) {
          labelAddOnDTOs.add(formInfo);
        }
      }
    }
    if (labelAddOnDTOs.isEmpty()) {
      labelAddOnDTOs = null;
    }

    // generate helpDTO
    WizardDisplayInfoDTO.HelpItemDTO helpDTO = null;
    if (help != null) {
      Object formInfo = help.getFormInfo(dataModel, key);
      if (formInfo != null) {
        helpDTO = (WizardDisplayInfoDTO.HelpItemDTO) formInfo;
      }
    }

    // child-items
    List<WizardDisplayInfoDTO.AbstractItemDTO> childrenDTO = null;
    if (this.getChildren() != null) {
      childrenDTO = new ArrayList<>();
      for (WizardDisplayModelItem element : getChildren()) {
        WizardDisplayInfoDTO.AbstractItemDTO childDTO =
            (WizardDisplayInfoDTO.AbstractItemDTO) element.getFormInfo(dataModel, key);
        if (childDTO != null) {
          childrenDTO.add(childDTO);
        }
      }
      if (childrenDTO.isEmpty()) {
        childrenDTO = null;
      }
    }

    // headerTemplateAddOns
    List<WizardDisplayInfoDTO.FormHeaderTemplateAddOnDTO> headerTemplateAddOnDTOs = new ArrayList<>();
    if (headerTemplateAddOns != null) {
      for (FormHeaderTemplateAddOn templateAddon : headerTemplateAddOns) {
        Object formInfo = templateAddon.getFormInfo(dataModel, key);
        if (formInfo != null) {
          headerTemplateAddOnDTOs.add((WizardDisplayInfoDTO.FormHeaderTemplateAddOnDTO) formInfo);
        }
      }
    }
    if (headerTemplateAddOnDTOs.isEmpty()) {
      headerTemplateAddOnDTOs = null;
    }

    // transfer key correctly to the form (for table-forms the "last" parts
    // have to be removed)
    String editOut = key;
    // For a key that ends with a table index, the last two key parts are removed. The form then
    // gets the key without its row suffix as its edit key.
    if (EngineUtil.endsWithTableIndex(key)) {
      editOut = EngineUtil.removeLastKeyPart(editOut);
      editOut = EngineUtil.removeLastKeyPart(editOut);
    }
    WizardDisplayInfoDTO.FormItemDTO formItem = new WizardDisplayInfoDTO.FormItemDTO(getUniqueItemIdentifier(), 1,
        printState, name, header, helpDTO, labelAddOnDTOs, childrenDTO, editOut, headerTemplate,
        headerTemplateAddOnDTOs, autoSetFocus);
    return formItem;
  }

  /**
   * Runs at model setup, so an unknown touch key stops loading the model instead of failing when
   * the form is shown. Touch keys are checked here as written, before any merge with a table key.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems)
      throws InvalidModelException {

    // Touch-Keys checken
    if (touchItemKeyList != null) {
      for (Object key : touchItemKeyList) {

        if (logicModelItems.get(key) == null) {
          throw new InvalidModelException("invalid touch-reference in label (key=" + key + ")");
        }
      }
    }

    // AddOnList
    if (headerAddOns != null) {
      for (LabelAddOn element : headerAddOns) {
        element.additionalInitializeWizardDisplayModel(logicModelItems);
      }
    }
  }

  /**
   * Combines the states of the listed items into one header state. A null or empty list gives 1.
   */
  private int calcState(List<String> items, ProtectedMap dataModel, String tableKey) {
    int state = 1;

    if (items != null && !items.isEmpty()) {
      int maxPropagateableState = 1;
      // minState starts at 12 and drops to any state that is not more important than the current
      // one. maxPropagateableState starts at 1 and only rises to propagatable states.
      int minState = 12;

      // iterate over all items
      for (String currentItem : items) {
        // States are read with getWithoutTouch, unlike the explicit touch calls in getFormInfo.
        // The item keys are merged with the table key.
        ModelItemDTO miDTO = dataModel.getWithoutTouch(EngineUtil.mergeModelKey(currentItem, tableKey));
        int newState = miDTO.getState();

        // max of propagateable-state
        if (ModelItemDTO.isPropagatableState(newState)) {
          if (ModelItemDTO.isMoreImportantState(newState, maxPropagateableState)) {
            maxPropagateableState = newState;
          }
        }

        // min of all states
        if (!ModelItemDTO.isMoreImportantState(newState, minState)) {
          minState = newState;
        }
      }

      if (!ModelItemDTO.isPropagatableState(minState)) {
        // the min item is non-propagatable (for example hidden, readonly), so
        // it is used for calculating the header-state
        state = minState;
      } else {
        // otherwise the max of the propagateable-states is the final state.
        state = maxPropagateableState;
      }
    }
    return state;
  }

  /**
   * XML-Parser.
   */
  public static class XMLFactory implements ElementParser {

    @Override 
    public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
        throws ElementParserException {
      List<Element> elements = element.getChildren();

      List<WizardDisplayModelItem> childItems = null;
      List<LabelAddOn> labelAddOns = new ArrayList<>();
      List<FormHeaderTemplateAddOn> headerTemplateAddOns = new ArrayList<>();

      if (!elements.isEmpty()) {
        childItems = new ArrayList<>();
      }
      // Each child element is parsed by the parser registered under its element name. An
      // unregistered name fails the parse.
      for (Element subElement : elements) {
        try {
          String subElementName = subElement.getName();
          ElementParser parser = factory.getParser(subElementName);

          ClassObjectPair cop = parser.parse(subElement, factory);
          Object ref = cop.getObject();

          // cast to correct type
          if (ref instanceof LabelAddOn) {
            labelAddOns.add((LabelAddOn) ref);
          } else if (ref instanceof FormHeaderTemplateAddOn) {
            headerTemplateAddOns.add((FormHeaderTemplateAddOn) ref);
          } else if (ref instanceof WizardDisplayModelItem) {
            childItems.add((WizardDisplayModelItem) ref);
          } else {
            throw new ElementParserException("invalid child element type: " + ref);
          }
        } catch (ParserNotRegisteredException pnre) {
          throw new ElementParserException("could not locate parser for "
              + subElement.getName(), pnre);
        }
      }

      // Backwards-Compatibility.
      // Ein Header-Add-On-Attribut wird direkt als LabelAddOn eingehaengt!
      if (labelAddOns.isEmpty() && element.getAttribute("header-add-on") != null) {
        labelAddOns.add(new LabelAddOn(element.getAttributeValue("header-add-on")));
      }
      if (labelAddOns.isEmpty()) {
        labelAddOns = null;
      }

      // Prefixed
      if (element.getAttributeValue("viewId") != null) {
        throw new ElementParserException("viewId of Form can't be defined, it's always the 'nav_' + DMK.replaceAll('.', '_').toLowerCase(); "
            + element.getAttributeValue("name"));
      }

      String headerTemplate = element.getAttributeValue("header-template");
      // A missing or empty header-template also drops any parsed template add-ons. Without a
      // template they are never sent.
      if (headerTemplate == null || "".equals(headerTemplate)) {
        headerTemplate = null;
        headerTemplateAddOns = null;
      }

      Help help = null;
      if (element.getAttribute("help") != null) {
        help = new Help(element.getAttributeValue("help"));
      }

      // extraForm defaults to false and autoSetFocus to true when the attribute is absent.
      boolean extraForm = ExpertDisplayUtil.getBoolean(element.getAttributeValue("extraForm"), false);

      boolean autoSetFocus = ExpertDisplayUtil.getBoolean(element.getAttributeValue("autoSetFocus"), true);

      return new ClassObjectPair(Form.class, new Form(
          element.getAttributeValue("name"),
            element.getAttributeValue("header"),
            help,
            labelAddOns,
            element.getAttributeValue("touch"),
            element.getAttributeValue("printStateItems"),
            childItems,
            headerTemplate,
            headerTemplateAddOns,
            extraForm,
            autoSetFocus));
    }
  }

  @Override 
  public String toString() {
    return "Form [" + name + "] " + header;
  }

  /**
   * Output ids count down from Integer.MAX_VALUE and input ids count up from 0. The two ranges do
   * not collide until about 2^31 ids have been issued on one form, and the AtomicInteger makes
   * each id unique across threads.
   */
  @SuppressWarnings("javadoc")
  public int nextGUIItemUniqueId() {
    return nextOutputItemUniqueCounter.getAndDecrement();
  }

  @SuppressWarnings("javadoc")
  public int nextInputItemUniqueId() {
    return nextInputItemUniqueCounter.getAndIncrement();
  }
}
