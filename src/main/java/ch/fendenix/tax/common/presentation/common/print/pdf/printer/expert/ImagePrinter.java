package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints either a raster image scaled into the item box or one page of a PDF file.
 */
public class ImagePrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.ImageDTO> {
	private static final Logger LOG = LoggerFactory.getLogger(ImagePrinter.class);
	private ExpertDisplayInfoDTO.ImageDTO item = null;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ImageDTO item) {
		this.item = item;
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		String imageFileName = item.getFileName();
		if (imageFileName == null) {
			LOG.debug("Skipping image because the file name is empty");
			return;
		}

		try {
			// If the file name ends with "pdf", a page of that pdf is printed
			if (imageFileName.toLowerCase().endsWith("pdf")) {
				// Pages are 1-based, so a page of 0 or less prints nothing.
				if (item.getPage() > 0) {
					PdfWriter writer = getDocumentContext().getWriter();
					// The page goes under the direct content, so items drawn later appear on top
					// of it.
					PdfContentByte cb = writer.getDirectContentUnder();
					PdfReader reader = getReader();
					PdfImportedPage page = writer.getImportedPage(reader, item.getPage());
					// A portrait page in a landscape slot is turned by 90 degrees with the matrix
					// (0,-1,1,0). Because the turn maps y' = f - x, adding the page width keeps
					// the page above the item's lower edge.
					if (item.getWidth() > item.getHeight() && page.getWidth() < page.getHeight()) {

						// rotate the page and place it correctly on the page
						cb.addTemplate(
								page,
								0,
								-1,
								1,
								0,
								calcLowerLeftX(item, xOffset),
								calcLowerLeftY(item, yOffset) + page.getWidth());
					} else {
						cb.addTemplate(
								page,
								calcLowerLeftX(item, xOffset),
								calcLowerLeftY(item, yOffset));
					}
					writer.freeReader(reader);
					reader.close();
				}
			} else { // must be a real image
				Image image = getImage();
				image.setAbsolutePosition(calcLowerLeftX(item, xOffset), calcLowerLeftY(item, yOffset));
				// The image is stretched to the item box, and its aspect ratio is not kept.
				image.scaleAbsolute(item.getWidth(), item.getHeight());
				getDirectContent().addImage(image);
			}
		} catch (DocumentException e) {
			throw new FormRendererException("can't add image " + imageFileName + " to document", e);
		} catch (IOException e) {
			throw new FormRendererException("can't open image " + imageFileName, e);
		} catch (RuntimeException rte) {
			// Runtime failures are rethrown with the file name attached.
			throw new IllegalArgumentException("Cannot create image from file " + imageFileName, rte);
		}
	}

	private Image getImage() throws IOException {
		return Image.getInstance(getImageData());
	}

	private byte[] getImageData() throws IOException {
		ImageSource imgSource = getDocumentContext().getImageSource();

		return imgSource.getImage(item.getFileName());
	}

	private PdfReader getReader() throws IOException {
		// Each call fetches the file data again from the image source.
		return new PdfReader(getImageData());
	}
}
