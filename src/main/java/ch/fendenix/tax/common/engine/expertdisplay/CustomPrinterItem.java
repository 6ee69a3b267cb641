/*
 * Places an area on an expert form that an application-supplied printer class draws. The
 * XMLFactory is built with an optional DataResource. For each element it loads the printer class
 * by name, checks that it is an ExpertItemPrinter, rejects a code without a data resource, and
 * creates the item sharing that resource. On each request getItemDTO builds a CustomPrinterDTO
 * with the geometry, print mode, identifier and printer class. When both a code and a resource are
 * present, it also adds the data the resource returns for that code.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.ExpertItemPrinter;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.CustomPrinterDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ExpertFormDisplayModelItem for an area printed by a printer class of the application. The
 * printer gets a {@link CustomPrinterDTO} with the data resource map named by "code", if given.
 */
public class CustomPrinterItem extends ExpertFormDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final ColorDTO bgColor;

	/**
	 * The factory checks only that the class is an ExpertItemPrinter; the CustomPrinterDTO type
	 * argument cannot be checked at load time because generics are erased.
	 */
	private final Class<? extends ExpertItemPrinter<CustomPrinterDTO>> printerClass;

	/**
	 * Null when the factory had no data resource; a code is then never set.
	 */
	private final @Nullable DataResource dataResource;

	private final @Nullable String code;

	public CustomPrinterItem(final int x, final int y, final int width, final int height, final ColorDTO bgColor,
		final Class<? extends ExpertItemPrinter<CustomPrinterDTO>> printerClass, @Nullable final DataResource dataResource,
		@Nullable final String code, final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
		this.printerClass = printerClass;
		this.dataResource = dataResource;
		this.code = code;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		// A leaf item; it returns null rather than an empty list.
		return null;
	}

	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// The resource is queried on every request, not once at load. The DTO gets null data when
		// either the code or the resource is missing.
		return new CustomPrinterDTO(this.x, this.y, this.width, this.height, this.bgColor, this.getPrintMode(), this.getUniqueItemIdentifier(),
			this.printerClass, this.code == null || this.dataResource == null ? null : this.dataResource.get(this.code, null, null));
	}

	/**
	 * XMLFactory for the creation of {@link CustomPrinterItem} instances. "class" names the printer
	 * (an ExpertItemPrinter of CustomPrinterDTO with a no-argument constructor).
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Shared by every item this factory creates.
		 */
		private final @Nullable DataResource dataResource;

		public XMLFactory(@Nullable final DataResource dataResource) {
			this.dataResource = dataResource;
		}

		/**
		 * Needed for the cast of the loaded class to the generic printer class type below.
		 */
		@SuppressWarnings("unchecked")
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final String className = element.getAttributeValue("class");
			final Class<?> clazz;
			try {
				// A missing "class" attribute passes null, and Class.forName then throws
				// NullPointerException. The catch turns that into the same ElementParserException
				// as an unknown class name.
				clazz = Class.forName(className);
			} catch (final Exception e) { //NOSONAR
				throw new ElementParserException("could not load printer class " + className, e);
			}
			// A class that loads but does not extend or implement ExpertItemPrinter is rejected
			// here rather than when printing.
			if (!ExpertItemPrinter.class.isAssignableFrom(clazz)) {
				throw new ElementParserException("printer class " + className + " is no " + ExpertItemPrinter.class.getName());
			}

			// A code needs a data resource to read from, as a keyed constant does.
			final String code = element.getAttributeValue("code");
			// A code without a data resource fails at parse time instead of silently printing
			// without data.
			if (code != null && this.dataResource == null) {
				throw new ElementParserException("code " + code + " requires a dataResource");
			}

			final CustomPrinterItem cpi = new CustomPrinterItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				(Class<? extends ExpertItemPrinter<CustomPrinterDTO>>) clazz,
				this.dataResource,
				code,
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			// Keyed by the base class ExpertFormDisplayModelItem, like the other form item
			// factories shown.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, cpi);
		}
	}
}
