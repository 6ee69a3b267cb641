/*
 * Builds one expert-mode page from an XML element, checks it against the logic and navigation
 * model, and turns it into an ExpertDisplayInfoDTO for each request. The nested XMLFactory parses
 * child elements through the ParserFactory and sorts them into form items, fonts chosen by element
 * name, and a table title pattern. It reads page size, margins, backgrounds and print padding from
 * attributes. The constructor resolves the table font fallbacks and makes itself the parent of
 * each child, and additionalInitialization validates the name and replaces a null child list with
 * an empty one so getDTO can iterate it. getDTO builds the navigation path from the current form
 * key upward, converts the main navigation items, and collects DTOs of the items enabled for the
 * locale and mode.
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
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * page in expert mode
 */
public class ExpertFormItem extends ExpertDisplayModelItem {

  private final String name;

  private final ExpertDisplayInfoDTO.PageSettingsDTO pageSettings;

  private final ExpertDisplayInfoDTO.PageSettingsDTO extraPagesSettings;

  private final FontDTO defaultFont;

  private final FontDTO defaultTableFont;

  private final FontDTO defaultTableHeaderFont;

  private final FontDTO defaultTableTitleFont;

  private final ExpertDisplayInfoDTO.PatternDTO defaultTableTitlePattern;

  private final ExpertDisplayInfoDTO.ImageDTO guiBackground;

  private final ExpertDisplayInfoDTO.ImageDTO printBackground;

  private final ExpertDisplayInfoDTO.ImageDTO extraPagesBackground;

  private List<ExpertFormDisplayModelItem> formItems;

  private final int valuePrintPaddingX;

  private final int valuePrintPaddingY;

  private final boolean reverseWatermarkOverText;

  public ExpertFormItem(
    String name,
    ExpertDisplayInfoDTO.PageSettingsDTO pageSettings,
    ExpertDisplayInfoDTO.PageSettingsDTO extraPagesSettings,
    FontDTO defaultFont,
    FontDTO defaultTableFont,
    FontDTO defaultTableHeaderFont,
    FontDTO defaultTableTitleFont,
    ExpertDisplayInfoDTO.PatternDTO defaultTableTitlePattern,
    ExpertDisplayInfoDTO.ImageDTO guiBackground,
    ExpertDisplayInfoDTO.ImageDTO printBackground,
    List<ExpertFormDisplayModelItem> formItems,
    ExpertDisplayInfoDTO.ImageDTO extraPagesBackground,
    int valuePrintPaddingX,
    int valuePrintPaddingY,
    boolean reverseWatermarkOverText) {

    super(null, ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES, true);
    this.name = name;
    this.pageSettings = pageSettings;
    this.extraPagesSettings = extraPagesSettings;
    this.defaultFont = defaultFont;
    // Fonts fall back in a chain: table font to default font, header font to table font, title
    // font to header font. Each step reads the field just assigned, so these three lines must stay
    // in this order. For example, if only defaultFont and a header font are given, the table font
    // becomes defaultFont and the title font becomes the header font.
    this.defaultTableFont = defaultTableFont == null ? defaultFont : defaultTableFont;
    this.defaultTableHeaderFont = defaultTableHeaderFont == null ? this.defaultTableFont : defaultTableHeaderFont;
    this.defaultTableTitleFont = defaultTableTitleFont == null ? this.defaultTableHeaderFont : defaultTableTitleFont;
    this.defaultTableTitlePattern = defaultTableTitlePattern;
    this.guiBackground = guiBackground;
    this.printBackground = printBackground;
    // May still be null here when the page had no form item children; additionalInitialization
    // replaces null with an empty list.
    this.formItems = formItems;
    this.extraPagesBackground = extraPagesBackground;
    this.valuePrintPaddingX = valuePrintPaddingX;
    this.valuePrintPaddingY = valuePrintPaddingY;
    this.reverseWatermarkOverText = reverseWatermarkOverText;

    // Each child's parent is set to this page; a null list is skipped.
    if (formItems != null) {
      for (ExpertDisplayModelItem child : formItems) {
        child.setParent(this);
      }
    }
  }

  @Override
  public List<ExpertFormDisplayModelItem> getChildren() {
    return formItems;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems,
    Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

    // Superclass checks run first, then the page-specific rules below.
    super.additionalInitialization(logicModelItems, navigationItems);


    // Rejecting an empty name here also keeps the charAt(0) call further down in range.
    if (name == null || name.isEmpty()) {
      throw new InvalidModelException("missing form item name in " + this.getClass
        ().getName());
    }

    if (name.indexOf('.') != -1) {
      throw new InvalidModelException("invalid character (.) in expert form " + name);
    }

    if (name.indexOf('#') != -1) {
      throw new InvalidModelException("invalid character (#) in expert form " + name);
    }

    // Only an ASCII digit in the first position is rejected: "1a" fails while "a1" passes.
    if (name.charAt(0) >= '0' && name.charAt(0) <= '9') {
      throw new InvalidModelException("invalid name (initial digit) in expert form " + name);
    }

    // Every page must have a navigation entry registered under its own name.
    if (!navigationItems.containsKey(name)) {
      throw new InvalidModelException("missing navigation definition (" + name + ") in " + this
        .getClass()
        .getName());
    }

    // A default font is required only when the print background names a file. printBackground must
    // be non-null here; XMLFactory always passes one.
    if (defaultFont == null && printBackground.getFileName() != null) {
      throw new InvalidModelException("missing default font definition (" + name + ") in " + this
        .getClass()
        .getName());
    }

    // Guarantees a non-null child list after initialization, so getDTO and getChildren do not see
    // null.
    if (formItems == null) {
      formItems = new ArrayList<>();
    }
  }

  public String getName() {
    return name;
  }

  public FontDTO getDefaultFont() {
    return defaultFont;
  }

  public FontDTO getDefaultTableFont() {
    return defaultTableFont;
  }

  public FontDTO getDefaultTableHeaderFont() {
    return defaultTableHeaderFont;
  }

  public FontDTO getDefaultTableTitleFont() {
    return defaultTableTitleFont;
  }

  public ExpertDisplayInfoDTO.PatternDTO getDefaultTableTitlePattern() {
    return defaultTableTitlePattern;
  }

  /**
   * Assembles the page DTO for one request, combining navigation state, the children's item DTOs
   * and the page's layout settings.
   */
  public ExpertDisplayInfoDTO getDTO(
    ExpertDisplayModel.RequestContext requestContext,
    List<ExpertNavigationItem> mainNavigationItems,
    Map<String, ExpertNavigationItem> allNavigationItems,
    Locale locale,
    int mode) {

    // Holds the current navigation item and all of its ancestors, pushed child first, so the
    // topmost ancestor ends on top. It is shared with every main navigation item below.
    FastStack navigationPath = new FastStack();

    // The access key is passed through getFormKeyWithoutTableIndizes before the lookup. A key with
    // no entry leaves the path empty.
    ExpertNavigationItem navItem = allNavigationItems.get(ExpertDisplayUtil
      .getFormKeyWithoutTableIndizes(requestContext.getFormAccessKey()));

    while (navItem != null) {
      navigationPath.push(navItem);
      navItem = navItem.getParent();
    }

    List<ExpertDisplayInfoDTO.NavigationDTO> navigationItemDTOs = new ArrayList<>();
    for (Object element : mainNavigationItems) {
      ExpertNavigationItem eni = (ExpertNavigationItem) element;

      // Each main navigation item gets a fresh empty stack but the same navigationPath. Items
      // whose DTO is null are left out of the result.
      ExpertDisplayInfoDTO.NavigationDTO n = eni.getDTO(requestContext.getDataModel(), requestContext
          .getFormAccessKey(), new FastStack(),
        navigationPath, false);
      if (n != null) {
        navigationItemDTOs.add(n);
      }
    }

    List<ExpertDisplayInfoDTO.ItemDTO> itemDTOs = new ArrayList<>();
    for (ExpertFormDisplayModelItem fe : formItems) {

      // Items disabled for this locale or this mode are skipped entirely, and items that return a
      // null DTO are dropped below.
      if (!fe.isEnabledForLanguage(locale) || !fe.isEnabledForMode(mode)) {
        continue;
      }

      ExpertDisplayInfoDTO.ItemDTO itemDTO = fe.getItemDTO(requestContext);
      if (itemDTO != null) {
        itemDTOs.add(itemDTO);
      }
    }

    // The identifier is the page's unique item identifier concatenated with the access key, so the
    // same page shown under two access keys gets two distinct identifiers.
    return new ExpertDisplayInfoDTO(
      name,
      pageSettings,
      extraPagesSettings,
      itemDTOs,
      guiBackground,
      printBackground,
      navigationItemDTOs,
      extraPagesBackground,
      getUniqueItemIdentifier() + requestContext.getFormAccessKey(),
      requestContext.getFormAccessKey(),
      valuePrintPaddingX,
      valuePrintPaddingY,
      reverseWatermarkOverText);
  }

  /**
   * Parses a page element. Its children are dispatched to the parsers registered for their element
   * names, and its attributes describe size, margins, background files and padding.
   */
  public static class XMLFactory implements ElementParser {

    @Override
    public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
      throws ElementParserException {

      List<Element> elements = element.getChildren();

      // Stays null when no form item child is present; the constructor and
      // additionalInitialization accept null.
      List<ExpertFormDisplayModelItem> subItems = null;
      FontDTO defaultFont = null;
      FontDTO defaultTableFont = null;
      FontDTO defaultTableHeaderFont = null;
      FontDTO defaultTableTitleFont = null;
      ExpertDisplayInfoDTO.PatternDTO defaultTableTitlePattern = null;

      for (Element subElement : elements) {
        try {

          String subElementName = subElement.getName();

          // An unregistered element name raises ParserNotRegisteredException, which the catch
          // below rewraps as ElementParserException with the element name.
          ElementParser parser = factory.getParser(subElementName);

          ClassObjectPair cop = parser.parse(subElement, factory);

          Object ref = cop.getObject();

          if (ref instanceof ExpertFormDisplayModelItem) {

            if (subItems == null) {
              subItems = new ArrayList<>();
            }

            subItems.add((ExpertFormDisplayModelItem) ref);

          } else if (ref instanceof FontDTO) {

            FontDTO font = (FontDTO) ref;

            // The font's role is chosen by its element name, and any other font element name sets
            // the page default font. When a role appears more than once, the last element wins.
            if (subElementName.equals("e-table-font")) {
              defaultTableFont = font;

            } else if (subElementName.equals("e-table-header-font")) {
              defaultTableHeaderFont = font;

            } else if (subElementName.equals("e-table-title-font")) {
              defaultTableTitleFont = font;

            } else {
              defaultFont = font;
            }

          } else if (ref instanceof ExpertDisplayInfoDTO.PatternDTO) {
            // When several pattern children are present, the last one wins.
            defaultTableTitlePattern = (ExpertDisplayInfoDTO.PatternDTO) ref;

          } else {
            // Any other parsed object type aborts parsing of the whole page.
            throw new ElementParserException("invalid child element type: " + ref);
          }
        } catch (ParserNotRegisteredException pnre) {
          throw new ElementParserException("could not locate parser for " + subElement.getName(),
            pnre);
        }
      }

      ExpertDisplayInfoDTO.ImageDTO extraPagesBackground = null;

      // The extra pages background is created only when the extraPagesPdf attribute is present;
      // otherwise it stays null. Its page number defaults to 0 through getInt.
      if (element.getAttributeValue("extraPagesPdf") != null) {
        extraPagesBackground = new ExpertDisplayInfoDTO.ImageDTO(
          0,
          0,
          ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
          null,
          element.getAttributeValue("extraPagesPdf"),
          ExpertDisplayUtil.getInt(element.getAttributeValue("extraPagesPdfPage"), 0),
          4,
          ExpertDisplayUtil.generateUniqueItemIdentifier(ExpertFormItem.class.getName())
            .appendLocal(".extraPagesPdf"));
      }

      // The main and extra page settings share width and height and differ only in the four margin
      // attributes. The GUI and print backgrounds are always created, each with its own unique
      // identifier suffix.
      ExpertFormItem efi = new ExpertFormItem(
        element.getAttributeValue("name"),
        new ExpertDisplayInfoDTO.PageSettingsDTO(
          ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("marginTop")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("marginBottom")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("marginLeft")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("marginRight"))),
        new ExpertDisplayInfoDTO.PageSettingsDTO(
          ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("extraPageMarginTop")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("extraPageMarginBottom")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("extraPageMarginLeft")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("extraPageMarginRight"))),
        defaultFont,
        defaultTableFont,
        defaultTableHeaderFont,
        defaultTableTitleFont,
        defaultTableTitlePattern,
        new ExpertDisplayInfoDTO.ImageDTO(
          0,
          0,
          ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
          null,
          element.getAttributeValue("image"),
          0,
          0,
          ExpertDisplayUtil.generateUniqueItemIdentifier(ExpertFormItem.class.getName())
            .appendLocal(".hintergrundbildGUI")),
        new ExpertDisplayInfoDTO.ImageDTO(
          0,
          0,
          ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
          ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
          null,
          element.getAttributeValue("pdf"),
          ExpertDisplayUtil.getInt(element.getAttributeValue("pdfPage"), 0),
          1,
          ExpertDisplayUtil.generateUniqueItemIdentifier(ExpertFormItem.class.getName())
            .appendLocal(".hintergrundbildPDF")),
        subItems,
        extraPagesBackground,
        ExpertDisplayUtil.toPixel(element.getAttributeValue("valuePrintPaddingX")),
        ExpertDisplayUtil.toPixel(element.getAttributeValue("valuePrintPaddingY")),
        ExpertDisplayUtil.getBoolean(element.getAttribute("reverseWatermarkOverText"), false));

      return new ClassObjectPair(ExpertNavigationItem.class, efi);
    }
  }
}
