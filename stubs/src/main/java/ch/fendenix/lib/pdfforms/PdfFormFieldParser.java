/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.net.URL;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Reads the AcroForm field names of a template PDF.
 */
public class PdfFormFieldParser {

	/**
	 * @return the template's fields, ordered by name; empty if it has no form
	 * @throws IOException if the template cannot be read
	 */
	public NavigableSet<PdfField> parsePdfFieldNames(URL pdfTemplate) throws IOException {
		NavigableSet<PdfField> fields = new TreeSet<>();
		PdfReader reader = new PdfReader(pdfTemplate);
		try {
			for (String name : reader.getAcroFields().getAllFields().keySet()) {
				fields.add(new PdfField(name));
			}
		} finally {
			reader.close();
		}
		return fields;
	}
}
