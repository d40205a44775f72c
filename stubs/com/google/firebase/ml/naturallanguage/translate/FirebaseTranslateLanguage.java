/*
 * Stand-in for Firebase ML translation (not served by any registry; Google's model server is not
 * rebuilt): the languages a translator model exists for, numbered by their place in the list.
 */
package com.google.firebase.ml.naturallanguage.translate;

import java.util.Arrays;
import java.util.List;

public class FirebaseTranslateLanguage {
    private static final List<String> CODES = Arrays.asList("af", "ar", "be", "bg", "bn", "ca", "cs",
            "cy", "da", "de", "el", "en", "eo", "es", "et", "fa", "fi", "fr", "ga", "gl", "gu", "he",
            "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn", "ko", "lt", "lv", "mk", "mr",
            "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw", "ta", "te",
            "th", "tl", "tr", "uk", "ur", "vi", "zh");
    public static final int EN = CODES.indexOf("en");

    /** null for a language no model exists for. */
    public static Integer languageForLanguageCode(String code) {
        int language = CODES.indexOf(code);
        return language < 0 ? null : language;
    }
}
