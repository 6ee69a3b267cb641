/*
 * Builds the display data for a state indicator cell that spans one or more columns of a section
 * row. getFormInfo finds this item's position in its parent Row. It then walks the parent
 * Section's column definitions covered by the span to total their widths and count hidden columns.
 * The state comes from the model item addressed by the LMK merged with the current key, unless a
 * covered column forces it. The parent must be a Row whose parent is a Section. The XML factory
 * reads the element's attributes and defaults colspan to 1.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * <pre>
 * class StateIndicator:
 *         LMK state;
 *         int  colspan;                           default=1
 *         String align;
 *         String style;
 *         String styleClass;
 * </pre>
 *
 */
public class StateIndicator extends WizardDisplayModelItem implements SpannableItem {
	private final int colspan;

	private final @NonNull LMK stateLMK;
	private final @Nullable String align;
	private final @Nullable String style;
	private final @Nullable String styleClass;

	public StateIndicator(@NonNull final LMK state, final int colspan, final @Nullable String align, final @Nullable String style, final @Nullable String styleClass) {
		// A null LMK fails here at construction, not later when the form info is built.
		stateLMK = Objects.requireNonNull(state);
		this.colspan = colspan;
		this.align = align;
		this.style = style;
		this.styleClass = styleClass;
	}

	@Override
	public @Nullable
	List<WizardDisplayModelItem> getChildren() {
		return null;
	}

	@Override
	public int getColspan() {
		return colspan;
	}

	@Override
	public void additionalInitializeWizardDisplayModel(final Map<String, LogicModelItem> logicModel) {
		/* nothing to do */
	}

	@Override
	public WizardDisplayInfoDTO.StateIndicatorItemDTO getFormInfo(ProtectedMap dataModel, String key) {
		final DMK dmk = DMK.parse(key);
		// The cast requires the parent to be a Row, and the item's index in that row is the first
		// column definition it covers.
		Row row = (Row) getParent();
		int index = row.getIndex(this);
		int width = 0;
		boolean isWidthUndefined = false;
		int corrColspan = colspan;
		// 11: active, 12: not visible, 1: disabled
		int colDefState = 11;

		// With index 2 and colspan 3, column definitions 2, 3 and 4 are read; if only 4 exist, i=2
		// gives index 4 and throws.
		for (int i = 0; i < colspan; i++) {
			List<ColDef> colDefs = ((Section) row.getParent()).getColdefs();
			int colDefIndex = index + i;
			if (colDefIndex >= colDefs.size()) {
				throw new IllegalArgumentException("colDefIndex(" + index + "+" + i + "=" + colDefIndex + ") > " +
					"number of coldefs(" + colDefs.size() + ") for label with name: " + stateLMK);
			}
			ColDef coldef = colDefs.get(colDefIndex);
			WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, dmk.toExternalForm());
			if (12 != cdiDTO.getState()) {
				// Widths add up only while every visible column has a defined width, so 100 plus
				// 50 gives 150, but an undefined width pins the result to 0. Hidden columns add
				// nothing.
				if (!cdiDTO.isWidthUndefined() && !isWidthUndefined) {
					width += Integer.parseInt(cdiDTO.getWidth());
				} else {
					width = 0;
					isWidthUndefined = true;
				}
			}
			// Each hidden column shrinks the effective span, and any state other than active or
			// hidden marks the whole indicator disabled.
			switch (cdiDTO.getState()) {
				case 11:
					// hier wird nichts gemacht
					break;
				case 12:
					// in der ColDef nicht gebraucht
					corrColspan--;
					break;
				default:
					// wenn nur ein path auf not-active ist, ist der Indikator als ganzes disabled
					colDefState = 1;
					break;
			}
		}
		final DMK valueDMK = dmk.merge(stateLMK);
		ModelItemDTO stateRef = dataModel.getModelItem(valueDMK);
		int state = stateRef.getState();
		// A disabled column overrides the state read from the model item.
		if (colDefState != 11) {
			state = colDefState;
		}

		// If every covered column is hidden, no cell is produced.
		if (corrColspan <= 0) {
			return null;
		}
		return new WizardDisplayInfoDTO.StateIndicatorItemDTO(getUniqueItemIdentifier(), state, key, corrColspan, width, align, style, styleClass);
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			// A non-numeric colspan attribute makes parseInt throw NumberFormatException.
			int colspan = (element.getAttribute("colspan") != null) ? Integer.parseInt(element.getAttributeValue("colspan")) : 1;
			return new ClassObjectPair(StateIndicator.class, new StateIndicator(LMK.parse(element.getAttributeValue("state")), colspan, element.getAttribute("align"),
				element.getAttributeValue("style"), element.getAttributeValue("styleClass")));
		}
	}
}
