/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Fills pages into their templates and concatenates them into one PDF.
 */
public class PdfFormFiller {

	/**
	 * Fills each page's fields into a copy of its template and puts all pages of all copies
	 * together, in list order.
	 *
	 * @param pages the pages to fill
	 * @param flatten true to turn the filled fields into plain page content
	 * @return the PDF
	 * @throws IOException if a template or font cannot be read
	 */
	public byte[] createPDF(List<Page> pages, boolean flatten) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		Document document = new Document();
		PdfCopy copy = new PdfCopy(document, result);
		document.open();
		for (Page page : pages) {
			PdfReader filled = new PdfReader(fill(page, flatten));
			for (int i = 1; i <= filled.getNumberOfPages(); i++) {
				copy.addPage(copy.getImportedPage(filled, i));
			}
			copy.freeReader(filled);
			filled.close();
		}
		document.close();
		return result.toByteArray();
	}

	private byte[] fill(Page page, boolean flatten) throws IOException {
		PdfReader template = new PdfReader(page.getFormattingParams().getPdfTemplate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(template, out);
		AcroFields form = stamper.getAcroFields();
		for (URI font : page.getFonts()) {
			form.addSubstitutionFont(loadFont(font));
		}
		for (Map.Entry<String, String> field : page.getFields().entrySet()) {
			form.setField(field.getKey(), fieldValue(form, field.getKey(), field.getValue()));
		}
		stamper.setFormFlattening(flatten);
		stamper.close();
		template.close();
		return out.toByteArray();
	}

	/**
	 * A check box takes its "on" state for any non-empty value and its "Off" state otherwise.
	 */
	private static String fieldValue(AcroFields form, String name, String value) {
		if (form.getFieldType(name) != AcroFields.FIELD_TYPE_CHECKBOX) {
			return value;
		}
		if (value == null || value.isEmpty()) {
			return "Off";
		}
		for (String state : form.getAppearanceStates(name)) {
			if (!"Off".equals(state)) {
				return state;
			}
		}
		return value;
	}

	private static BaseFont loadFont(URI font) throws IOException {
		try (InputStream in = font.toURL().openStream()) {
			return BaseFont.createFont(font.toString(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, in.readAllBytes(), null);
		}
	}
}
