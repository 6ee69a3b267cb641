/*
 * Declares a leaf display item for a button, parsed from an XML element whose attributes and
 * optional single font child fill its fields. At render time getFormInfo merges its data model
 * keys with the id extension and consults an optional state item that can hide it. It then builds
 * a ButtonDTO. When the button sits in a Row, its colspan is recomputed from the Section's column
 * definitions, so it shrinks or disappears as columns are hidden.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Button extends WizardDisplayModelItem implements SpannableItem {

	private static final Logger LOG = LoggerFactory.getLogger(Button.class);

	private final int colspan;

	private final String uri;

	private final String name;

	private final String dmk;

	private final String dmkValue;

	private final String icon;

	private final String target;

	private final String tooltip;

	private final String viewId;

	private final String statusId;

	private final String styleClass;

	private final String stateKey;

	private final Integer width;

	private final Integer height;

	private final boolean transparentIfView;

	private final boolean ajax;

	private final Render reRender;

	private final FontDTO fontDTO;

	public Button(
		String uri,
		String name,
		String dmk,
		String dmkValue,
		String icon,
		String target,
		int colspan,
		boolean transparentIfView,
		Integer width,
		Integer height,
		Render reRender,
		boolean ajax,
		String viewId,
		String statusId,
		String styleClass,
		String stateKey,
		FontDTO fontDTO,
		String tooltip) {
		this.uri = uri;
		this.name = name;
		this.dmk = dmk;
		this.icon = icon;
		this.target = target;
		this.colspan = colspan;
		this.transparentIfView = transparentIfView;
		this.width = width;
		this.height = height;
		this.dmkValue = dmkValue;
		this.reRender = reRender;
		this.ajax = ajax;
		this.viewId = viewId;
		this.statusId = statusId;
		this.styleClass = styleClass;
		this.stateKey = stateKey;
		this.fontDTO = fontDTO;
		this.tooltip = tooltip;

		LOG.debug(
			"BUTTON: uri=" + uri + ", name=" + name + ", dmk=" + dmk + ", dmkValue=" + dmkValue + ", target="
				+ target + ", reRender=" + reRender + ", viewID:\u00a0" + viewId + ", styleClass=" + styleClass + ", tooltip=" + tooltip);
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// Returning null marks the button as a leaf, so initializeWizardDisplayModel assigns its
		// unique id and does not recurse.
		return null;
	}

	@Override
	public int getColspan() {
		return colspan;
	}

	@Nullable
	public FontDTO getFontDTO() {
		return fontDTO;
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			FontDTO fontDTO = null;
			List<Element> elements = element.getChildren();

			// Each child element is parsed by the parser registered under its name. Only one
			// FontDTO result is accepted; a second font, any other result type or an unregistered
			// name aborts the whole parse.
			for (Element elt : elements) {
				ElementParser parser;
				try {
					parser = factory.getParser(elt.getName());
					Object obj = parser.parse(elt, factory).getObject();
					if (obj instanceof FontDTO) {
						if (fontDTO != null) {
							throw new ElementParserException("Only a single font element expected.");
						}
						fontDTO = (FontDTO) obj;
					} else {
						throw new ElementParserException("Unexpected child type: " + obj.getClass());
					}
				} catch (ParserNotRegisteredException e) {
					throw new ElementParserException("Cannot locate parser for " + elt.getName());
				}
			}

			String uri = element.getAttributeValue("URI");
			// URI and name are the only required attributes, and null or empty values are
			// rejected; every other attribute may be absent.
			if (uri == null || uri.isEmpty()) {
				throw new ElementParserException("missing URI argument for " + element);
			}

			String name = element.getAttributeValue("name");
			if (name == null || name.isEmpty()) {
				throw new ElementParserException("missing name argument for " + element);
			}

			// Colspan defaults to 1. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException rather than ElementParserException.
			int colspan = element.getAttribute("colspan") != null ?
				Integer.parseInt(element.getAttributeValue("colspan")) :
				1;

			boolean transparentIfEdit = false;
			// Defaults to false, and Boolean.valueOf yields true only for the text true in any
			// letter case.
			if (element.getAttribute("transparent-if-view") != null) {
				transparentIfEdit = Boolean.valueOf(element.getAttributeValue("transparent-if-view"));
			}

			Integer width = null;
			Integer height = null;
			if (element.getAttribute("width") != null) {
				width = Integer.valueOf(element.getAttributeValue("width"));
			}
			if (element.getAttribute("height") != null) {
				height = Integer.valueOf(element.getAttributeValue("height"));
			}
			Render reRender = RenderBuilder.create(element.getAttributeValue("reRender")).build();

			// Unlike transparent-if-view, ajax defaults to true when the attribute is missing.
			boolean ajax = true;
			if (element.getAttribute("ajax") != null) {
				ajax = Boolean.parseBoolean(element.getAttributeValue("ajax"));
			}

			// The state attribute becomes stateKey. The tooltip comes from
			// WizardDisplayUtil.getString, which gets the tooltip attribute with name passed as
			// its second argument.
			return new ClassObjectPair(Button.class,
				new Button(
					uri,
					name,
					element.getAttributeValue("dmk"),
					element.getAttributeValue("dmkValue"),
					element.getAttributeValue("icon"),
					element.getAttributeValue("target"),
					colspan,
					transparentIfEdit,
					width,
					height,
					reRender,
					ajax,
					element.getAttributeValue("viewId"),
					element.getAttributeValue("statusId"),
					element.getAttributeValue("styleClass"),
					element.getAttributeValue("state"),
					fontDTO,
					WizardDisplayUtil.getString(element.getAttributeValue("tooltip"), name)));
		}
	}

	/**
	 * Button creates its ButtonDTO either at the top level of a Form or inside a Row. Inside a Row the
	 * colspan is reduced by the ColDefs that are not used, and the button is hidden if nothing remains.
	 */
	@Override
	public WizardDisplayInfoDTO.ButtonDTO getFormInfo(WizardDisplayModelItem.ProtectedMap dataModel, String idExt) {

		// State starts at 1. With a stateKey, the item under that key merged with idExt decides
		// visibility: a missing item or one in state 12 hides the button by returning null, and
		// state 11 is copied into the DTO.
		int state = 1;
		if (this.stateKey != null) {
			ModelItemDTO stateItem = dataModel.get(EngineUtil.mergeModelKey(stateKey, idExt));
			if (stateItem == null || stateItem.getState() == 12) {
				return null;
			}
			if (stateItem.getState() == 11) {
				state = 11;
			}
		}
		String mergedDmk = dmk;
		// Keys are merged with idExt only when non-empty, so a null or empty dmk or dmkValue
		// reaches the DTO unchanged.
		if (mergedDmk != null && !mergedDmk.isEmpty()) {
			mergedDmk = EngineUtil.mergeModelKey(mergedDmk, idExt);
		}
		String mergedDmkValue = dmkValue;
		if (mergedDmkValue != null && !mergedDmkValue.isEmpty()) {
			mergedDmkValue = EngineUtil.mergeModelKey(mergedDmkValue, idExt);
		}

		// Directly under a Form there are no column definitions to check, so the configured
		// colspan is used as is.
		if (getParent() instanceof Form) {
			// Button Ohne Row
			// We must not check anything,
			return new WizardDisplayInfoDTO.ButtonDTO(getUniqueItemIdentifier(),
				uri,
				name,
				mergedDmk,
				mergedDmkValue,
				icon,
				target,
				colspan,
				transparentIfView,
				width,
				height,
				reRender,
				ajax,
				viewId,
				statusId,
				styleClass,
				fontDTO,
				state,
				tooltip);
		}
		// Any parent other than a Form is cast to Row, and the Row's parent to Section, so any
		// other parent type throws ClassCastException.
		Row row = (Row) getParent();
		int index = row.getIndex(this);

		/*
		 * The ColDefs of a row are taken from the section that contains the row.
		 */

		int corrColspan = colspan;
		// Each spanned column definition that reports state 12 removes one column, starting at the
		// button's index in the row. For example, colspan 3 at index 2 checks coldefs 2, 3 and 4,
		// and if coldef 3 is in state 12 the DTO gets colspan 2. The Section must hold at least
		// index plus colspan coldefs, or get throws.
		for (int i = 0; i < colspan; i++) {
			ColDef coldef = (ColDef) ((Section) row.getParent()).getColdefs().get(index + i);
			WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, idExt);
			if (cdiDTO.getState() == 12) {
				corrColspan--;
			}
		}
		// This is reached when every spanned column reports state 12, leaving no width to show.
		if (corrColspan <= 0) {
			// Hide button
			return null;
		}
		return new WizardDisplayInfoDTO.ButtonDTO(getUniqueItemIdentifier(),
			uri,
			name,
			mergedDmk,
			mergedDmkValue,
			icon,
			target,
			corrColspan,
			transparentIfView,
			width,
			height,
			reRender,
			ajax,
			viewId,
			statusId,
			styleClass,
			fontDTO,
			state,
			tooltip);
	}
}
