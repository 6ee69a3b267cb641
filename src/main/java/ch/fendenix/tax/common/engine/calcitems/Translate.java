/*
 * Looks up a translated text resource for a key and a language popped from the stack, through the
 * resource bundle manager obtained from CDIHelper. The language must be on top, with the key
 * beneath it.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.ejb.util.CDIHelper;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Returns a textResource by key
 */
public class Translate implements CalcItem {

	public Translate() {
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 2) {
			throw new IllegalArgumentException("Translate needs 2 elements on stack (Language and key of Text to translate)");
		}

		Object oLanguage = stack.pop();
		Object oKey = stack.pop();

		// A null key or language pushes null instead of failing, which keeps the two-in, one-out
		// stack effect.
		if (oKey == null || oLanguage == null) {
			stack.push(null);
			return;
		}

		// Both values must be Strings; any other type throws ClassCastException here.
		String key = (String) oKey;
		String language = (String) oLanguage;

		// The country is always "CH", so language "de" gives the locale de_CH.
		Locale locale = new Locale(language, "CH");

		String translatedText = CDIHelper.getResourceBundleManager().translate(key, locale);
		stack.push(translatedText);
	}

}
