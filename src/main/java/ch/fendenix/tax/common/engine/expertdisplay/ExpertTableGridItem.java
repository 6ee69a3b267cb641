/*
 * Produces the table-grid variant of an expert table item. Its configuration is identical to a
 * plain table item, and the only behavioural difference is that its DTO hook builds a TableGridDTO
 * instead of the plain table DTO. The nested XML factory lets the table item factory parse the
 * element, then copies every parsed field into a new grid item. The print mode, input flag and
 * languages are parsed again from the element's printItem, inputItem and lang attributes rather
 * than copied.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.comparators.ExpertTableComparatorProvider;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Specialization of a table item. This class represents a table item which is displayed as table-grid
 */
public class ExpertTableGridItem extends ExpertTableItem {

	/**
	 * Passes every argument unchanged to ExpertTableItem in the same order; the grid adds no state
	 * of its own.
	 */
	public ExpertTableGridItem(
		final int x,
		final int y,
		final int width,
		final int height,
		final int headerHeight,
		final int formRows,
		final int extraPagesFormRows,
		final FontDTO font,
		final FontDTO titleFont,
		final FontDTO headerFont,
		final ExpertDisplayInfoDTO.PatternDTO titlePattern,
		final ColorDTO bgColor,
		final String logicModelItemName,
		final Boolean readonly,
		final List<ExpertTableColumn> columns,
		final List<ExpertFormDisplayModelItem> enhancedFormElements,
		final int printMode,
		final boolean inputItem,
		final float rowHeight,
		final String title,
		final float colSpace,
		final Set<String> languages,
		final String printRowsItemName,
		final ColorDTO borderColor,
		final float extraPagesRowPadding,
		final Boolean readonlyIfTransparent,
		final boolean headerVisible,
		final int startRow,
		final int endRow,
		final ExpertTableComparatorProvider comparatorProvider,
		final int onlyMultiplesOf,
		final float extraPagesPrintOffsetX,
		final float extraPagesPrintOffsetY) {

		super(x, y, width, height, headerHeight, formRows, extraPagesFormRows, font, titleFont,
			headerFont, titlePattern, bgColor, logicModelItemName, readonly, columns, enhancedFormElements,
			printMode, inputItem, rowHeight, title, colSpace, languages,
			printRowsItemName, borderColor, extraPagesRowPadding, readonlyIfTransparent,
			headerVisible, startRow, endRow, comparatorProvider, onlyMultiplesOf, extraPagesPrintOffsetX, extraPagesPrintOffsetY);
	}
	
	/**
	 * Overrides the table DTO factory hook so that the same arguments yield an
	 * ExpertDisplayInfoDTO.TableGridDTO, which is passed each argument in the order received.
	 */
	@Override
	protected ExpertDisplayInfoDTO.TableDTO tableDTOConstructor(
		final int x,
		final int y,
		final int width,
		final int height,
		final int headerHeight,
		final int formRows,
		final int extraPagesFormRows,
		final FontDTO titleFont,
		final ExpertDisplayInfoDTO.PatternDTO titlePattern,
		final ColorDTO bgColor,
		final List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columns,
		final List<ExpertDisplayInfoDTO.TableDTO.RowDTO> rows,
		final int state,
		final boolean readonly,
		final boolean enhanced,
		final int printMode,
		final float rowHeight,
		final float colSpace,
		final String title,
		final ColorDTO borderColor,
		final float extraPagesRowPadding,
		final String dataModelKey,
		final DisplayItemUniqueID uniqueItemIdentifier,
		final boolean headerVisible,
		final boolean editable,
		final int startRow,
		final int endRow,
		final int onlyMultiplesOf,
		final float extraPagesPrintOffsetX,
		final float extraPagesPrintOffsetY) {

		return new ExpertDisplayInfoDTO.TableGridDTO(x, y, width, height, headerHeight, formRows,
			extraPagesFormRows, titleFont, titlePattern, bgColor,
			columns, rows, state, readonly, enhanced, printMode,
			rowHeight, colSpace, title, borderColor,
			extraPagesRowPadding, dataModelKey, uniqueItemIdentifier, headerVisible,
			editable, startRow, endRow,
			onlyMultiplesOf, extraPagesPrintOffsetX, extraPagesPrintOffsetY);
	}

	/**
	 * specialized XMLFactory for this TableItem class
	 */
	public static class XMLFactory extends ExpertTableItem.XMLFactory {

		/** {@inheritDoc} */
		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull final Element element,
			@NonNull final ParserFactory factory)
			throws ElementParserException {

			// The parent factory does all attribute and child-element parsing and validation. Its
			// result object is read back as an ExpertTableItem so its fields can be reused.
			final ClassObjectPair superClassPair = super.parse(element, factory);

			final ExpertTableItem tableItem = (ExpertTableItem) superClassPair.getObject();
			// The result is registered under ExpertFormDisplayModelItem.class. The parsed cellFont
			// is passed as the grid item's font argument. parseOutputMode is called here without
			// the extra default argument that the column parser supplies.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class,
				new ExpertTableGridItem(
					tableItem.x,
					tableItem.y,
					tableItem.width,
					tableItem.height,
					tableItem.headerHeight,
					tableItem.formRows,
					tableItem.extraPagesFormRows,
					tableItem.cellFont,
					tableItem.titleFont,
					tableItem.headerFont,
					tableItem.titlePattern,
					tableItem.bgColor,
					tableItem.logicModelItemName,
					tableItem.readonly,
					tableItem.columns,
					tableItem.enhancedFormElements,
					ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
					tableItem.rowHeight,
					tableItem.title,
					tableItem.colSpace,
					ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")),
					tableItem.printRowStateItemName,
					tableItem.borderColor,
					tableItem.extraPagesRowPadding,
					tableItem.readonlyIfTransparent,
					tableItem.headerVisible,
					tableItem.startRow,
					tableItem.endRow,
					tableItem.comparatorProvider,
					tableItem.onlyMultiplesOf,
					tableItem.extraPagesPrintOffsetX,
					tableItem.extraPagesPrintOffsetY));
		}
	}
}
