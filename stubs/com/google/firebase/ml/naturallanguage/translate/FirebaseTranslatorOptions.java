/*
 * Stand-in for Firebase ML translation (not served by any registry): source and target language.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    private int sourceLanguage;
    private int targetLanguage;

    public static class Builder {
        private final FirebaseTranslatorOptions options = new FirebaseTranslatorOptions();

        public Builder setSourceLanguage(int language) {
            options.sourceLanguage = language;
            return this;
        }

        public Builder setTargetLanguage(int language) {
            options.targetLanguage = language;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return options;
        }
    }
}
