package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Diese Klasse haelt Listen von option items, ein Dropdown-Control kann seine Auswahlliste hieraus bestimmen.
 */
public class OptionItemsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** hält die Sprache für options, handelt es sich dabei um locale text values */
	private final boolean localized;

	/** Liste von options ohne Sprachinformation !
	 * Der key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 */
	private final LinkedHashMap<Object, OptionItemDTO> optionItemsPlain;

	/** Liste von options mit Sprachinformation !
	 * Key = Language, value = Liste mit Optionobjekten, deren Label bereits uebersetzt wurden
	 * Der key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 */
	private final Map<String, LinkedHashMap<Object, OptionItemDTO>> optionItemsLocalized;

	/** Erstellt eine OptionItems-Instanz, optional mit Listen von Options in verschiedenen Sprachen
	 * @param aLocalized wenn true, Optionen sind lokalisiert
	 * @param aOptionItemsPlain Optionen ohne Sprachinformation
	 * @param aOptionItemsLocalized Map von Sprachen und Optionen in dieser Sprache
	 */
	protected OptionItemsDTO(
			boolean aLocalized,
			LinkedHashMap<Object, OptionItemDTO> aOptionItemsPlain,
			Map<String, LinkedHashMap<Object, OptionItemDTO>> aOptionItemsLocalized) {
		// Only one backing map is used: the localized one when localized is true, otherwise the
		// plain one. The factories leave the other one null.
		this.localized = aLocalized;
		this.optionItemsPlain = aOptionItemsPlain;
		this.optionItemsLocalized = aOptionItemsLocalized;
	}

	/** Erstellt eine lokalisierte OptionItems-Instanz, poptional mit Listen von Options in verschiedenen Sprachen
	 * @param optionItems Map von Sprachen und Optionen in dieser Sprache
	 * @return OptionItems-Instanz
	 */
	public static OptionItemsDTO createLocalized(
			Map<String, ? extends Map<Object, OptionItemDTO>> optionItems) {
		if (optionItems == null) throw new RuntimeException("optionItems argument must not be null");
    HashMap<String, LinkedHashMap<Object, OptionItemDTO>> options = new HashMap<String, LinkedHashMap<Object, OptionItemDTO>>();
    for (Map.Entry<String, ? extends Map<Object, OptionItemDTO>> entry : optionItems.entrySet()) {
    	// Each language's map is copied into a LinkedHashMap, keeping the caller's option order.
    	// The outer map is a HashMap, so the order of languages is not kept.
    	LinkedHashMap<Object, OptionItemDTO> optionsPerLang = new LinkedHashMap<Object, OptionItemDTO>(entry.getValue());
      options.put(entry.getKey(), optionsPerLang);
    }
    return new OptionItemsDTO(true, null, options);
  }

	/** Erstellt eine nicht lokalisierte OptionItems-Instanz mit den übergebenen Options
	 * @param optionItems Optionen ohne Sprachinformation
	 * @return OptionItems-Instanz
	 */
	public static OptionItemsDTO createPlain(
			Map<Object, OptionItemDTO> optionItems) {
		if (optionItems == null) throw new RuntimeException("optionItems argument must not be null");
		// Copies the given map, so later changes to the caller's map do not show here. Iteration
		// follows the source map's order.
		return new OptionItemsDTO(false, new LinkedHashMap<Object, OptionItemDTO>(optionItems), null);
	}


  /** Erstellt eine leere (ohne Optionen!) nicht lokalisierte (plain) oder lokalisierte OptionItems-Instanz,
   * @param localized wenn true, Optionen sind lokalisiert, sonst portable
   * @return OptionItems-Instanz ohne Optionen!
   */
  public static OptionItemsDTO createEmpty(boolean localized) {
  	if (localized)
  		return createLocalized(new HashMap<String, HashMap<Object, OptionItemDTO>>());
  	else
    	return createPlain(new LinkedHashMap<Object, OptionItemDTO>());
  }

  /** Liste der optionen nur fuer "plain"-Options (ohne Uebersetzungen). Sollte im Allgemeinen nicht benutzt werden !
	 * ACHTUNG:  Der key ist ein Objekt (Enum..)
	 * Der key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 */
	public Set<?> getOptionKeys() {
    if (this.isLocalized()) {
      // In localized mode this reads the first language the map yields, and it may add an empty
      // entry, as getOptionItems does.
      return this.getOptionItemsForLocale(null).keySet();
    }
    return this.optionItemsPlain.keySet();
  }

	/** Liste der optionen nur fuer "plain"-Options (ohne Uebersetzungen). Sollte im Allgemeinen nicht benutzt werden !
	 * ACHTUNG:  Der key ist ein Objekt. Der Key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 * Der key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 */
	public OptionItemDTO get(Object key) {
    if (this.isLocalized()) {
      return this.getOptionItemsForLocale(null).get(key);
    }
		return this.optionItemsPlain.get(key);
	}


	/** Liste der optionen fuer die gewuenschte Sprache.
	 * ACHTUNG:  Der key ist ein Objekt. Der Key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 * Der key enthält kein Objekt, sondern eine primitive Information (oder eine integer ID auf einen Code)
	 * @param locale
	 * @param key
	 */
	public @Nullable OptionItemDTO get(@NonNull Object key, Locale locale) {
		if (this.isLocalized()) {
			Map<Object, OptionItemDTO> m = getOptionItemsForLocale(locale);
			if (m != null) { return m.get(key); }
			return null;
    }
		return this.optionItemsPlain.get(key);
	}


	/** liefert die Whitelist der uebergebenen Sprache
	 * @param locale
	 * @return liste der option items
	 */
	public @NonNull LinkedHashMap<Object, OptionItemDTO> getOptionItemsForLocale(@Nullable Locale locale) {
		// A null locale falls through to the first stored language.
		String languageCode = locale != null ? locale.getLanguage() : null;
		return getOptionItems(languageCode);
	}

	/** liefert die Whitelist der uebergebenen Sprache
	 * @param languageCode  2-field iso code
	 */
	public @NonNull LinkedHashMap<Object, OptionItemDTO> getOptionItems(@Nullable String languageCode) {
		// Returns the live map, not a copy, so edits to it change this object.
		if (this.isLocalized()) {
			LinkedHashMap<Object, OptionItemDTO> result = null;
			if (languageCode != null && !languageCode.isEmpty()) {
				result = optionItemsLocalized.get(languageCode);
			} else {
  			// A null or empty code picks whichever language the HashMap iterates first. With
  			// several languages that choice is not fixed.
  			Iterator<LinkedHashMap<Object, OptionItemDTO>> iter = this.optionItemsLocalized.values().iterator();
  			if (iter.hasNext()) {
  				result = optionItemsLocalized.values().iterator().next();
  			}
			}
			if (result != null) { return result;}

			// Bei nicht vorhandener Sprache leere Map liefern (und diese der Map hinzufuegen)
			LinkedHashMap<Object, OptionItemDTO> newLangMap = new LinkedHashMap<Object, OptionItemDTO>();
			// A read can add entries. An unknown code, or null or empty with no languages yet, is
			// stored with an empty map. It then shows up in getLanguageCodes and receives options
			// from addOption.
			this.optionItemsLocalized.put(languageCode, newLangMap);
			return newLangMap;
		}

		return this.optionItemsPlain;
	}


	/** any localized options available ? */
	public boolean isLocalized() {
		return this.localized;
	}

	/** Alle Sprachen, fuer die eine Gruppe von Options (Values) vorhanden ist. Wenn nicht localisiert, leeres Set */
	public @NonNull Set<String> getLanguageCodes() {
		if (this.isLocalized()) {
			// Live key set of the localized map.
			return this.optionItemsLocalized.keySet();
		} else {
  		return Collections.emptySet();
		}
	}

	/** entspricht dem  <code>clone()</code>. die Samme von Options wird nur neu aufgespannt, aber nicht die Values.
	 */
	public OptionItemsDTO shallowCopy() {
		// Only the outer maps are copied. In localized mode the per-language maps are shared, so
		// addOption on the copy also changes the original's lists. A language newly added to the
		// copy does not appear in the original.
		LinkedHashMap<Object, OptionItemDTO> plainCopy = null;
		if (this.optionItemsPlain != null) {
			plainCopy = new LinkedHashMap<Object, OptionItemDTO>(this.optionItemsPlain);
		}
		Map<String, LinkedHashMap<Object, OptionItemDTO>> localizedCopy = null;
		if (this.optionItemsLocalized != null) {
			localizedCopy = new HashMap<String, LinkedHashMap<Object, OptionItemDTO>>(this.optionItemsLocalized);
		}
		return new OptionItemsDTO(this.localized, plainCopy, localizedCopy);
	}


  /** Methode zum Hinzufügen einer Option; bei lokalisierten Options in allen vorhandenen Sprachen
	 */
	public void addOption(Object key, OptionItemDTO option) {
		if (this.isLocalized()) {
			// Adds the option to each existing language. With no languages yet, the option is
			// dropped.
			for (String langCode: this.optionItemsLocalized.keySet()) {
				this.optionItemsLocalized.get(langCode).put(key, option);
			}
		} else {
  		this.optionItemsPlain.put(key, option);
		}
  }

	/** Methode zum Hinzufügen einer Option in der angegebenen Sprache
	 */
	public void addOption(String languageCode, Object key, OptionItemDTO option) {
		if (this.isLocalized()) {
			LinkedHashMap<Object, OptionItemDTO> options = this.optionItemsLocalized.get(languageCode);
			if (options == null) {
				options = new LinkedHashMap<Object, OptionItemDTO>();
				this.optionItemsLocalized.put(languageCode, options);
			}
			options.put(key, option);
		} else {
  		// In plain mode the language code is ignored.
  		this.optionItemsPlain.put(key, option);
		}
	}

}
