/*
 * Stand-in for Firebase ML translation (not served by any registry; Google's model server is not
 * rebuilt): the app builds a translator and translates nothing with it.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslator {
    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }
}
