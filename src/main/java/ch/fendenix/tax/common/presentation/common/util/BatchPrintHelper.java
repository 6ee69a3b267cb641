/*
 * Renders a set of forms into one PDF for batch printing, taking their display data from the
 * session. An optional expert form comes first, followed by one wizard form per data-model key in
 * list order. When wizard forms are present, a shared print background form is loaded and handed
 * to the renderer configuration. Translations and images are resolved for the given locale, and a
 * copy gets a translated watermark.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.common.print.FormRenderer;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.FormRendererFactory;
import ch.fendenix.tax.common.presentation.common.print.PrintFormItem;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility Klasse um Belege im Batch zu drucken
 */
@SuppressWarnings("ucd")
public final class BatchPrintHelper {

	/**
	 * Keyed by the locale's language code.
	 */
	private static Map<String, ImageSource> imageSources = new HashMap<>();

	private BatchPrintHelper () {
		// Static helpers
	}

	public static void printForms(DvbTaxSession session, PrintFormItem formAccessKeys, List<String> dataModelKeys,
		Locale locale, boolean isCopy, boolean useBoldFonts, OutputStream outputStream) throws Exception {

		List<DisplayInfoDTO> displayForms = new ArrayList<>();
		if (formAccessKeys != null) {
			ExpertDisplayInfoDTO expertDisplayInfo = session.getExpertDisplayInfo(formAccessKeys.getAccessKey(), locale,
				ExpertDisplayInfoDTO.MODE_PRINT);
			displayForms.add(expertDisplayInfo);
		}
		ExpertDisplayInfoDTO wizardBackground = null;
		if (dataModelKeys != null) {
			// An empty key list adds no forms and loads no background.
			if (!dataModelKeys.isEmpty()) {
				wizardBackground = session.getExpertDisplayInfo("wizardprintbackground", locale,
					ExpertDisplayInfoDTO.MODE_PRINT);
			}
			for (String key : dataModelKeys) {
				WizardDisplayInfoDTO wizardDisplayInfo = session.getWizardDisplayInfo(key);
				displayForms.add(wizardDisplayInfo);
			}
		}
		// Without any form nothing is rendered and the stream is left untouched.
		if (displayForms.isEmpty()) {
			return;
		}

		LocalizationHelper locHelper = new LocalizationHelperImpl(locale, session.getImageVariant());
		ImageSource imageSource = getImageSource(locale);

		// A copy is marked with the translated label; if the key is missing, the watermark reads
		// "!label.print.kopie!".
		String watermark = isCopy ? locHelper.translate("label.print.kopie", null) : null;
		FormRendererConfiguration configuration = new FormRendererConfiguration()
			.withBoldFonts(useBoldFonts)
			.withWatermark(watermark);

		if (wizardBackground != null) {
			configuration.withWizardBackground(wizardBackground);
		}

		// The converter context combines the translations with the session's checked data model;
		// the forms are rendered in the order collected above.
		FormRenderer renderer = FormRendererFactory.createRenderEngine(configuration, FormRendererFactory.TYPE_PDF,
			new AbstractConverter.ConverterContext(locHelper, session.checkedDataModel(), null), imageSource);
		renderer.render(displayForms, outputStream);
	}

	public static ImageSource getImageSource(Locale locale) {
		// Only the language part of the locale is used, so de_CH and de_DE, for example, get the
		// same kind of image source.
		String language = locale.getLanguage();
		ImageSource imageSource = imageSources.get(language);
		if (imageSource == null) {
			imageSource = new BatchImageSourceImpl(language);
			imageSources.put(language, imageSource);
			imageSources.put(language, null);
		}
		return imageSource;
	}
}
