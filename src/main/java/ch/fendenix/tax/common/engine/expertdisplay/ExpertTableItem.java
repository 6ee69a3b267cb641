/*
 * Builds a table display item from an XML element and, for each request, turns it into a TableDTO
 * whose columns and rows come from the data model. XMLFactory reads the element's children and
 * attributes and calls the constructor. additionalInitialization must then run to resolve the
 * referenced logic model items and fill the readonly defaults before getItemDTO is used.
 * getItemDTO takes one of three paths: a one-row singleton table when no value reference exists,
 * an enhanced table whose rows hold nested form items, or a column table with one cell per column.
 * Every path ends in tableDTOConstructor, so subclasses can supply their own DTO type.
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
import ch.fendenix.tax.common.engine.comparators.ExpertTableComparatorProvider;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModel.RequestContext;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.PatternDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO.ColumnDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ExpertTableItem extends ExpertFormDisplayModelItem {
    /**
     * Default border colour, used by XMLFactory when the element has no borderColor attribute.
     */
    static final ColorDTO BLACK = new ColorDTO(0,0,0);

    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected final int headerHeight;
    protected final int formRows;
    protected final int extraPagesFormRows;
    protected final float rowHeight;
    protected final float colSpace;
    protected final float extraPagesRowPadding;

    protected final FontDTO cellFont;
    protected final FontDTO titleFont;
    protected final FontDTO headerFont;
    
    protected final ExpertDisplayInfoDTO.PatternDTO titlePattern;
    protected final ColorDTO bgColor;
    protected final String logicModelItemName;
    /**
     * Resolved from logicModelItemName in additionalInitialization and stays null for a singleton
     * table.
     */
    protected LogicModelItem logicModelItem;
    /**
     * Null means unset. additionalInitialization replaces null with the logic item's flag, or with
     * FALSE when there is no logic item.
     */
    protected Boolean readonly;
    protected Boolean readonlyIfTransparent;
    protected final List<ExpertTableColumn> columns;
    /**
     * Nested form items that make up each row of an enhanced table. XMLFactory rejects a table
     * that has both these and columns.
     */
    protected final List<ExpertFormDisplayModelItem> enhancedFormElements;
    /**
     * Derived from whether enhancedFormElements is non-null, so a parsed table with no form-item
     * children is a column table.
     */
    protected final boolean enhanced;
    /**
     * Set in additionalInitialization when the element has no value reference. It routes
     * getItemDTO to the one-row singleton path.
     */
    protected boolean singleton;
    protected final String title;
    protected final String printRowStateItemName;
    /**
     * Optional item, looked up per row, whose state decides whether that row prints. See
     * isPrintRow.
     */
    protected LogicModelItem printRowStateItem;
    protected final ColorDTO borderColor;
    /**
     * Initialised with the table's logic item at the end of additionalInitialization and asked per
     * request whether the table is readonly.
     */
    protected final ExpertReadonlyHelper expertReadonlyHelper = new ExpertReadonlyHelper();
    protected final boolean headerVisible;
    /**
     * Row range passed through to the DTO. The singleton path ignores both fields and sends 0 and
     * Integer.MAX_VALUE.
     */
    protected final int startRow;
    protected final int endRow;
    /**
     * When non-null, reorders the built rows after the numeric index sort, using a comparator over
     * the request's data model.
     */
    protected final ExpertTableComparatorProvider comparatorProvider;
    /**
     * XMLFactory defaults this to 1 when the attribute is absent. It is only passed through to the
     * DTO.
     */
    protected final int onlyMultiplesOf;

    protected final float extraPagesPrintOffsetX;
    protected final float extraPagesPrintOffsetY;


    @SuppressWarnings("checkstyle:ParameterNumber")
    public ExpertTableItem(
            int x, int y, int width, int height, int headerHeight, int formRows, int extraPagesFormRows,
            FontDTO font, FontDTO titleFont, FontDTO headerFont, PatternDTO titlePattern, ColorDTO bgColor,
            String logicModelItemName, Boolean readonly, List<ExpertTableColumn> columns,
            List<ExpertFormDisplayModelItem> enhancedFormElements, int printMode, boolean inputItem,
            float rowHeight, String title,float colSpace, Set<String> languages, String printRowsItemName,
            ColorDTO borderColor, float extraPagesRowPadding, Boolean readonlyIfTransparent, boolean headerVisible,
            int startRow, int endRow, ExpertTableComparatorProvider comparatorProvider, int onlyMultiplesOf,
            float extraPagesPrintOffsetX, float extraPagesPrintOffsetY) {
        // Stores every argument unchanged. Only enhanced is derived here. Model references are
        // resolved later, in additionalInitialization.
        super(languages, printMode, inputItem);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.headerHeight = headerHeight;
        this.formRows = formRows;
        this.extraPagesFormRows = extraPagesFormRows;
        this.cellFont = font;
        this.titleFont = titleFont;
        this.headerFont = headerFont;
        this.titlePattern = titlePattern;
        this.bgColor = bgColor;
        this.logicModelItemName = logicModelItemName;
        this.readonly = readonly;
        this.columns = columns;
        this.enhancedFormElements = enhancedFormElements;
        this.rowHeight = rowHeight;
        this.enhanced = enhancedFormElements != null;
        this.title = title;
        this.colSpace = colSpace;
        this.printRowStateItemName = printRowsItemName;
        this.borderColor = borderColor;
        this.extraPagesRowPadding = extraPagesRowPadding;
        this.readonlyIfTransparent = readonlyIfTransparent;
        this.headerVisible = headerVisible;
        this.startRow = startRow;
        this.endRow = endRow;
        this.comparatorProvider = comparatorProvider;
        this.onlyMultiplesOf = onlyMultiplesOf;
        this.extraPagesPrintOffsetX = extraPagesPrintOffsetX;
        this.extraPagesPrintOffsetY = extraPagesPrintOffsetY;
    }

    // creates the table DTO; subclasses may override this to build their own DTO type
    @SuppressWarnings("checkstyle:ParameterNumber")
    protected TableDTO tableDTOConstructor(
            int x, int y, int width, int height, int headerHeight, int formRows, int extraPagesFormRows,
            FontDTO titleFont, PatternDTO titlePattern, ColorDTO bgColor, List<ColumnDTO> columns,
            List<TableDTO.RowDTO> rows, int state, boolean readonly, boolean enhanced, int printMode,
            float rowHeight, float colSpace, String title, ColorDTO borderColor, float extraPagesRowPadding,
            String dataModelKey, @Nullable DisplayItemUniqueID uniqueItemIdentifier, boolean headerVisible,
            boolean editable, int startRow, int endRow, int onlyMultiplesOf, float extraPagesPrintOffsetX,
            float extraPagesPrintOffsetY) {
        return new TableDTO(
                x, y, width, height, headerHeight, formRows, extraPagesFormRows,
                titleFont, titlePattern, bgColor, columns, rows,
                state, readonly, enhanced, printMode,
                rowHeight, colSpace, title, borderColor, extraPagesRowPadding, dataModelKey,
                uniqueItemIdentifier, headerVisible, editable, startRow, endRow, onlyMultiplesOf,
                extraPagesPrintOffsetX, extraPagesPrintOffsetY);
    }


    /**
     * Enhanced tables expose their nested form items as children. Column tables expose their
     * columns.
     */
    @Override
    public List<? extends ExpertDisplayModelItem> getChildren() {
        if (enhancedFormElements != null) {
            return enhancedFormElements;
        }
        return columns;
    }

    @Override
    protected void additionalInitialization(
            Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems)
    throws InvalidModelException {
        super.additionalInitialization(logicModelItems, navigationItems);
        // Rejects a non-positive width before any references are resolved. For example, a missing
        // or zero width attribute fails here.
        if (width <= 0) {
            throw new InvalidModelException("width must be greater than 0. in" + this.getClass().getName());
        }
        // No value reference makes this a singleton table, which reads its cells from the current
        // form rather than from indexed rows.
        if (logicModelItemName == null) {
            singleton = true;

        } else {
            logicModelItem = logicModelItems.get(logicModelItemName);
            // The reference must exist and be a TableItem. A missing name yields null, which also
            // fails this check. getItemDTO later casts logicModelItem to TableItem on that basis.
            if (!(logicModelItem instanceof LogicModelItem.TableItem)) {
                throw new InvalidModelException("invalid value reference ("
                        + logicModelItemName + ") in " + this.getClass().getName());
            }
        }
        // Explicit attribute values win. Only an absent attribute falls back to the logic item, or
        // to FALSE for a singleton.
        if (readonly == null) {
            readonly = (logicModelItem != null) ? logicModelItem.isReadonly() : Boolean.FALSE;
        }

        if (readonlyIfTransparent == null) {
            readonlyIfTransparent = (logicModelItem != null) ? logicModelItem.isReadonlyIfTransparent() : Boolean
                    .FALSE;
        }

        // The print-row item only needs to exist. Its type is not checked.
        if (printRowStateItemName != null) {
            printRowStateItem = logicModelItems.get(printRowStateItemName);
            if (printRowStateItem == null) {
                throw new InvalidModelException("invalid printRowsItem reference ("
                    + printRowStateItemName + ") in " + this.getClass().getName());
            }
        }

        // A table with neither form items nor columns has no content. This guard keeps the column
        // loops in getItemDTO from meeting a null list.
        if (!enhanced && columns == null) {
            throw new InvalidModelException("missing table content ("
                + logicModelItemName + ") in " + this.getClass().getName());
        }
        // Runs last, so the helper sees the resolved logicModelItem, which is still null for a
        // singleton.
        expertReadonlyHelper.init(logicModelItems, logicModelItem);
    }

    /**
     * Returns 0 instead of failing for an enhanced table, which has no column list.
     */
    protected int getColumnCount() {
        if (this.columns == null) {
            return 0;
        }
        return this.columns.size();
    }

    /**
     * Returns 0 for a column table, which has no form item list.
     */
    protected int getFormElementCount() {
        if (this.enhancedFormElements == null) {
            return 0;
        }
        return this.enhancedFormElements.size();
    }

    @Override
    public TableDTO getItemDTO(RequestContext requestContext) {
        // Singleton is checked first, so a singleton enhanced table takes the singleton path and
        // never the per-row enhanced one.
        if (singleton) {
            return getSingletonTableItemDTO(requestContext);

        } else if (enhanced) {
            return getEnhancedItemDTO(requestContext);
        } else {
            // Column headers are built once per request, with this table's header and cell fonts.
            List<TableDTO.ColumnDTO> columnDTOs = new ArrayList<>();
            for (ExpertTableColumn etc : columns) {
                columnDTOs.add(etc.getColumnDTO(requestContext, headerFont, cellFont));
            }

            List<TableDTO.RowDTO> rowDTOs = new ArrayList<>();

            // The table's data model key. The row keys below are this key plus "." plus the row
            // index.
            String dmk = ExpertDisplayUtil.getModelItemKey(logicModelItem, requestContext.getFormAccessKey());
            ModelItemDTO tableMiDTO = requestContext.getDataModel().get(dmk);
            // The table's model value is treated as the set of existing row indices. A missing
            // item or value leaves the table with no data rows.
            Set<?> unsortedRowIndices = (tableMiDTO != null && tableMiDTO.getValue() != null) ?
                    (Set<?>) tableMiDTO.getValue() : null;
            if (unsortedRowIndices != null && !unsortedRowIndices.isEmpty()) {
                List<?> rowIndices = new ArrayList(unsortedRowIndices);
                // Sorts the indices numerically, so "2" comes before "10", before the optional
                // comparator is applied.
                Collections.sort(rowIndices, tableRowSorter);
                for (Object rowIndice : rowIndices) {
                    String rowIndex = rowIndice.toString();
                    ModelItemDTO rowMiDTO = requestContext.getDataModel().get(dmk + "." + rowIndex);
                    // An index whose row item is missing from the data model is skipped.
                    if (rowMiDTO != null) {

                        // only add row if its model item exists
                        List<TableDTO.CellDTO> cellDTOs = new ArrayList<>();
                        // Each row's cells read from a form access key that points at that row.
                        // See buildRowFormAccessKey for how the index is appended.
                        String rowFormAccessKey = buildRowFormAccessKey(requestContext, rowIndex);
                        for (ExpertTableColumn column : columns) {
                            cellDTOs.add(column.getCellDTO(requestContext, rowFormAccessKey, cellFont));
                        }
                        // Unlike the enhanced path, a non-printing row is still added here and
                        // only carries printRow = false.
                        boolean printRow = isPrintRow(requestContext, rowFormAccessKey);
                        String tableRowDmk = dmk + "." +rowIndex;
                        rowDTOs.add(new TableDTO.RowDTO(rowMiDTO.getState(),
                                cellDTOs, tableRowDmk, printRow, true, this.getUniqueItemIdentifier().appendLocal(tableRowDmk), false));
                    }
                }
            }
            // The custom comparator runs after all data rows exist and before the blank row is
            // added, so the blank row always stays last.
            if (comparatorProvider != null) {
                Collections.sort(rowDTOs, comparatorProvider.newComparator(requestContext.getDataModel()));
            }

            // inherit 'removed' state of parents independently from row
            if (tableMiDTO != null && tableMiDTO.getState() != 12) {
                // Only a parent state of 12 or 11 is copied onto a clone of the table's model
                // item. The clone then drives the readonly check and the table state sent in the
                // DTO.
                Integer parentState = ExpertDisplayUtil.getDisabledOrTransparentParentState(
                    logicModelItem, requestContext.getDataModel(), dmk);

                if (parentState != null && (parentState == 12 || parentState == 11)) {
                    tableMiDTO = tableMiDTO.clone(parentState);
                }
            }

            // add empty row
            boolean ro = expertReadonlyHelper.evaluateReadonlyMode(readonly, readonlyIfTransparent, logicModelItem,
                tableMiDTO, dmk, requestContext.getDataModel());

            // The blank entry row is added only when the table is editable for this request.
            // Readonly tables show existing rows only.
            if (!ro) {
                // The blank row uses the next free index in the table, so its cells are bound to
                // where a new row would be stored.
                int newRowIndex = EngineUtil.getNextTableItemIndex(
                    requestContext.getDataModel(), (LogicModelItem.TableItem) logicModelItem, dmk);

                // Switches writeOnView off while the blank row's cells are built, then restores
                // the saved value afterwards.
                boolean writeOnView = requestContext.getDataModel().getWriteOnView();
                requestContext.getDataModel().setWriteOnView(false);

                List<TableDTO.CellDTO> cellDTOs = new ArrayList<>();
                String rowFormAccessKey = buildRowFormAccessKey(requestContext, "" + newRowIndex);
                // The blank row gets state 3, an empty data model key, printRow false and a last
                // flag of true. Data rows instead carry their model state and false.
                rowDTOs.add(new TableDTO.RowDTO(3,
                    cellDTOs, "", false, true, this.getUniqueItemIdentifier().appendLocal(rowFormAccessKey), true));

                for (ExpertTableColumn etc : columns) {
                    cellDTOs.add(etc.getCellDTO(requestContext, rowFormAccessKey, cellFont));
                }
                requestContext.getDataModel().setWriteOnView(writeOnView);
            }

            // This path builds the table's unique ID from the ExpertTableItem class name and this
            // item's ID. The other two paths pass getUniqueItemIdentifier() directly. Title font
            // and pattern fall back to the request defaults.
            return tableDTOConstructor(x, y, width, height, headerHeight, formRows, extraPagesFormRows,
                    titleFont != null ? titleFont : requestContext.getDefaultTableTitleFont(),
                    titlePattern != null ? titlePattern : requestContext.getDefaultTableTitlePattern(),
                    bgColor, columnDTOs, rowDTOs, tableMiDTO != null ? tableMiDTO.getState() : 3, ro,
                    enhanced, getPrintMode(), rowHeight, colSpace, title, borderColor, extraPagesRowPadding,
                    dmk, new DisplayItemUniqueID(ExpertTableItem.class.getName(), this.getUniqueItemIdentifier().getId()), headerVisible, true,
                    startRow, endRow, onlyMultiplesOf, extraPagesPrintOffsetX, extraPagesPrintOffsetY);
        }

    }

    // Must not call getDataModel().get()
    private boolean isPrintRow(RequestContext requestContext, String rowFormAccessKey) {
        // Rows print by default. Only an existing print-row item whose state is 12 suppresses a
        // row.
        boolean printRow = true;
        if (printRowStateItem != null) {
            String dmk = ExpertDisplayUtil.getModelItemKey(printRowStateItem, rowFormAccessKey);
            // Reads without touching the item, in keeping with the rule above that get() must not
            // be called here.
            ModelItemDTO modelItem = requestContext.getDataModel().getWithoutTouch(dmk);
            if (modelItem != null) {
                printRow = modelItem.getState() != 12;
            }
        }
        return printRow;
    }

    /**
     * Same steps as the column path, but each row holds the item DTOs of the nested form elements
     * rather than column cells.
     */
    private TableDTO getEnhancedItemDTO(RequestContext requestContext) {
        List<TableDTO.RowDTO> rowDTOs = new ArrayList<>();

        String dmk = ExpertDisplayUtil.getModelItemKey(logicModelItem, requestContext.getFormAccessKey());
        ModelItemDTO tableMiDTO = requestContext.getDataModel().get(dmk);
        Set<?> unsortedRowIndices = (tableMiDTO != null && tableMiDTO.getValue() != null) ?
                (Set<?>) tableMiDTO.getValue() : null;
        if (unsortedRowIndices != null && !unsortedRowIndices.isEmpty()) {
            List<?> rowIndices = new ArrayList(unsortedRowIndices);
            Collections.sort(rowIndices, tableRowSorter);
            for (Object rowIndice : rowIndices) {
                String rowIndex = rowIndice.toString();
                ModelItemDTO rowMiDTO = requestContext.getDataModel().get(dmk+"."+ rowIndex);
                String rowFormAccessKey = buildRowFormAccessKey(requestContext, rowIndex);
                boolean printRow = isPrintRow(requestContext, rowFormAccessKey);
                // Non-printing rows, and rows with no model item, are left out entirely here
                // instead of being flagged.
                if (rowMiDTO != null && printRow) {
                    List<ExpertDisplayInfoDTO.ItemDTO> rowFormElementDTOs = new ArrayList<>();
                    String rowDmk = dmk + "." + rowIndex;
                    rowDTOs.add(new TableDTO.RowDTO(rowMiDTO.getState(),
                            rowFormElementDTOs, rowDmk, true, true, this.getUniqueItemIdentifier().appendLocal(rowDmk), false));
                    for (ExpertFormDisplayModelItem fe : enhancedFormElements) {
                        // Each nested element gets a fresh context that shares the data model and
                        // default fonts but uses the row's form access key, so its value
                        // references resolve inside that row.
                        RequestContext rowReqCtx = new RequestContext(
                                requestContext.getDataModel(), rowFormAccessKey,
                                requestContext.getDefaultFont(), requestContext.getDefaultTableFont(),
                                requestContext.getDefaultTableHeaderFont(), requestContext.getDefaultTableTitleFont(),
                                requestContext.getDefaultTableTitlePattern(),
                                requestContext.getLogicModelItems());
                        if (printRow) {
                            rowFormElementDTOs.add(fe.getItemDTO(rowReqCtx));
                        }

                    }
                }
            }
        }

        // inherit 'removed' state of parents independently from row
        if (tableMiDTO != null && tableMiDTO.getState() != 12) {
            Integer parentState = ExpertDisplayUtil.getDisabledOrTransparentParentState(
                    logicModelItem, requestContext.getDataModel(), dmk);

            if (parentState != null && (parentState == 12 || parentState == 11)) {
                tableMiDTO = tableMiDTO.clone(parentState);
            }
        }

        // add empty row
        boolean ro = expertReadonlyHelper.evaluateReadonlyMode(readonly, readonlyIfTransparent, logicModelItem,
                tableMiDTO, dmk, requestContext.getDataModel());
        if (!ro) {
            int newRowIndex = EngineUtil.getNextTableItemIndex(
                    requestContext.getDataModel(), (LogicModelItem.TableItem)logicModelItem, dmk);
            // Same writeOnView save and restore as the column path, around building the blank
            // row's nested items.
            boolean writeOnView = requestContext.getDataModel().getWriteOnView();
            requestContext.getDataModel().setWriteOnView(false);
            List<ExpertDisplayInfoDTO.ItemDTO> rowFormElementDTOs = new ArrayList<>();
            String rowFormAccessKey = buildRowFormAccessKey(requestContext, "" + newRowIndex);
            // Here the blank row's unique ID is appended with the data key plus the new index,
            // whereas the column path appends the row form access key.
            rowDTOs.add(new TableDTO.RowDTO(3,
                    rowFormElementDTOs, "", false, true, this.getUniqueItemIdentifier().appendLocal(dmk + "." + newRowIndex), true));
            for (ExpertFormDisplayModelItem fe : enhancedFormElements) {
                RequestContext rowReqCtx = new RequestContext(requestContext.getDataModel(), rowFormAccessKey,
                        requestContext.getDefaultFont(), requestContext.getDefaultTableFont(),
                        requestContext.getDefaultTableHeaderFont(), requestContext.getDefaultTableTitleFont(),
                        requestContext.getDefaultTableTitlePattern(),
                        requestContext.getLogicModelItems());
                rowFormElementDTOs.add(fe.getItemDTO(rowReqCtx));
            }
            requestContext.getDataModel().setWriteOnView(writeOnView);
        }

        // Passes null columns because an enhanced table has only row content.
        return tableDTOConstructor(x, y, width, height, headerHeight, formRows, extraPagesFormRows,
                titleFont != null ? titleFont : requestContext.getDefaultTableTitleFont(),
                titlePattern != null ? titlePattern : requestContext.getDefaultTableTitlePattern(),
                bgColor, null, rowDTOs, tableMiDTO != null ? tableMiDTO.getState() : 3, ro,
                enhanced, getPrintMode(), rowHeight, colSpace, title, borderColor,
                extraPagesRowPadding, dmk, getUniqueItemIdentifier(), headerVisible, true, startRow, endRow,
                onlyMultiplesOf, extraPagesPrintOffsetX, extraPagesPrintOffsetY);
    }

    /**
     * Builds one row from the current form's own values. The table state is fixed at 1, there is
     * no data model key, and the row range is 0 to Integer.MAX_VALUE.
     */
    private TableDTO getSingletonTableItemDTO(RequestContext requestContext) {
        List<ExpertDisplayInfoDTO.ItemDTO> rowFormElementDTOs = new ArrayList<>();
        List<TableDTO.RowDTO> rowDTOs = new ArrayList<>(1);
        List<TableDTO.ColumnDTO> columnDTOs = new ArrayList<>();

        // When the print-row item suppresses the current form, the table is returned with no rows.
        if (isPrintRow(requestContext, requestContext.getFormAccessKey())) {
            if (enhanced) {
                if (isPrintRow(requestContext, requestContext.getFormAccessKey())) {
                    for (ExpertFormDisplayModelItem fe : enhancedFormElements) {
                        rowFormElementDTOs.add(fe.getItemDTO(requestContext));
                    }
                    rowDTOs.add(new TableDTO.RowDTO(
                            1, rowFormElementDTOs, null, true, true, null, false));
                }
            } else {
                // A column singleton builds headers and cells in one loop, both read against the
                // unchanged form access key.
                columnDTOs = new ArrayList<>();
                List<TableDTO.CellDTO> cellDTOs = new ArrayList<>(columns.size());
                for (ExpertTableColumn column : columns) {
                    columnDTOs.add(column.getColumnDTO(requestContext, headerFont, cellFont));
                    cellDTOs.add(column.getCellDTO(requestContext, requestContext.getFormAccessKey(), cellFont));
                }
                rowDTOs.add(new TableDTO.RowDTO(1, cellDTOs, null, true, true, null, false));
            }
        }

        // Passes the resolved readonly flag directly. The readonly helper is not consulted on this
        // path.
        return tableDTOConstructor(x, y, width, height, headerHeight, formRows, extraPagesFormRows,
                titleFont != null ? titleFont : requestContext.getDefaultTableTitleFont(),
                titlePattern != null ? titlePattern : requestContext.getDefaultTableTitlePattern(),
                bgColor, columnDTOs, rowDTOs, 1, readonly, enhanced, getPrintMode(),
                rowHeight, colSpace, title, borderColor, extraPagesRowPadding, null, getUniqueItemIdentifier(),
                headerVisible, true, 0, Integer.MAX_VALUE, onlyMultiplesOf, extraPagesPrintOffsetX, extraPagesPrintOffsetY);
    }

    /**
     * Turns a form access key into the key of one table row. For example, "main" becomes "main#3",
     * "main#1" becomes "main#1.3", and "main#" or "main#1." becomes "main#3" or "main#1.3".
     */
    static String buildRowFormAccessKey(RequestContext requestContext, String rowIndex) {
        String result = requestContext.getFormAccessKey();
        // A key with no '#' is treated as the root form.
        if (result.indexOf('#') < 0) {
            // this is root form
            result = result + '#' + rowIndex;
        } else if (!result.endsWith("#") && !result.endsWith(".")) {
            // nested form key without trailing separator, append index after a '.'
            result = result + '.' + rowIndex;
            
        } else {
            // key already ends with a separator, append index directly
            result = result + rowIndex;
        }
        return result;
    }

    /**
     * Compares row indices as integers, so "9" sorts before "10". A non-numeric string makes
     * Integer.valueOf throw NumberFormatException.
     */
    static Comparator<Object> tableRowSorter = new Comparator<Object> () {
        @Override
        public int compare(Object o1, Object o2) {

            if ((o1 instanceof String) && (o2 instanceof String)) {
                return Integer.valueOf((String)o1).compareTo(Integer.valueOf((String)o2));
            }
            // Any pair that is not two strings compares equal, so such indices keep their relative
            // order in the stable sort.
            return 0;
        }
    };

    /**
     * Reads a table element. Each child element is parsed by the parser registered under its
     * element name, and the result is sorted by type.
     */
    public static class XMLFactory implements ElementParser {

        @Override
        public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
            List<?> elements = element.getChildren();

            List<ExpertTableColumn> tableColumns = null;
            FontDTO font = null;
            FontDTO titleFont = null;
            FontDTO headerFont = null;
            PatternDTO titlePattern = null;
            List<ExpertFormDisplayModelItem> enhancedFormElements = null;
            ExpertTableComparatorProvider comparatorProvider = null;

            for (Object childElement : elements) {
                Element subElement = (Element) childElement;
                try {
                    String subElementName = subElement.getName();
                    // A child name with no registered parser surfaces as ElementParserException
                    // through the catch below.
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);

                    Object ref = cop.getObject();
                    // The type checks run in this order, and the first match decides where the
                    // object goes. An unrecognised type aborts parsing.
                    if (ref instanceof ExpertTableColumn) {
                        if (tableColumns == null) {
                            tableColumns = new ArrayList<>();
                        }
                        tableColumns.add((ExpertTableColumn) ref);

                    } else if (ref instanceof FontDTO) {
                        // Fonts are told apart by element name. Any other font element sets the
                        // cell font, and a repeated font element overwrites the earlier one.
                        if ("e-table-title-font".equals(subElementName)) {
                            titleFont = (FontDTO) ref;
                        } else if ("e-table-header-font".equals(subElementName)) {
                            headerFont = (FontDTO) ref;
                        } else {
                            font = (FontDTO) ref;
                        }

                    } else if (ref instanceof PatternDTO) {
                        // A later title pattern or comparator child replaces an earlier one.
                        titlePattern = (PatternDTO) ref;

                    } else if (ref instanceof ExpertFormDisplayModelItem) {
                        if (enhancedFormElements == null) {
                            enhancedFormElements = new ArrayList<>();
                        }
                        enhancedFormElements.add((ExpertFormDisplayModelItem) ref);

                    } else if (ref instanceof ExpertTableComparatorProvider) {
                        comparatorProvider = (ExpertTableComparatorProvider) ref;
                    } else {
                        throw new ElementParserException(
                                "invalid child element type: " + ref);
                    }

                } catch (ParserNotRegisteredException pnre) {
                    throw new ElementParserException(
                            "could not locate parser for " + subElement.getName(), pnre);
                }
            }
            // A table is either a column table or an enhanced table, never both.
            if (tableColumns != null && enhancedFormElements != null) {
                throw new ElementParserException("You cannot mix e-table-col and other type of expert model item inside the"
                    + " same table.");
            }
            // Absent readonly attributes stay null, so additionalInitialization can later take the
            // value from the logic model item.
            Boolean readonly = null;
            if (element.getAttribute("readonly") != null) {
                readonly = Boolean.valueOf(element.getAttributeValue("readonly"));
            }

            Boolean readonlyIfTransparent = null;
            if (element.getAttribute("readonly-if-transparent") != null) {
                readonlyIfTransparent = Boolean.valueOf(element.getAttributeValue("readonly-if-transparent"));
            }

            // rows is required. extraPagesRows falls back to rows, so rows="5" alone gives 5 for
            // both.
            String rowsStr = element.getAttributeValue("rows");
            String extraPagesRowsStr = element.getAttributeValue("extraPagesRows");
            if (rowsStr == null) {
                throw new ElementParserException("Missing required attribute: rows");
            }
            int rows;
            int extraPagesRows;
            try {
                rows = Integer.parseInt(rowsStr);
                extraPagesRows = extraPagesRowsStr == null ? rows : Integer.parseInt(extraPagesRowsStr);
            } catch (NumberFormatException e) {
                throw new ElementParserException("Rows count must be a number.", e);
            }

            // Attributes without a value fall back to these defaults: black border, headerVisible
            // and inputItem true, startRow 0, endRow Integer.MAX_VALUE, onlyMultiplesOf 1. The
            // value attribute becomes logicModelItemName.
            ExpertTableItem eti = new ExpertTableItem(
                    ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
                    ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
                    ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
                    ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
                    ExpertDisplayUtil.toPixel(element.getAttributeValue("headerHeight")),
                    rows,
                    extraPagesRows,
                    font,
                    titleFont,
                    headerFont,
                    titlePattern,
                    ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
                    element.getAttributeValue("value"), readonly, tableColumns, enhancedFormElements,
                    ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
                    ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
                    ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("rowHeight")),
                    element.getAttributeValue("title"),
                    ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("colSpace")),
                    ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")),
                    element.getAttributeValue("printRowState"),
                    ExpertDisplayUtil.parseColor(element.getAttributeValue("borderColor"), BLACK),
                    ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("extraPagesRowPadding")),
                    readonlyIfTransparent,
                    ExpertDisplayUtil.getBoolean(element.getAttributeValue("headerVisible"), true),
                    ExpertDisplayUtil.getInt(element.getAttributeValue("startRow"), 0),
                    ExpertDisplayUtil.getInt(element.getAttributeValue("endRow"), Integer.MAX_VALUE),
                    comparatorProvider,
                    ExpertDisplayUtil.getInt(element.getAttributeValue("onlyMultiplesOf"), 1),
                    ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("extraPagesPrintOffsetX")),
                    ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("extraPagesPrintOffsetY"))
            );

            // Registers the table under ExpertFormDisplayModelItem, so parent parsers can handle
            // it like any other form display item.
            return new ClassObjectPair(
                    ExpertFormDisplayModelItem.class,
                    eti
            );
        }
    }

    /**
     * Returns the raw title attribute, which may be null when the element had none.
     */
    public String getTitle() {
        return title;
    }

}
