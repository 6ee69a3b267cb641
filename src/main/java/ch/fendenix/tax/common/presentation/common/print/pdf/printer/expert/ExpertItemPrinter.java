/*
 * Base for printers that draw one form item onto a PDF page through the document context's writer.
 * initalize stores the context and item, then hands the typed item to the subclass, and it must
 * run before print because every helper reads the stored context. print fills the item's box with
 * its background colour if one is set, then calls the subclass's printInternal with the same
 * offsets. Item positions are measured from the top of the page, so the corner helpers flip y
 * against the page height and clamp every coordinate at zero. Text goes through printText, which
 * builds an iText font from the item's FontDTO and lays the text out in a column.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.presentation.common.print.FormRendererUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.ItemPrinter;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.IOException;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class ExpertItemPrinter<T extends ExpertDisplayInfoDTO.ItemDTO> implements ItemPrinter<T> {
	/**
	 * Held as the base item type so print can read the background colour and box without knowing
	 * T; null until initalize runs.
	 */
	private ExpertDisplayInfoDTO.ItemDTO item = null;
	private DocumentContext documentContext = null;

	@Override
	public final void initalize(@NonNull DocumentContext documentContext, @NonNull T item) {
		this.documentContext = Objects.requireNonNull(documentContext);
		this.item = Objects.requireNonNull(item);
		// Called only after both fields are set, so a subclass may already use the helpers in its
		// own initalize.
		initalize(item);
	}

	protected abstract void initalize(@NonNull T item);

	@Override
	public final void print() throws FormRendererException {
		// Zero offsets print the item at the position stored in it.
		print(0.0f, 0.0f);
	}

	@Override
	public final void print(float xOffset, float yOffset) throws FormRendererException {
		// Draw background (if color requested)
		if (item.getBgColor() != null) {
			float llx = calcLowerLeftX(item, xOffset);
			float lly = calcLowerLeftY(item, yOffset);
			float urx = calcUpperRightX(item, xOffset);
			float ury = calcUpperRightY(item, yOffset);
			Rectangle r = new Rectangle(llx, lly, urx, ury);
			r.setBackgroundColor(awtColor(item.getBgColor()));
			getDirectContent().rectangle(r);
		}

		// Runs after the background fill so the item's content is drawn on top of the filled
		// rectangle.
		printInternal(xOffset, yOffset);
	}

	protected abstract void printInternal(float xOffset, float yOffset) throws FormRendererException;


	// Utility functions not specific to a specific item

	protected float calcLowerLeftX(ExpertDisplayInfoDTO.ItemDTO item, float xOffset) {
		return Math.max(item.getX() + xOffset, 0.0f);
	}

	protected float calcLowerLeftY(ExpertDisplayInfoDTO.ItemDTO item, float yOffset) {
		// Converts the top-down item position to PDF's bottom-up y: on an 842-high page, an item
		// at y 100 with height 20 gets a lower edge of 842 - 20 - 100 = 722.
		return Math.max(getPageSize().getHeight() - item.getHeight() - (item.getY() + yOffset), 0.0f);
	}

	protected float calcUpperRightX(ExpertDisplayInfoDTO.ItemDTO item, float xOffset) {
		return Math.max(item.getX() + xOffset + item.getWidth(), 0.0f);
	}

	protected float calcUpperRightY(ExpertDisplayInfoDTO.ItemDTO item, float yOffset) {
		// The upper edge is the page height less the item's top, 842 - 100 = 742 in the same
		// example, so the box spans 722 to 742.
		return Math.max(getPageSize().getHeight() - (item.getY() + yOffset), 0.0f);
	}

	protected void printText(String text, float llx, float lly, float urx, float ury, FontDTO font, int align)
			throws FormRendererException {
		printText(getDirectContent(), text, llx, lly, urx, ury, font, align);
	}

	protected void printText(
			PdfContentByte cb, String text, float llx, float lly, float urx, float ury, FontDTO font,
			int align
	)
			throws FormRendererException {
		try {
			Font itextFont = itextFont(font);

			float leading = font.getLeading();

			// if the height of the rectangle is smaller than the leading,
			// extend the rectangle downwards so that its height matches the leading
			float height = ury - lly;
			// A 6-point-high box with leading 10 gets lly lowered by 4, so the column can hold at
			// least one line.
			if (height < leading) {
				lly -= leading - height;
			}

			Phrase textPhrase = new Phrase(leading, text, itextFont);
			ColumnText ct = new ColumnText(cb);
			// Character spacing is set on the shared content byte and widens each character, so
			// the right edge is pulled in by spacing times text length; spacing 0.5 on 20
			// characters narrows the column by 10.
			cb.setCharacterSpacing(font.getCharSpace());
			urx -= font.getCharSpace() * text.length();
			ct.setSimpleColumn(textPhrase, llx, lly, urx, ury, leading, itextAlignment(align));
			ct.go();
			// Reset so later text drawn on the same content byte is not spaced out.
			cb.setCharacterSpacing(0);
		} catch (DocumentException e) {
			throw new FormRendererException("can't print text", e);
		}
	}

	protected Font itextFont(FontDTO font) throws FormRendererException {
		try {
			// When the context asks for bold fonts, every text uses Helvetica-Bold whatever the
			// DTO's font name, and the style also gets the bold flag below.
			String name = documentContext.isUseBoldFonts() ? "Helvetica-Bold" : font.getName();
			// The base font is created on every call, with CP1252 encoding and the embedded flag.
			BaseFont bf = BaseFont.createFont(name, BaseFont.CP1252, BaseFont.EMBEDDED);
			int style = itextStyle(font.getStyle());
			float size = font.getSize();

			if (documentContext.isUseBoldFonts()) {
				style |= Font.BOLD;
			}

			Font f = new Font(bf, size, style);
			f.setColor(awtColor(font.getColor()));
			return f;
		} catch (DocumentException | IOException e) {
			throw new FormRendererException("can't create font", e);
		}
	}

	protected static Color awtColor(ColorDTO color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	private static int itextStyle(int style) {
		int iTextStyle = Font.NORMAL;
		// The DTO style is a bit set: 1 bold, 2 italic, 4 underline; for example 3 yields bold
		// italic.
		if ((style & 1) != 0) {
			iTextStyle |= Font.BOLD;
		}
		if ((style & 2) != 0) {
			iTextStyle |= Font.ITALIC;
		}
		if ((style & 4) != 0) {
			iTextStyle |= Font.UNDERLINE;
		}
		return iTextStyle;
	}

	protected static int itextAlignment(int align) {
		int iTextAlign;
		// Code 1 centres, 2 right-aligns, and any other value, including 0, left-aligns.
		switch (align) {
			case 1 ->
					iTextAlign = Element.ALIGN_CENTER;
			case 2 ->
					iTextAlign = Element.ALIGN_RIGHT;
			default -> iTextAlign = Element.ALIGN_LEFT;
		}
		return iTextAlign;
	}

	protected void printValuePosition(ExpertDisplayInfoDTO.ValueItemDTO item, float xOffset, float yOffset)
			throws FormRendererException {
		// Only a model item with a non-null value marks anything; the value's string form is the
		// key into the item's value positions, and a value with no position prints nothing.
		Object value = (item.getModelItem() == null ? null : item.getModelItem().getValue());
		if (value != null) {
			ExpertDisplayInfoDTO.ValuePositionDTO pos = 	item.getValuePositions().get(value.toString());

			if (pos != null) {
				// The position is relative to the item's top-left corner, so its y is flipped
				// within the item height; x is shifted 2 points right.
				float llx = calcLowerLeftX(item, xOffset) + pos.getX() + 2;
				float lly = calcLowerLeftY(item, yOffset) + item.getHeight() - pos.getY() - pos.getHeight();
				float urx = llx + pos.getWidth();
				float ury = lly + pos.getHeight();
				// Prints a left-aligned X in the item's font inside the position's box.
				printText("X", llx, lly, urx, ury, item.getFont(), 0);
			}
		}
	}


	// Convenience methods to access fields in this or derived classes

	protected @Nullable String getText(ExpertDisplayInfoDTO.TextItemDTO item) {
		return FormRendererUtil.getText(item, getGlobalConverterContext());
	}

	protected @Nullable String getText(ExpertDisplayInfoDTO.TableDTO.ColumnDTO col,
									ExpertDisplayInfoDTO.TableDTO.CellDTO cell) {
		return FormRendererUtil.getText(col, cell, getGlobalConverterContext());
	}

	protected @Nullable String getText(ExpertDisplayInfoDTO.ListDTO.RowDTO row) {
		return FormRendererUtil.getText(row, getGlobalConverterContext());
	}

	protected AbstractConverter.@NonNull ConverterContext getGlobalConverterContext() {
		return documentContext.getGlobalConverterContext();
	}

	protected PdfContentByte getDirectContent() {
		// Fetched from the context's writer on each call rather than cached.
		return documentContext.getWriter().getDirectContent();
	}

	protected DocumentContext getDocumentContext() {
		return documentContext;
	}

	protected void addExtraItem(ExpertDisplayInfoDTO.ItemDTO item) {
		// Passes the item to the context's extra items; the table and list printers use this to
		// hand on rows that did not fit.
		documentContext.addExtraItem(item);
	}

	protected Rectangle getPageSize() {
		return documentContext.getDocument().getPageSize();
	}
}
