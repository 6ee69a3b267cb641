/*
 * Merges several nested expert tables into one table for the expert form display. XMLFactory
 * builds the merge from an e-table-merge element: each child is handed to the parser registered
 * for its name, and the results are sorted into nested tables, a title font and a title pattern.
 * additionalInitialization rejects a zero or negative width, a missing table list and nested
 * tables whose column or form element counts differ, and it decides the enhanced flag. getItemDTO
 * then asks every nested table for its own TableDTO in list order, appends their rows and keeps
 * the most important state. The result is a single TableDTO built from this item's layout fields.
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
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Allows to merge several ExpertTableItem's to one table. The nested ExpertTableItem's must have the same number of
 * columns and the same number of form elements.
 */
public class ExpertTableMerge extends ExpertFormDisplayModelItem
{
    /**
     * Border colour used by XMLFactory when the borderColor attribute is absent.
     */
    private static final ColorDTO BLACK = new ColorDTO(0, 0, 0);
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int headerHeight;
    private final int formRows;
    private final int extraPagesFormRows;
    private final float rowHeight;
    private final float colSpace;
    private final float extraPagesRowPadding;
    private final FontDTO titleFont;
    private final ExpertDisplayInfoDTO.PatternDTO titlePattern;
    private final ColorDTO bgColor;
    private final boolean readonly;
    private final String title;
    /**
     * Null when the XML element had no table children; additionalInitialization rejects that case.
     */
    private final List<ExpertTableItem> nestedTables;
    /**
     * Set only in additionalInitialization, so getItemDTO sees whatever that step left. While
     * true, getItemDTO passes null column definitions.
     */
    private boolean enhanced = false;
    private final ColorDTO borderColor;
    private final boolean headerVisible;
    private final boolean skipEmptyRows;

    public ExpertTableMerge(
        int x,
        int y,
        int width,
        int height,
        int headerHeight,
        int formRows,
        int extraPagesFormRows,
        FontDTO titleFont,
        ExpertDisplayInfoDTO.PatternDTO titlePattern,
        ColorDTO bgColor,
        boolean readonly,
        List<ExpertTableItem> nestedTables,
        int printMode,
        boolean inputItem,
        float rowHeight,
        float colSpace,
        String title,
        Set<String> languages,
        ColorDTO borderColor,
        float extraPagesRowPadding,
        boolean headerVisible,
        boolean skipEmptyRows)
    {
        super(languages, printMode, inputItem);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.headerHeight = headerHeight;
        this.formRows = formRows;
        this.extraPagesFormRows = extraPagesFormRows;
        this.titleFont = titleFont;
        this.titlePattern = titlePattern;
        this.bgColor = bgColor;
        this.readonly = readonly;
        this.nestedTables = nestedTables;
        this.rowHeight = rowHeight;
        this.colSpace = colSpace;
        this.title = title;
        this.borderColor = borderColor;
        this.extraPagesRowPadding = extraPagesRowPadding;
        this.headerVisible = headerVisible;
        this.skipEmptyRows = skipEmptyRows;
    }

    @Override
    public List<ExpertTableItem> getChildren()
    {
        // Returns the field's own list reference, which may be null before validation has run.
        return nestedTables;
    }

    @Override
    protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems)
        throws InvalidModelException
    {
        super.additionalInitialization(logicModelItems, navigationItems);

        // The parent initialization runs first, so its checks apply before the ones for the merged
        // table.
        if (width <= 0)
        {
            throw new InvalidModelException("width must be greater than 0. in" + getClass().getName());
        }

        if (nestedTables == null || nestedTables.isEmpty())
        {
            throw new InvalidModelException("missing content in " + getClass().getName());
        }

        // Each table is compared only with its predecessor; because equality carries over, passing
        // all pairs means every table has the same counts. With column counts 3, 3, 4 the
        // exception names the second and third titles.
        ExpertTableItem prevETI = null;
        for (ExpertTableItem eti : nestedTables)
        {
            if (prevETI != null)
            {
                // compatibility checks
                if (prevETI.getColumnCount() != eti.getColumnCount())
                {
                    throw new InvalidModelException("different nested tablestructures (columns) in " + this.getClass().getName()
                        + " table1: " + prevETI.getTitle()
                        + " table2: " + eti.getTitle());
                }
                if (prevETI.getFormElementCount() != eti.getFormElementCount())
                {
                    throw new InvalidModelException("different nested tablestructures (elements) in " + this.getClass().getName()
                        + " table1: " + prevETI.getTitle()
                        + " table2: " + eti.getTitle());
                }
            }

            // Checked for every table, the first included. Once all counts have matched, one
            // zero-column table means every table has zero columns. So enhanced ends up true only
            // when all nested tables are column-less.
            if (eti.getColumnCount() == 0)
            {
                this.enhanced = true; // a nested table without columns makes the merged table enhanced
            }
            prevETI = eti;
        }
    }

    @Override
    public ExpertDisplayInfoDTO.ItemDTO getItemDTO(ExpertDisplayModel.RequestContext requestContext)
    {
        // Stays null when the merged table is enhanced.
        List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columnDTOs = null;
        List<ExpertDisplayInfoDTO.TableDTO.RowDTO> rowDTOs = new ArrayList<>();
        // Starting state, replaced by any nested state that ModelItemDTO.isMoreImportantState
        // ranks above the current one.
        int state = 1;
        String dmk = null;
        for (ExpertTableItem eti : nestedTables)
        {
            ExpertDisplayInfoDTO.TableDTO tDTO = eti.getItemDTO(requestContext);
            if (!enhanced)
            {
                // The list is rebuilt on each pass, so the columns of the last nested table are
                // the ones returned. The validated equal column counts keep this consistent with
                // the other tables.
                columnDTOs = new ArrayList<>();
                columnDTOs.addAll(tDTO.getAllColumns());
            }

            // only keep rows which have at least one value cell with a non-null value
            if (skipEmptyRows)
            {
                // Rows keep their order: all rows of the first table, then those of the second,
                // and so on.
                for (ExpertDisplayInfoDTO.TableDTO.RowDTO rowDTO : tDTO.getAllRows())
                {
                    boolean containsNotNullElements = false;
                    // Values that are not CellDTOs, and cells that are not ValueCellDTOs, never
                    // mark a row as filled.
                    for (Object value : rowDTO.getValues())
                    {
                        if (value instanceof ExpertDisplayInfoDTO.TableDTO.CellDTO)
                        {
                            ExpertDisplayInfoDTO.TableDTO.CellDTO cell = (ExpertDisplayInfoDTO.TableDTO.CellDTO) value;
                            if (cell instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO)
                            {
                                ExpertDisplayInfoDTO.TableDTO.ValueCellDTO valueDTO = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) cell;
                                ModelItemDTO modelItem = valueDTO.getModelItem();
                                // There is no break, so later cells are still scanned, but the row
                                // is added at most once.
                                if (modelItem.getValue() != null)
                                {
                                    containsNotNullElements = true;
                                }
                            }
                            // if one element in a row is not null, we can add the whole row
                        }
                    }
                    if (containsNotNullElements)
                    {
                        rowDTOs.add(rowDTO);
                    }
                }
            }
            else
            {
                // Without skipEmptyRows, every row is kept, empty ones included.
                rowDTOs.addAll(tDTO.getAllRows());
            }

            if (ModelItemDTO.isMoreImportantState(tDTO.getState(), state))
            {
                state = tDTO.getState();
            }
            // Overwritten on each pass, so the data model key of the last nested table is the one
            // used.
            dmk = tDTO.getDataModelKey();
        }
        // A missing title font or title pattern falls back to the request's defaults. The trailing
        // fixed arguments are the same for every merged table.
        return new ExpertDisplayInfoDTO.TableDTO(
            x,
            y,
            width,
            height,
            headerHeight,
            formRows,
            extraPagesFormRows,
            titleFont != null ? titleFont : requestContext.getDefaultTableTitleFont(),
            titlePattern != null ? titlePattern : requestContext.getDefaultTableTitlePattern(),
            bgColor,
            columnDTOs,
            rowDTOs,
            state,
            readonly,
            enhanced,
            getPrintMode(),
            rowHeight,
            colSpace,
            title,
            borderColor,
            extraPagesRowPadding,
            dmk,
            getUniqueItemIdentifier(),
            headerVisible,
            false,
            0,
            Integer.MAX_VALUE,
            1,
            0F,
            0F);
    }

    /**
     * Parses
     * <pre>
     * &lt;e-table-merge
     *     x=""
     *     y=""
     *     width=""
     *     height=""
     *     headerHeight=""
     *     rows=""
     *     extraPagesRows=""
     *     bgColor=""
     *     readonly=""
     *     borderColor=""
     * &gt;
     *     nested tables, optionally a title font and a title pattern
     * &lt;/e-table-merge&gt;
     * </pre>
     */
    public static class XMLFactory implements ElementParser
    {
        @Override
        @NonNull
        public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
            throws ElementParserException
        {
            // first parse children
            // 1. nested tables
            // 2. title font, title pattern
            @SuppressWarnings("unchecked")
            List<Element> elements = element.getChildren();
            // Stays null unless at least one child parses to an ExpertTableItem; a null list then
            // fails later in additionalInitialization.
            List<ExpertTableItem> nestedTables = null;
            FontDTO titleFont = null;
            ExpertDisplayInfoDTO.PatternDTO titlePattern = null;

            for (Element subElement : elements)
            {
                try
                {
                    String subElementName = subElement.getName();
                    // An unknown child name makes getParser throw ParserNotRegisteredException,
                    // which the catch below wraps with the child's name.
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    // Children are sorted by the type of object their parser returns, not by
                    // element name, except for fonts.
                    if (ref instanceof ExpertTableItem)
                    {
                        if (nestedTables == null)
                        {
                            nestedTables = new ArrayList<>();
                        }
                        nestedTables.add((ExpertTableItem) ref);
                    }
                    else if (ref instanceof FontDTO)
                    {
                        // this must be the title font
                        if (subElementName.equals("e-table-title-font"))
                        {
                            // Only a font from an element named e-table-title-font is accepted;
                            // any other font child aborts parsing.
                            titleFont = (FontDTO) ref;
                        }
                        else
                        { // invalid childtype
                            throw new ElementParserException("font is not supported for a table merge: " + ref);
                        }
                    }
                    else if (ref instanceof ExpertDisplayInfoDTO.PatternDTO)
                    {
                        // this must be the title pattern
                        titlePattern = (ExpertDisplayInfoDTO.PatternDTO) ref;
                    }
                    else
                    { // invalid childtype
                        // A parsed type other than table, font or pattern aborts the whole parse.
                        // When several pattern children appear, the last one wins.
                        throw new ElementParserException("invalid child element type: " + ref);
                    }
                }
                catch (ParserNotRegisteredException pnre)
                {
                    throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
                }
            }
            // The rows attribute is required. extraPagesRows is optional and defaults to rows, so
            // rows="10" alone gives 10 for both.
            String rowsStr = element.getAttributeValue("rows");
            String extraPagesRowsStr = element.getAttributeValue("extraPagesRows");
            int rows;
            int extraPagesRows;
            if (rowsStr != null)
            {
                try
                {
                    rows = Integer.parseInt(rowsStr);
                    // Both numbers are parsed inside the same try block, so a bad extraPagesRows
                    // also reports "Rows count must be a number".
                    extraPagesRows = (extraPagesRowsStr == null) ? rows : Integer.parseInt(extraPagesRowsStr);
                }
                catch (NumberFormatException e)
                {
                    throw new ElementParserException("Rows count must be a number.", e);
                }
            }
            else
            {
                throw new ElementParserException("Missing required attribute: rows");
            }
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing
            // readonly attribute means false. inputItem and headerVisible default to true,
            // skipEmptyRows to false, and borderColor to black.
            ExpertTableMerge etm = new ExpertTableMerge(
                ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
                ExpertDisplayUtil.toPixel(element.getAttributeValue("headerHeight")),
                rows,
                extraPagesRows,
                titleFont,
                titlePattern,
                ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
                Boolean.valueOf(element.getAttributeValue("readonly")),
                nestedTables,
                ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
                ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("rowHeight")),
                ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("colSpace")),
                element.getAttributeValue("title"),
                ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")),
                ExpertDisplayUtil.parseColor(element.getAttributeValue("borderColor"), BLACK),
                ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("extraPagesRowPadding")),
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("headerVisible"), true),
                ExpertDisplayUtil.getBoolean(element.getAttributeValue("skipEmptyRows"), false));
            // Registered under ExpertFormDisplayModelItem rather than its own class.
            return new ClassObjectPair(ExpertFormDisplayModelItem.class, etm);
        }
    }
}
