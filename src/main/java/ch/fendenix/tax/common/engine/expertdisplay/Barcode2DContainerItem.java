package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for a 2D (PDF417) barcode split into symbols placed at the positions
 * of its e-barcode2d children. The data either comes from a {@link Barcode2DGenerator} run on the
 * request's data model, or is looked up by key in the print properties when printed.
 */
public class Barcode2DContainerItem extends ExpertFormDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final ColorDTO bgColor;

	private final Barcode2DGenerator generator;

	private final String key;

	private final List<ExpertDisplayInfoDTO.Barcode2DDTO> barcodes;

	private final int length;

	private final int errorCorrection;

	private final float aspectRatio;

	private final int rowHeight;

	private final int type;

	private final int columns;

	private final int rows;

	/**
	 * Exactly one of generator and key is given.
	 */
	public Barcode2DContainerItem(final int x, final int y, final int width, final int height, final ColorDTO bgColor,
		final Barcode2DGenerator generator, final String key, final List<ExpertDisplayInfoDTO.Barcode2DDTO> barcodes, final int length,
		final int errorCorrection, final float aspectRatio, final int rowHeight, final int type, final int columns, final int rows,
		final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
		this.generator = generator;
		this.key = key;
		this.barcodes = barcodes;
		this.length = length;
		this.errorCorrection = errorCorrection;
		this.aspectRatio = aspectRatio;
		this.rowHeight = rowHeight;
		this.type = type;
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		return null;
	}

	/**
	 * With a generator the data is generated for every request, the same way as
	 * Engine.generateBarcode does it.
	 */
	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		Barcode2DDataDTO data = null;
		if (this.generator != null) {
			data = new Barcode2DDataDTO(this.generator.generateData(requestContext), this.generator.generateId(requestContext),
				this.generator.getContentType());
		}

		return new ExpertDisplayInfoDTO.Barcode2DContainerDTO(this.x, this.y, this.width, this.height, this.bgColor, data, this.key,
			this.barcodes, this.length, this.errorCorrection, this.aspectRatio, this.rowHeight, this.type, this.columns, this.rows,
			this.getUniqueItemIdentifier());
	}

	/**
	 * XMLFactory for the creation of {@link Barcode2DContainerItem} instances. Attributes: either
	 * "generator" (class name of a {@link Barcode2DGenerator} with a no-argument constructor) or
	 * "key"; "length" (data bytes per symbol, required); "type" "macro-pdf417" (default) or
	 * "dvb-scan"; "errorCorrection", "aspectRatio", "rowHeight", "columns", "rows", which default to
	 * the PDF417 defaults (columns and rows 0: chosen by the barcode).
	 */
	public static class XMLFactory implements ElementParser {

		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			final List<ExpertDisplayInfoDTO.Barcode2DDTO> barcodes = new ArrayList<ExpertDisplayInfoDTO.Barcode2DDTO>();

			for (final Element subElement : elements) {

				try {

					final ElementParser parser = factory.getParser(subElement.getName());

					final Object ref = parser.parse(subElement, factory).getObject();

					if (ref instanceof ExpertDisplayInfoDTO.Barcode2DDTO) {

						barcodes.add((ExpertDisplayInfoDTO.Barcode2DDTO) ref);

					} else {

						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// The printer spreads the symbols over the positions, so at least one is needed.
			if (barcodes.isEmpty()) {
				throw new ElementParserException("missing e-barcode2d in e-barcode2d-container");
			}

			final String generatorClass = element.getAttributeValue("generator");
			final String key = element.getAttributeValue("key");
			if ((generatorClass == null) == (key == null)) {
				throw new ElementParserException("either generator or key must be specified in e-barcode2d-container");
			}
			Barcode2DGenerator generator = null;
			if (generatorClass != null) {
				try {
					generator = (Barcode2DGenerator) Class.forName(generatorClass).getDeclaredConstructor().newInstance();
				} catch (final Exception e) { //NOSONAR
					throw new ElementParserException("could not create barcode generator " + generatorClass, e);
				}
			}

			final int length = ExpertDisplayUtil.getInt(element.getAttributeValue("length"), 0);
			if (length <= 0) {
				throw new ElementParserException("Missing required attribute: length");
			}

			final String typeStr = ExpertDisplayUtil.getString(element.getAttributeValue("type"), "macro-pdf417");
			final int type;
			if (typeStr.equalsIgnoreCase("macro-pdf417")) {
				type = ExpertDisplayInfoDTO.Barcode2DContainerDTO.MACRO_PDF417;
			} else if (typeStr.equalsIgnoreCase("dvb-scan")) {
				type = ExpertDisplayInfoDTO.Barcode2DContainerDTO.DVB_SCAN;
			} else {
				throw new ElementParserException("invalid barcode type: '" + typeStr + "'");
			}

			final Barcode2DContainerItem bci = new Barcode2DContainerItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				generator,
				key,
				barcodes,
				length,
				ExpertDisplayUtil.getInt(element.getAttributeValue("errorCorrection"), 2),
				ExpertDisplayUtil.getFloat(element.getAttributeValue("aspectRatio"), 0.5f),
				ExpertDisplayUtil.getInt(element.getAttributeValue("rowHeight"), 3),
				type,
				ExpertDisplayUtil.getInt(element.getAttributeValue("columns"), 0),
				ExpertDisplayUtil.getInt(element.getAttributeValue("rows"), 0),
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			return new ClassObjectPair(ExpertFormDisplayModelItem.class, bci);
		}
	}
}
