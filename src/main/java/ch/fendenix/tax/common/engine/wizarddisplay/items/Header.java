package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A label to display text. In opposite to the {@link Label} this item handles label for each column
 * in the underlying {@link Section}.
 * <p>
 * This item is always part of the 'column-definition-row' used for a {@link Table}.
 * </p>
 * 
 */
public class Header extends WizardDisplayModelItem {
  // ------------------------------------------------------------------------
  // Variables
  // ------------------------------------------------------------------------

  /** The unique name of the label item. */
  private final @NonNull String name;

  /** The colspan. */
  private final int colspan;

  /** List of state-items. */
  private final @Nullable List<String> stateKeyList;

  /** All header-addon {@link LabelAddOn}. */
  private final @Nullable List<LabelAddOn> headerAddOns;

  // ------------------------------------------------------------------------
  // Methods
  // ------------------------------------------------------------------------

  /**
   * Creates a new label item.
   * 
   * @param name name of the label item, if name is null or empty an {@link IllegalStateException}
   *          will be thrown.
   * @param colspan the column-span
   * @param stateKeys A comma separated List of keys to the states
   * @param headerAddOns list of all header-add-ons
   */
  public Header(String name, int colspan, String stateKeys, List<LabelAddOn> headerAddOns) {
    // A null or empty name is rejected here, so getName never returns null.
    if (name == null || name.isEmpty()) {
      throw new IllegalStateException("name may not be null!");
    } else {
      this.name = name;
    }
    this.colspan = colspan;

    // Make stateList
    List<String> newStateKeyList = null;
    if (stateKeys != null && !stateKeys.isEmpty()) {
      newStateKeyList = new ArrayList<>();
      StringTokenizer st = new StringTokenizer(stateKeys, ",");
      while (st.hasMoreTokens()) {
        newStateKeyList.add(st.nextToken().trim());
      }
    }
    stateKeyList = newStateKeyList;

    // AddOns
    this.headerAddOns = headerAddOns;
  }

  @Override 
  public @Nullable List<WizardDisplayModelItem> getChildren() {
    return null;
  }

  /**
   * Gets the name.
   * 
   * @return Returns the name.
   */
  public @NonNull String getName() {
    return name;
  }

  @SuppressWarnings("javadoc")
  public int getColspan() {
    return colspan;
  }

  /**
   * An unknown state key fails model loading. State keys are checked as written, without a table
   * key.
   */
  @Override
  public void additionalInitializeWizardDisplayModel(@NonNull Map<String, LogicModelItem> logicModelItems)
      throws InvalidModelException {
    // State-Keys checken
    if (stateKeyList != null) {
      for (String key : stateKeyList) {

        if (logicModelItems.get(key) == null) {
          throw new InvalidModelException("invalid state-reference in label (key=" + key + ")");
        }
      }
    }

    // AddOnList
    if (headerAddOns != null) {
      for (Object addOnObject : headerAddOns) {
        LabelAddOn element = (LabelAddOn) addOnObject;
        element.additionalInitializeWizardDisplayModel(logicModelItems);
      }
    }
  }

  /**
   * Liest den State der StateList aus: der letzte Eintrag mit State 11 oder 12 bestimmt den State,
   * sonst 1.
   * 
   * @param dataModel data model to read state from
   * @param key index suffix, required because of {@link Table}
   * @return the state of the header
   */
  private int getState(ProtectedMap dataModel, @NonNull String key) {
    // Entries are read in list order, so a later 11 or 12 overwrites an earlier one.
    int state = 1;
    if (stateKeyList != null) {
      for (Object element : stateKeyList) {
        ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(element.toString(), key));
        if (miDTO != null) {
          switch (miDTO.getState()) {
            case 11:
              state = 11;
              break;
            case 12:
              state = 12;
              break;
            default:
          }
        }
      }
    }
    return state;
  }

  @Override
  public WizardDisplayInfoDTO.HeaderItemDTO getFormInfo(ProtectedMap dataModel, @NonNull String key) {

    // 1. State des Headers holen und auswerten
    int state = getState(dataModel, key);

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

    // 2. STATE jeder coldef berechnen
    int corrColspan = colspan;
    // The column scan runs only when the header's own state is not 12. A state-12 header returns
    // null below.
    if (state != 12) {
      int index = 0;
      // Finds the index of this header's first ColDef. Each earlier header with colspan > 1 adds
      // colspan-1. Example: headers A(1), B(3), C(1) give C the index 2 + 2 = 4, since the ColDefs
      // are A=0, B=1..3, C=4.
      for (int i = 0; i < ((Section) getParent()).getHeaders().size(); i++) {
        Header element = (Header) ((Section) getParent()).getHeaders().get(i);

        // State holen. Auch ein verborgener Header belegt seine ColDefs.
        if (element.getState(dataModel, key) == 12) {
          if (element.colspan > 1) {
            index += (element.colspan - 1);
          }
          continue;
        }

        // HEADER GEFUNDEN ?
        if (element == this) {
          index += i;
          break;
        }

        // COLSPAN abhandeln, daher nun den COLSPAN-1 dazuzaehlen, da dieser
        // ebenfalls elementbezogen behandelt wurde. Bsp: Die Tabelle hat
        // 6 Elemente, nun hat das 2. Element colspan 3. Das bedeutet 3ter Index
        // ist gefragt. aber wizard-model zaehlt nur 5 ELEMENTE (Header).
        // Colspan beruecksichtigen
        if (element.colspan > 1) {
          index += (element.colspan - 1);
        }
      }

      // State aller ColDefs im COLSPAN berechnen.
      int colDefState = 11;
      for (int i = 0; i < colspan; i++) {
        // The parent must be a Section, and its ColDef list must reach index+colspan-1.
        ColDef coldef = (ColDef) ((Section) getParent()).getColdefs().get(index + i);

        WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, key);
        switch (cdiDTO.getState()) {
          case 11:
            break;
          case 12:
            // Each ColDef in state 12 shrinks the span. Example: colspan 3 with one such ColDef is
            // sent as colspan 2.
            corrColspan--;
            break;
          default:
            colDefState = 1;
        }
      }

      // REQUIRED setzen wenn alle Felder REQUIRED sind (fuer Ausgabe, bei
      // Eingabe werden die Header nicht mehr verwendet)
      if (colDefState == 11) {
        state = colDefState;
      }

      // Wenn es keine sichtbaren Elemente mehr gibt so wird einfach NULL
      // zurückgegeben
      if (corrColspan <= 0) {
        return null;
      }

    }

    if (state == 12) {
      return null;
    }

    return new WizardDisplayInfoDTO.HeaderItemDTO(getUniqueItemIdentifier(), state, name, corrColspan,
        labelAddOnDTOs);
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
      List<Element> elements = element.getChildren();

      List<LabelAddOn> labelAddOns = new ArrayList<>();
      for (Element subElement : elements) {
        try {
          String subElementName = subElement.getName();
          ElementParser parser = factory.getParser(subElementName);

          ClassObjectPair cop = parser.parse(subElement, factory);
          Object ref = cop.getObject();

          // cast to correct type
          if (ref instanceof LabelAddOn) {
            labelAddOns.add((LabelAddOn) ref);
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

      return new ClassObjectPair(Header.class, new Header(
            element.getAttributeValue("name"),
            element.getAttribute("colspan") != null
                ? Integer.parseInt(element.getAttributeValue("colspan"))
                : 1,
            element.getAttributeValue("state"),
            labelAddOns));
    }
  }

}
