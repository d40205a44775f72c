/*
 * Detects the language of text in a bitmap with a Play services vision TextRecognizer and tracks
 * two locales: a default fixed at construction and a current one that detection or callers may
 * replace. getLang runs detection and weights each block's reported language by its character
 * count. It picks the heaviest language and maps its English display name back to a Locale through
 * a table of names and codes, falling back to the default. The same English display names drive
 * the check for languages outside Latin script.
 */
package com.drarelor.speak;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OcrLang {

	/**
	 * Built once in the constructor and reused for every detect call.
	 */
	TextRecognizer textRecognizer;
	/**
	 * Starts as English, and the constructor replaces it only when the given language is in the
	 * supported set.
	 */
	public Locale defaultLocale = Locale.ENGLISH;
	public Locale currentLocale ;

	/**
	 * With a supported set, the given language becomes both default and current when its English
	 * display name is in the set; otherwise both become English. With a null set, the default
	 * stays English and current is the given language.
	 */
	OcrLang(Context context, Locale currentLanguage, Set<String> supported) {
		if (supported != null) {
			// Round-trips the locale through its language tag and takes its name in English, so a
			// French locale yields "French", the form the set is looked up by.
			String displayLanguage = Locale.forLanguageTag(currentLanguage.toLanguageTag()).getDisplayLanguage(Locale.ENGLISH); 
			if (supported.contains(displayLanguage)) {
				defaultLocale = currentLanguage;
			} else {
				currentLanguage = defaultLocale;
			}
		}
		currentLocale = currentLanguage;
		textRecognizer = new TextRecognizer.Builder(context).build();
	}

	public void setCurrentLocale(Locale newLanguage) {
		currentLocale = newLanguage;
	}

	public void setDefaultLocale() {
		currentLocale = defaultLocale;
	}

	public String getDefaultLang() {
		return defaultLocale.getDisplayLanguage(Locale.ENGLISH);
	}

	public String getCurrentLang() {
		return currentLocale.getDisplayLanguage(Locale.ENGLISH);
	}

	/**
	 * Returns the English name of the detected language. It returns the default's name when the
	 * bitmap is null or holds no text blocks, and an empty string when the winning code is empty
	 * or "und".
	 */
	public String getLang(Bitmap bitmap) {
		String language = getDefaultLang();
		if (bitmap != null) {
			Map<String, Integer> langMap = getLangMap(bitmap);
			// mostCommon needs at least one entry, so an empty map skips it and keeps the default
			// name.
			if (langMap.size() > 0) {
				String lang = mostCommon(langMap);
				// Returns before currentLocale is touched, so the previous current locale survives
				// an image without usable language.
				if ("".equals(lang) || "und".equals(lang)) {
					return "";// empty string - no text
				}
				// For example, blocks reporting "en" with 12 and 25 characters and "fr" with 30
				// sum to en 37 and fr 30, so "en" wins and becomes "English".
				language = Locale.forLanguageTag(lang).getDisplayLanguage(Locale.ENGLISH);
			}
			// Also runs when no blocks were found, which resets currentLocale to the locale for
			// the default's name.
			currentLocale = getLocale(language);
		}
		return language; 
	}

	/**
	 * Goes through the name table rather than a tag, so "Chinese" becomes zh-CN. Names not in the
	 * table give defaultLocale.
	 */
	private Locale getLocale(String language) {
		String iso2 = getISOCode(language);
		if (iso2 == null) {
			return defaultLocale;
		} else {
			return Locale.forLanguageTag(iso2);
		}
	}

	/**
	 * Returns the key with the largest count. Only a strictly greater count replaces the leader,
	 * so on a tie the entry met first in the map's iteration order wins. The map must not be
	 * empty, or mostFrequent is still null at the return.
	 */
	private static <T> T mostCommon(Map<T, Integer> map) {
		Map.Entry<T, Integer> mostFrequent = null;
		for (Map.Entry<T, Integer> entry : map.entrySet()) {
			if (mostFrequent == null || entry.getValue() > mostFrequent.getValue()) {
				mostFrequent = entry;
			}
		}
		return mostFrequent.getKey();
	}

	/**
	 * Counts how often each element occurs, so [a, b, a] gives a=2 and b=1, then returns the most
	 * frequent through the map overload.
	 */
	private static <T> T mostCommon(List<T> list) {
		Map<T, Integer> map = new HashMap<>();

		for (T t : list) {
			Integer val = map.get(t);
			map.put(t, val == null ? 1 : val + 1);
		}

		return mostCommon(map);
	}

	/**
	 * Wraps the bitmap in a vision Frame and returns the text blocks the shared recognizer finds
	 * in it.
	 */
	public SparseArray<TextBlock> detect(Bitmap bitmap) {
		Frame frame = new Frame.Builder().setBitmap(bitmap).build();
		return textRecognizer.detect(frame);
	}

	/**
	 * Sums the text length of the blocks for each language code, so a language counts by how many
	 * characters it covers rather than by how many blocks it appears in.
	 */
	private Map<String, Integer> getLangMap (Bitmap bitmap) {
		Map<String, Integer> langMap = new HashMap<String, Integer>();
		SparseArray<TextBlock> items = detect(bitmap);
		for (int i = 0; i < items.size(); ++i) {
			TextBlock item = items.valueAt(i);
			String lang = item.getLanguage();
			int frequency = item.getValue().length();
			if (langMap.containsKey(lang)) {
				langMap.put(lang, langMap.get(lang) + frequency);
			} else {
				langMap.put(lang, frequency);
			}
		}
		return langMap;
	}


	/**
	 * Matches the lowercased English display name and returns a language code for the listed
	 * names, or null for any other name.
	 */
	private String getISOCode(String name) {
		String lang = name.toLowerCase(Locale.ENGLISH);
		if (lang.equals("afrikaans")) {
			return "af";
		}
		else if (lang.equals("albanian")) {
			return "sq";
		}
		else if (lang.equals("arabic")) {
			return "ar";
		}
		else if (lang.equals("armenian")) {
			return "hy";
		}
		else if (lang.equals("azerbaijani")) {
			return "az";
		}
		else if (lang.equals("basque")) {
			return "eu";
		}
		else if (lang.equals("belarusian")) {
			return "be";
		}
		else if (lang.equals("bengali")) {
			return "bn";
		}
		else if (lang.equals("bosnian")) {
			return "bs";
		}
		else if (lang.equals("bulgarian")) {
			return "bg";
		}
		else if (lang.equals("catalan")) {
			return "ca";
		}
		else if (lang.equals("cebuano")) {
			return "ceb";
		}
		else if (lang.equals("chinese")) {
			// Unlike the other entries this one contains a region.
			return "zh-CN";
		}
		else if (lang.equals("croatian")) {
			return "hr";
		}
		else if (lang.equals("czech")) {
			return "cs";
		}
		else if (lang.equals("danish")) {
			return "da";
		}
		else if (lang.equals("dutch")) {
			return "nl";
		}
		else if (lang.equals("english")) {
			return "en";
		}
		else if (lang.equals("esperanto")) {
			return "eo";
		}
		else if (lang.equals("estonian")) {
			return "et";
		}
		else if (lang.equals("filipino")) {
			return "tl";
		}
		else if (lang.equals("finnish")) {
			return "fi";
		}
		else if (lang.equals("french")) {
			return "fr";
		}
		else if (lang.equals("galician")) {
			return "gl";
		}
		else if (lang.equals("georgian")) {
			return "ka";
		}
		else if (lang.equals("german")) {
			return "de";
		}
		else if (lang.equals("greek")) {
			return "el";
		}
		else if (lang.equals("gujarati")) {
			return "gu";
		}
		else if (lang.equals("haitian creole")) {
			return "ht";
		}
		else if (lang.equals("hausa")) {
			return "ha";
		}
		else if (lang.equals("hebrew")) {
			return "iw";
		}
		else if (lang.equals("hindi")) {
			return "hi";
		}
		else if (lang.equals("hmong")) {
			return "hmn";
		}
		else if (lang.equals("hungarian")) {
			return "hu";
		}
		else if (lang.equals("icelandic")) {
			return "is";
		}
		else if (lang.equals("igbo")) {
			return "ig";
		}
		else if (lang.equals("indonesian")) {
			return "id";
		}
		else if (lang.equals("irish")) {
			return "ga";
		}
		else if (lang.equals("italian")) {
			return "it";
		}
		else if (lang.equals("japanese")) {
			return "ja";
		}
		else if (lang.equals("javanese")) {
			return "jw";
		}
		else if (lang.equals("kannada")) {
			return "kn";
		}
		else if (lang.equals("khmer")) {
			return "km";
		}
		else if (lang.equals("korean")) {
			return "ko";
		}
		else if (lang.equals("lao")) {
			return "lo";
		}
		else if (lang.equals("latin")) {
			return "la";
		}
		else if (lang.equals("latvian")) {
			return "lv";
		}
		else if (lang.equals("lithuanian")) {
			return "lt";
		}
		else if (lang.equals("macedonian")) {
			return "mk";
		}
		else if (lang.equals("malay")) {
			return "ms";
		}
		else if (lang.equals("maltese")) {
			return "mt";
		}
		else if (lang.equals("maori")) {
			return "mi";
		}
		else if (lang.equals("marathi")) {
			return "mr";
		}
		else if (lang.equals("mongolian")) {
			return "mn";
		}
		else if (lang.equals("nepali")) {
			return "ne";
		}
		else if (lang.equals("norwegian")) {
			return "no";
		}
		else if (lang.equals("persian")) {
			return "fa";
		}
		else if (lang.equals("polish")) {
			return "pl";
		}
		else if (lang.equals("portuguese")) {
			return "pt";
		}
		else if (lang.equals("punjabi")) {
			return "pa";
		}
		else if (lang.equals("romanian")) {
			return "ro";
		}
		else if (lang.equals("russian")) {
			return "ru";
		}
		else if (lang.equals("serbian")) {
			return "sr";
		}
		else if (lang.equals("slovak")) {
			return "sk";
		}
		else if (lang.equals("slovenian")) {
			return "sl";
		}
		else if (lang.equals("somali")) {
			return "so";
		}
		else if (lang.equals("spanish")) {
			return "es";
		}
		else if (lang.equals("swahili")) {
			return "sw";
		}
		else if (lang.equals("swedish")) {
			return "sv";
		}
		else if (lang.equals("tamil")) {
			return "ta";
		}
		else if (lang.equals("telugu")) {
			return "te";
		}
		else if (lang.equals("thai")) {
			return "th";
		}
		else if (lang.equals("turkish")) {
			return "tr";
		}
		else if (lang.equals("ukrainian")) {
			return "uk";
		}
		else if (lang.equals("urdu")) {
			return "ur";
		}
		else if (lang.equals("vietnamese")) {
			return "vi";
		}
		else if (lang.equals("welsh")) {
			return "cy";
		}
		else if (lang.equals("yiddish")) {
			return "yi";
		}
		else if (lang.equals("yoruba")) {
			return "yo";
		}
		else if (lang.equals("zulu")) {
			return "zu";
		}
		else {
			return null;
		}
	}

	/**
	 * Judges the default locale, not the current one.
	 */
	public Boolean isNonLatin() {
		// The name is in English, as the names below are.
		return isNonLatin(defaultLocale.getDisplayLanguage(Locale.ENGLISH));
	}

	/**
	 * Returns true only for the names listed below, compared in lowercase. Any other name,
	 * including one not known at all, gives false.
	 */
	private Boolean isNonLatin(String language) {
		String lang = language.toLowerCase();
		if (lang.equals("arabic")) {
			return true;
		}
		else if (lang.equals("bengali")) {
			return true;
		}
		else if (lang.equals("chinese")) {
			return true;
		}
		else if (lang.equals("greek")) {
			return true;
		}
		else if (lang.equals("gujarati")) {
			return true;
		}
		else if (lang.equals("hebrew")) {
			return true;
		}
		else if (lang.equals("hindi")) {
			return true;
		}
		else if (lang.equals("japanese")) {
			return true;
		}
		else if (lang.equals("korean")) {
			return true;
		}
		else if (lang.equals("persian")) {
			return true;
		}
		else if (lang.equals("russian")) {
			return true;
		}
		else if (lang.equals("tamil")) {
			return true;
		}
		else if (lang.equals("telugu")) {
			return true;
		}
		else if (lang.equals("thai")) {
			return true;
		}
		else if (lang.equals("urdu")) {
			return true;
		}
		else {
			return false;
		}
	}

}
