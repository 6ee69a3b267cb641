/*
 * Writes HTML markup for form items, turning each image or text item into an absolutely positioned
 * div placed by the item's pixel coordinates. Both handleItem overloads print to the shared out
 * writer in sequence, so that writer must be set before either one runs.
 */
package ch.fendenix.tax.common.presentation.common.print.html;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.print.FormRenderer;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.FormRendererUtil;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.NotYetImplementedException;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HtmlFormRenderer extends FormRenderer {

	/**
	 * Writer that receives the markup from every handleItem overload.
	 */
	private PrintWriter out;

	public HtmlFormRenderer(FormRendererConfiguration configuration, AbstractConverter.@NonNull ConverterContext ctx, ImageSource imgSrc) {
		super(configuration, ctx, imgSrc);
	}

	public void render(ExpertDisplayModelItem form, OutputStream os) {
		throw new NotYetImplementedException();
	}

	/**
	 * The div has a double border and wraps an img whose src is the item's file name, sized by the
	 * item's width and height; an item at x=10, y=20 with width 100 yields "left:10px; top:20px;
	 * width:100px;".
	 */
	protected void handleItem(ExpertDisplayInfoDTO.ImageDTO item) {
		out.print("<div style=\"");
		out.print("position:absolute; ");
		out.print("left:" + item.getX() + "px; ");
		out.print("top:" + item.getY() + "px; ");
		out.print("width:" + item.getWidth() + "px; ");
		out.print("border-style:double;");
		out.println("\">");

		out.println("<img src=\"" + item.getFileName() + "\" width=\"" + item.getWidth() + "\" height=\"" + item.getHeight() + "\">");

		out.println("</div>");
	}

	protected void handleItem(ExpertDisplayInfoDTO.TextItemDTO item) {
		out.print("<div style=\"");
		out.print("position:absolute; ");
		out.print("left:" + item.getX() + "px; ");
		out.print("top:" + item.getY() + "px; ");
		out.print("width:" + item.getWidth() + "px; ");
		// The colour goes in as its toString() text, so the resulting CSS depends on how that type
		// prints itself.
		out.print("background-color:" + item.getBgColor().toString() + "; ");

		out.print("border-bottom-style:none; ");
		out.print("padding:5px; ");
		out.print("text-align:left;");
		out.println("\">");

		// The font name is quoted inside the style, and its size is written in pixels.
		out.print("<span style=\"font-family:'" + item.getFont().getName() + "'; font-size:" + item.getFont().getSize() + "px\">");
		// FormRendererUtil.getText produces the visible text using the converter context supplied
		// at construction.
		out.print(FormRendererUtil.getText(item, getConverterContext()));
		out.println("</span>");

		out.println("</div>");
	}


	@Override
	public void render(List<? extends DisplayInfoDTO> items, OutputStream os) {
		throw new NotYetImplementedException();
	}
}
