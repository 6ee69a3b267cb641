package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.print.FormRendererUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple text printer for expert form displayInfo items of type TEXT or VALUE.
 *
 */
public class TextPrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.TextItemDTO> {

	private static final Logger LOG = LoggerFactory.getLogger(TextPrinter.class);

	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String TIME_FORMAT = "HH:mm:ss";
	private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

	private static final String PROPERTY_SEPARATOR = "@";

	/**
	 * Order matters: doReplacements fills replacementList by index, 0 to 4, in exactly this order,
	 * so adding or reordering keys shifts those assignments.
	 */
	private static final String[] STANDARD_FILTERING_KEYS = {
		// dokument-relative
		"formpage",
		"formpages",
		"extrapage",
		"docpage",
		// overall / global
		"version"
	};

	private final boolean filteringEnabled;

	/** Property replacement: those arrays contain as first elements the standard filtering keys. Then user specified
	 * properties are appended in its arrays. So searchList and replacementList have the same
	 * indices in the respective arrays. */
	private String[] searchList = null;

	private String[] replacementList = null;

	private ExpertDisplayInfoDTO.TextItemDTO item;

	public TextPrinter(boolean filteringEnabled) {
		this.filteringEnabled = filteringEnabled;
	}

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull TextItemDTO item) {
		this.item = item;

		// Arrays are built once per printer from the context properties seen on the first call;
		// later items reuse them, and only the standard keys are refreshed on each call.
		if (!filteringEnabled || searchList != null) {
			return;
		}

		final Map<String, Object> properties = getDocumentContext().getProperties();

		final List<String> searchList = new ArrayList<>();
		final List<String> replacementList = new ArrayList<>();
		for (String standardFilteringKey : STANDARD_FILTERING_KEYS) {
			searchList.add(PROPERTY_SEPARATOR + standardFilteringKey + PROPERTY_SEPARATOR);
			// Placeholder; doReplacements fills these five slots before every replacement.
			replacementList.add(null);
		}

		for (Map.Entry<String, Object> property : properties.entrySet()) {
			Object value = property.getValue();
			// Non-String values are skipped, so their @key@ tokens stay in the text.
			if (value instanceof String) { // TODO nicer printing when value is a collection, map, ...?
				searchList.add(PROPERTY_SEPARATOR + property.getKey() + PROPERTY_SEPARATOR);
				replacementList.add((String) value);
			}
		}

		assert searchList.size() == replacementList.size();

		final int effectiveSize = searchList.size();
		// Each toArray both assigns the field and copies into it, keeping the two arrays
		// index-aligned.
		searchList.toArray(this.searchList = new String[effectiveSize]);
		replacementList.toArray(this.replacementList = new String[effectiveSize]);
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		// print valueposistions
		if (this.item instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
			ExpertDisplayInfoDTO.ValueItemDTO valueItem = (ExpertDisplayInfoDTO.ValueItemDTO) this.item;
			// skip items whose model item is in state 12
			if ((valueItem.getModelItem() != null) && valueItem.getModelItem().getState() == 12) {
				return;
			}

			final Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> pos = valueItem.getValuePositions();
			if (pos != null && !pos.isEmpty()) {
				printValuePosition(valueItem, xOffset, yOffset);
				return;
			}
		}

		float llx = calcLowerLeftX(this.item, xOffset);
		float lly = calcLowerLeftY(this.item, yOffset);
		float urx = calcUpperRightX(this.item, xOffset);
		float ury = calcUpperRightY(this.item, yOffset);

		if (this.item instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
			// Only left and right alignment get horizontal padding; other alignments keep the full
			// box.
			if (this.item.getAlignment() == Element.ALIGN_LEFT) {
				llx += getDocumentContext().getValuePaddingX();
			}
			else if (this.item.getAlignment() == Element.ALIGN_RIGHT) {
				urx -= getDocumentContext().getValuePaddingX();
			}

			// types other than 1 and 3 are shifted down by the vertical value padding
			int type = ((ExpertDisplayInfoDTO.ValueItemDTO) this.item).getType();
			if (type != 1 && type != 3) {
				lly -= getDocumentContext().getValuePaddingY();
				ury -= getDocumentContext().getValuePaddingY();
			}
		}

		String text = getText(this.item);
		if (this.filteringEnabled) {
			text = doReplacements(text);

			// @docpages@ is not a standard key, so it survives replacement unless a property of
			// that name exists. The total is only known once the document is finished.
			if (text.contains("@docpages@")) {
				// if this text contains the variable for the total pageCount of a dokument we need to set the template
				// late instead of printing it.
				PdfTemplate templ = getDirectContent().createTemplate(urx - llx, ury - lly);
				getDirectContent().addTemplate(templ, llx, lly);
				getDocumentContext().addTemplate(new Template(templ, text, this.item.getFont(), this.item.getAlignment()));
				return;
			}
		}

		printText(text, llx, lly, urx, ury, this.item.getFont(), this.item.getAlignment());
	}

	private String doReplacements(String text) {
		assert this.filteringEnabled && this.searchList != null && this.replacementList != null;

		// early check if we need filtering at all
		if (!text.contains(PROPERTY_SEPARATOR)) {
			return text;
		}

		// standard keys: fill in always again in case they need to differ when form pages are repeated
		final DocumentContext ctx = getDocumentContext();
		this.replacementList[0] = String.valueOf(ctx.getFormPage()); // formpage
		this.replacementList[1] = String.valueOf(ctx.getFormPages()); // formpages
		// One less than formpage, e.g. formpage 3 gives extrapage "2".
		this.replacementList[2] = String.valueOf(ctx.getFormPage() - 1); // extrapage
		this.replacementList[3] = String.valueOf(ctx.getWriter().getPageNumber()); // docpage
		this.replacementList[4] = FormRendererUtil.getApplicationVersion();

		// do the replacing!
		text = StringUtils.replaceEachRepeatedly(text, this.searchList, this.replacementList);

		// date/time
		long timestamp = ctx.getTimestamp();
		text = replaceDates(timestamp, text, "@date@", DATE_FORMAT);
		text = replaceDates(timestamp, text, "@time@", TIME_FORMAT);
		text = replaceDates(timestamp, text, "@datetime@", DATE_TIME_FORMAT);
		return text;
	}

	private static String replaceDates(long timestamp, String text, String toReplace, String defaultFormat) {
		int pos = text.indexOf(toReplace);
		while (pos > -1) {
			final String format;
			int end = pos + toReplace.length();
			// check for a custom format mask
			if (end < text.length() && text.charAt(end) == '#') {
				int formatStart = end + 1;
				// if there is no mask because the date format directly ends after a #: use default format
				if (formatStart >= text.length()) {
					format = defaultFormat;
				} else {
					int formatEnd = text.indexOf('#', formatStart);
					if (formatEnd > -1) {
						// mask exists: substr from current format start to format end
						format = text.substring(formatStart, formatEnd);
						end = formatEnd + 1;
					} else {
						// date format is not closed after opening a format: use default
						format = defaultFormat;
					}
				}
			} else {
				// use default format
				format = defaultFormat;
			}
			// continue searching behind the current occurrence
			int next = end;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				sdf.setTimeZone(ApplicationConfig.TIMEZONE);
				String formatted = sdf.format(timestamp);
				StringBuilder sb = new StringBuilder(text);
				sb.replace(pos, end, formatted);
				text = sb.toString();
				// Resume after the inserted text so output that contains the token is not
				// formatted again.
				next = pos + formatted.length();
			} catch (Exception e) {
				LOG.warn("date formatting failed", e);
			}
			pos = text.indexOf(toReplace, next);
		}
		return text;
	}

}
