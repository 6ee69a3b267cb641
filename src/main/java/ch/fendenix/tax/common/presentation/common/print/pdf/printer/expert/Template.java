package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import com.lowagie.text.pdf.PdfTemplate;

/**
 * A text whose value is known only when the document is finished (it holds @docpages@). The
 * template is already placed on its page; {@link TemplatePrinter} writes the text into it after the
 * last form.
 */
public class Template extends ExpertDisplayInfoDTO.ItemDTO {

	private static final long serialVersionUID = 1L;

	private final transient PdfTemplate template;
	private final String text;
	private final FontDTO font;
	private final int alignment;

	public Template(PdfTemplate template, String text, FontDTO font, int alignment) {
		super(0, 0, Math.round(template.getWidth()), Math.round(template.getHeight()), null, 0, null);
		this.template = template;
		this.text = text;
		this.font = font;
		this.alignment = alignment;
	}

	public PdfTemplate getTemplate() {
		return template;
	}

	public String getText() {
		return text;
	}

	public FontDTO getFont() {
		return font;
	}

	public int getAlignment() {
		return alignment;
	}

	@Override
	public String getItemType() {
		return "TEMPLATE";
	}
}
