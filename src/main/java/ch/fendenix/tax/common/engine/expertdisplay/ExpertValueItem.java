/*
 * Shows a single logic model item value as a form field, with select items supplying option lists.
 * XMLFactory reads an e-value element and its value-position, font and converter children. It
 * resolves the input type and converter through ExpertDisplayUtil.parseInputType and leaves the
 * readonly flags null when their attributes are absent. additionalInitialization then looks up the
 * named logic model item, fills the null flags from it and initializes the readonly helper.
 * getItemDTO depends on that step, because logicModelItem is set nowhere else. Per request it
 * fetches the value from the data model, may take over a parent's state, works out read-only mode
 * and builds a ValueItemDTO.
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
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Representation of a single result value in the expert form. With the input validator certain types of validators
 * can be defined. Supports {@link ch.fendenix.tax.common.engine.LogicModelItem.SelectItem} logic model items.
 */
public class ExpertValueItem extends ExpertFormDisplayModelItem
{
    private final ExpertReadonlyHelper expertReadonlyHelper;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int type;
    private final int alignment;
    private final FontDTO font;
    private final ColorDTO bgColor;
    private final String logicModelItemName;
    /**
     * Null until additionalInitialization finds the item by logicModelItemName.
     */
    private LogicModelItem logicModelItem = null;
    private final AbstractConverter<?> rendererAndInputValidator;
    /**
     * Keyed by each position's value in a sorted TreeMap; null when the element had no
     * e-value-position children.
     */
    private final Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions;
    /**
     * Resolved once in additionalInitialization and never changed after that.
     */
    private Boolean readonly; // if null, taken from the logicmodelitem
    private Boolean readOnlyIfTransparent; // if null, taken from the logicmodelitem
    private final boolean submitOnChange;
    private boolean blankItem = false;
    private final boolean autoWidthOnFocus;
    /**
     * An empty Render when the reRender attribute is absent.
     */
    private final Render reRender;

    public ExpertValueItem(
        int x,
        int y,
        int width,
        int height,
        int type,
        int alignment,
        FontDTO font,
        ColorDTO bgColor,
        String logicModelItemName,
        Boolean readonly,
        AbstractConverter<?> rendererAndInputValidator,
        Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions,
        int printMode,
        boolean inputItem,
        Set<String> languages,
        boolean submitOnChange,
        Boolean readOnlyIfTransparent,
        boolean blankItem,
        boolean autoWidthOnFocus,
        Render reRender)
    {
        super(languages, printMode, inputItem);
        this.expertReadonlyHelper = new ExpertReadonlyHelper();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
        this.alignment = alignment;
        this.font = font;
        this.bgColor = bgColor;
        this.logicModelItemName = logicModelItemName;
        this.readonly = readonly;
        this.rendererAndInputValidator = rendererAndInputValidator;
        this.valuePositions = valuePositions;
        this.submitOnChange = submitOnChange;
        this.readOnlyIfTransparent = readOnlyIfTransparent;
        this.blankItem = blankItem;
        this.autoWidthOnFocus = autoWidthOnFocus;
        this.reRender = reRender;
    }

    @Override
    public List<ExpertDisplayModelItem> getChildren()
    {
        // A value item has no children and reports null rather than an empty list.
        return null;
    }

    public String getLogicModelItemName()
    {
        return logicModelItemName;
    }

    public AbstractConverter getRendererAndInputValidator()
    {
        return rendererAndInputValidator;
    }

    @Override
    protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems) throws InvalidModelException
    {
        super.additionalInitialization(logicModelItems, navigationItems);

        // A name with no matching entry aborts initialization, and the message carries that name.
        logicModelItem = logicModelItems.get(logicModelItemName);
        if (logicModelItem == null)
        {
            throw new InvalidModelException("invalid item reference (" + logicModelItemName + ")" + " in " + this.getClass().getName());
        }
        // An explicit attribute wins; only a missing attribute (null) falls back to the logic
        // model item's setting.
        if (readonly == null)
        {
            readonly = logicModelItem.isReadonly();
        }

        if (readOnlyIfTransparent == null)
        {
            readOnlyIfTransparent = logicModelItem.isReadonlyIfTransparent();
        }
        // Runs after logicModelItem is resolved, so the helper gets the same item that the flags
        // were copied from.
        expertReadonlyHelper.init(logicModelItems, logicModelItem);
    }

    @Override
    public ExpertDisplayInfoDTO.ItemDTO getItemDTO(ExpertDisplayModel.RequestContext requestContext)
    {
        // The key combines the logic model item with the request's form access key, and it is used
        // both for option lookup and for the data model.
        String dmk = ExpertDisplayUtil.getModelItemKey(logicModelItem, requestContext.getFormAccessKey());
        OptionItemsDTO optionItems = null;
        if (logicModelItem instanceof LogicModelItem.SelectItem)
        {
            // The option lookup gets the same key, so each form instance can see its own options.
            optionItems = ((LogicModelItem.SelectItem) logicModelItem).getOptionItems(requestContext.getDataModel(), dmk);
            // Returning null here means callers of getItemDTO must accept a missing item for
            // select items without options.
            if (optionItems == null || optionItems.getOptionKeys() == null || optionItems.getOptionKeys().isEmpty())
            {
                // this is not an error: without options there is nothing to display
                return null;
            }
        }

        // May be null; the parent-state step is then skipped and null is passed on to the readonly
        // helper and the DTO.
        ModelItemDTO miDTO = requestContext.getDataModel().getModelItem(dmk);
        if (miDTO != null)
        {
            // An item already in state 12 keeps it without looking at the parent.
            if (miDTO.getState() != 12)
            {
                Integer parentState = ExpertDisplayUtil.getDisabledOrTransparentParentState(logicModelItem, requestContext.getDataModel(), dmk);
                if (parentState != null)
                {
                    // Only parent states 12 and 11 are taken over, for example parent 11 with own
                    // state other than 12 gives miDTO.clone(11). Any other parent state, or no
                    // parent state, leaves miDTO unchanged.
                    int i = parentState.intValue();
                    // take over the parent state 12 or 11
                    boolean switchinvisibleOrDisableIfParentDisabledOrInvisibleOrTransparent = (i == 12) || (i == 11);
                    if (switchinvisibleOrDisableIfParentDisabledOrInvisibleOrTransparent)
                    {
                        miDTO = miDTO.clone(i);
                    }
                }
            }
        }

        // The helper sees the possibly replaced miDTO, so an adopted parent state can affect
        // read-only mode.
        boolean ro = expertReadonlyHelper.evaluateReadonlyMode(readonly, readOnlyIfTransparent, logicModelItem, miDTO, dmk, requestContext.getDataModel());

        // For type 2, blank-item handling is applied to optionItems, which stays null unless the
        // logic model item is a SelectItem.
        if (type == 2)
        {
            ExpertDisplayUtil.handleBlankItem(optionItems, blankItem);
        }
        ExpertDisplayInfoDTO.ValueItemDTO valueItemDto = new ExpertDisplayInfoDTO.ValueItemDTO(
            x,
            y,
            width,
            height,
            font != null ? font : requestContext.getDefaultFont(),
            bgColor,
            alignment,
            type,
            dmk,
            miDTO,
            optionItems,
            ro,
            rendererAndInputValidator,
            valuePositions,
            getPrintMode(),
            submitOnChange,
            autoWidthOnFocus,
            getUniqueItemIdentifier(),
            logicModelItemName,
            reRender);
        // Original settings are copied only when both position and size are present.
        if (getOriginalPosition() != null && getOriginalSize() != null)
        {
            valueItemDto.setOriginalSettings(getOriginalPosition(), getOriginalSize());
        }
        return valueItemDto;
    }

    /**
     * Parses
     * <pre>
     * &lt;e-value
     *     x=""
     *     y=""
     *     width=""
     *     height=""
     *     value=""
     *     readonly=""
     *     readonly-if-transparent=""
     *     blank-item=""
     *     bgColor=""
     *     halign=""
     *     auto-width-on-focus=""
     *     reRender=""
     * /&gt;
     * </pre>
     * containing zero or more &lt;e-value-position/&gt;'s
     */
    public static class XMLFactory implements ElementParser
    {
        @Override
        @NonNull
        public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
            throws ElementParserException
        {
            // first parse children
            // 1. e-value-position
            // 2. font
            // 3. converter
            @SuppressWarnings("unchecked")
            List<Element> elements = element.getChildren();
            // Null until the first e-value-position child is parsed.
            Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions = null;
            FontDTO font = null;
            AbstractConverter converter = null;
            for (Element subElement : elements)
            {
                try
                {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    if (ref instanceof ExpertDisplayInfoDTO.ValuePositionDTO)
                    {
                        ExpertDisplayInfoDTO.ValuePositionDTO vp = (ExpertDisplayInfoDTO.ValuePositionDTO) ref;
                        if (valuePositions == null)
                        {
                            // A sorted map orders positions by their value key. A duplicate value
                            // replaces the earlier position.
                            valuePositions = new TreeMap<>(); // use the sorted tree map
                        }
                        valuePositions.put(vp.getValue(), vp);
                    }
                    else if (ref instanceof FontDTO)
                    {
                        // this must be the font
                        font = (FontDTO) ref;
                    }
                    else if (ref instanceof AbstractConverter)
                    {
                        // The last converter child wins. It is only a candidate: parseInputType
                        // returns the converter actually stored.
                        converter = (AbstractConverter) ref;
                    }
                    else
                    { // invalid childtype
                        throw new ElementParserException("invalid child element type: " + ref);
                    }
                }
                catch (ParserNotRegisteredException pnre)
                {
                    throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
                }
            }
            // resolve the input type
            ExpertDisplayUtil.TypeAndConverter typeAndConverter = ExpertDisplayUtil.parseInputType(element, converter);
            // determine readonly
            Boolean readonly = null;
            // Checking getAttribute first separates an absent attribute (null, later inherited)
            // from an explicit one such as "false", which gives Boolean.FALSE.
            if (element.getAttribute("readonly") != null)
            {
                readonly = Boolean.valueOf(element.getAttributeValue("readonly"));
            }
            Boolean readonlyIfTransparent = null;
            if (element.getAttribute("readonly-if-transparent") != null)
            {
                readonlyIfTransparent = Boolean.valueOf(element.getAttributeValue("readonly-if-transparent"));
            }
            boolean expand = false;
            // auto-width-on-focus defaults to true when halign parses to 2 and to false otherwise;
            // an explicit attribute overrides either default.
            int halign = ExpertDisplayUtil.parseHAlignment(element.getAttributeValue("halign"));
            // alignment 2 defaults to auto width on focus
            if (2 == halign)
            {
                expand = ExpertDisplayUtil.getBoolean(element.getAttributeValue("auto-width-on-focus"), true);
            }
            else
            {
                expand = ExpertDisplayUtil.getBoolean(element.getAttributeValue("auto-width-on-focus"), false);
            }
            Render reRender = new Render();
            if (element.getAttribute("reRender") != null)
            {
                // The attribute text is turned into a Render by RenderBuilder.
                reRender = RenderBuilder.create(element.getAttributeValue("reRender")).build();
            }
            // blank-item defaults to true, while submitOnChange defaults to false. The value
            // attribute names the logic model item to bind.
            ExpertValueItem evi = new ExpertValueItem(
                ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
                typeAndConverter.type,
                ExpertDisplayUtil.parseHAlignment(element.getAttributeValue("halign")),
                font,
                ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
                element.getAttributeValue("value"),
                readonly,
                typeAndConverter.converter,
                valuePositions,
                ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
                ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")),
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("submitOnChange"), false),
                readonlyIfTransparent,
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("blank-item"), true),
                expand,
                reRender);
            // The raw attribute strings are stored before any pixel conversion, in addition to the
            // converted values passed to the constructor.
            evi.setOriginalSettings(element.getAttributeValue("x"),
                                    element.getAttributeValue("y"),
                                    element.getAttributeValue("width"),
                                    element.getAttributeValue("height"));
            // Registered under ExpertFormDisplayModelItem, like the table merge.
            return new ClassObjectPair(ExpertFormDisplayModelItem.class, evi);
        }
    }

    @Override
    public String toString()
    {
        // Lists only the binding, readonly flags, reRender and type, not the layout fields.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("logicModelItemName", logicModelItemName)
            .append("logicModelItem", logicModelItem)
            .append("readonly", readonly)
            .append("readOnlyIfTransparent", readOnlyIfTransparent)
            .append("reRender", reRender)
            .append("type", type)
            .build();
    }
}
