/*
 * Base for printers that turn one wizard item into iText content inside a shared PDF document. The
 * public initalize stores the document context and builds three Helvetica fonts: 8 pt normal for
 * text and cells, 9 pt bold for headers and 10 pt bold for titles. It then passes the item to the
 * subclass hook, so it must run before any print call. Subclasses implement print(float, float)
 * and use the helpers here to translate labels, render item values, size columns and add cells.
 * Every text passes through removeHTML before it reaches the PDF.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.ItemPrinter;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper.LocalizationHelperException;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * iText specific base class for printing wizard items.
 */
public abstract class WizardItemPrinter<T extends AbstractItemDTO> implements ItemPrinter<T> {

    /**
     * Supplies both the target Document and the global converter context; it is null until
     * initalize runs.
     */
    private DocumentContext documentContext;

    private Font fontNormal;

    private Font fontHeader;

    private Font fontTitle;

    @Override
    public final void initalize(@NonNull DocumentContext documentContext, @NonNull T item) {
        this.documentContext = documentContext;
        // Create the Font to use for this PDF Document.
        BaseFont bf;

        try {
            // Text is encoded with CP1252, so these fonts can only show characters from that code
            // page.
            bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
            this.fontNormal = new Font(bf, 8, Font.NORMAL);
            this.fontHeader = new Font(bf, 9, Font.BOLD);
            this.fontTitle = new Font(bf, 10, Font.BOLD);
        } catch (IOException e) {
            // The method declares no checked exceptions, so font errors are rethrown unchecked,
            // and the subclass never receives its item.
            throw new RuntimeException("can't create font", e);
        } catch (DocumentException e) {
            throw new RuntimeException("can't create font", e);
        }
        // Called last, so the subclass hook already has access to the document context and the
        // fonts.
        initalize(item);
    }

    protected abstract void initalize(T item);

    @Override
    public void print() throws FormRendererException {

        // Both offsets are passed as 0. The printers in this package ignore them and append to the
        // document's flow.
        print(0 /*unused*/, 0 /*unused*/);
    }

    @NonNull
    protected ConverterContext getGlobalConverterContext() {
        return documentContext.getGlobalConverterContext();
    }

    protected Document getDocument() {
        return documentContext.getDocument();
    }

    protected void printText(String text)throws FormRendererException {
        try {
            text = removeHTML(text);
            getDocument().add(new Paragraph(text, fontNormal));
        } catch (DocumentException e) {
            throw new FormRendererException("can't write text", e);
        }
    }

    protected String getText(LabelItemDTO label) throws FormRendererException {
        // Add-ons are resolved against the global context without a data model key. The results
        // become the message arguments for the translated label name.
        Object[] args = WizardLabelAddOnHelper.getReplacements(label.getLabelAddOns(), getGlobalConverterContext());

        try {
            return this.getGlobalConverterContext().getLocalizationHelper()
                .translate(label.getName().toString(), args);
        } catch (LocalizationHelperException e) {
            throw new FormRendererException("translation failed", e);
        }

    }


    /**
     * Formats the item's value with the item's own converter, bound to the item's data model key.
     * A null or empty result becomes a single space, so the cell always holds some text.
     */
    protected String getText(ItemItemDTO item) {
        AbstractConverter<?> conv = item.getRendererAndInputValidator();
        String s = conv
            .getRenderedValue(item.getValue(), false, item.getOptionItems(),
                getGlobalConverterContext().withDmk(item.getDataModelKey()));
            if (s == null || s.length() < 1) {
                s = " ";
            }
        return  s ;



    }

    /**
     * A failed translation here aborts printing with FormRendererException, unlike the header
     * fallback in SectionPrinter.
     */
    protected String translate(String key, Object[] args) throws FormRendererException {
        try {
            return this.getGlobalConverterContext().getLocalizationHelper().translate(key, args);
        } catch (LocalizationHelperException e) {
            throw new FormRendererException("translation failed", e);
        }
    }

    protected void addTableCell(PdfPTable table, String text, int colspan, String alignment) {
        text = removeHTML(text);
        final PdfPCell cell = new PdfPCell(new Paragraph(text, fontNormal));
        cell.setColspan(colspan);
        // Alignment words are mapped by itextAlignment; any unknown value aligns left.
        cell.setHorizontalAlignment(itextAlignment(alignment));
        table.addCell(cell);
    }

    protected void addTableHeader(PdfPTable table, String text, int colspan) {
        text = removeHTML(text);
        final PdfPCell cell = new PdfPCell(new Paragraph(text, fontHeader));
        cell.setColspan(colspan);
        // Header and title cells share the gray background and differ only in their font.
        cell.setBackgroundColor(Color.LIGHT_GRAY);
        table.addCell(cell);
    }

    protected void addTableTitle(PdfPTable table, String text, int colspan) {
        text = removeHTML(text);
        final PdfPCell cell = new PdfPCell(new Paragraph(text, fontTitle));
        cell.setColspan(colspan);
        cell.setBackgroundColor(Color.LIGHT_GRAY);
        table.addCell(cell);
    }

    /**
     * Builds relative column widths. A column with a defined width keeps it, parsed as an int, and
     * the page width left over is split evenly among the columns without one, each share rounded.
     * Example: a page width of 600 with widths "100", undefined and undefined gives 100, 250 and
     * 250. A null list yields the single entry Integer.MAX_VALUE, and a width that is not an
     * integer makes parseInt throw NumberFormatException.
     */
    protected int[] getGridArray(List<ColDefItemDTO> coldefs) {
        float totalWidth = getDocument().getPageSize().getWidth();
        List<Integer> colsUndefined = new ArrayList<Integer>();
        int totalDefined = 0;

        if (null == coldefs) {
            return new int[] {Integer.MAX_VALUE };
        }

        int[] grid = new int[coldefs.size()];
        for (int i = 0; i < coldefs.size(); i++) {
            ColDefItemDTO coldef = coldefs.get(i);

            if (!coldef.isWidthUndefined()) {
                grid[i] = Integer.parseInt(coldef.getWidth());
                totalDefined += grid[i];
            } else {
                colsUndefined.add(i);
            }
        }

        // we distribute the remaining width equally over the undefined widths
        if (!colsUndefined.isEmpty()) {
            float toShare = totalWidth - totalDefined;
            int nbrUndefined = colsUndefined.size();
            for (int i : colsUndefined) {
                grid[i] = Math.round(toShare / nbrUndefined);
            }
        }

        return grid;
    }

    /**
     * The comparison ignores case. Null, empty or any other value gives left alignment, including
     * the "" that the printers pass for blank cells.
     */
    protected int itextAlignment(String align) {
        if ("right".equalsIgnoreCase(align)) {
            return Element.ALIGN_RIGHT;
        }

        if ("center".equalsIgnoreCase(align)) {
            return Element.ALIGN_CENTER;
        }

        // default value is left
        return Element.ALIGN_LEFT;
    }

    protected DocumentContext getDocumentContext() {
        return documentContext;
    }

    /** Removes HTML tags from a text. */
    private static String removeHTML(String s) {
        // matches() applies each pattern to the whole text, and the character classes exclude
        // U+0085, U+2028 and U+2029. A text containing any of these characters therefore keeps all
        // its tags. The patterns are compiled again on every call.
        Pattern tagEmpty = Pattern.compile("([^\\u0085\\u2028\\u2029]*)((<){1}([^\\u0085\\u2028\\u2029]*)(/>){1})([^\\u0085\\u2028\\u2029]*)");
        Pattern tagOpen = Pattern.compile("([^\\u0085\\u2028\\u2029]*)((<){1}([^\\u0085\\u2028\\u2029]*)(>){1})([^\\u0085\\u2028\\u2029]*)");
        Pattern tagClose = Pattern.compile("([^\\u0085\\u2028\\u2029]*)((</){1}([^\\u0085\\u2028\\u2029]*)(>){1})([^\\u0085\\u2028\\u2029]*)");

        // Example: "<p>Tax&nbsp;due</p>" becomes "<p>Tax due</p>". The close pass then removes
        // "</p>" and the open pass removes "<p>", which leaves "Tax due".
        s = s.replaceAll("&nbsp;", " ");

        Matcher mEmpty = tagEmpty.matcher(s);
        // Because the leading group is greedy, group(2) is the text from the last "<" to the end
        // of the tag that follows it. Every copy of that exact text is removed, and matching
        // restarts until no such tag is left. A "<" with no later ">" stays in the text.
        while (mEmpty.matches()) {
            s = s.replaceAll(Pattern.quote(mEmpty.group(2)), "");
            mEmpty = tagEmpty.matcher(s);
        }

        Matcher mClose = tagClose.matcher(s);
        while (mClose.matches()) {
            s = s.replaceAll(Pattern.quote(mClose.group(2)), "");
            mClose = tagClose.matcher(s);
        }

        Matcher mOpen = tagOpen.matcher(s);
        while (mOpen.matches()) {
            s = s.replaceAll(Pattern.quote(mOpen.group(2)), "");
            mOpen = tagOpen.matcher(s);
        }

        return s;
    }
}
