/*
 * Stand-in for Firebase ML language identification options (not served by any registry).
 */
package com.google.firebase.ml.naturallanguage.languageid;

public class FirebaseLanguageIdentificationOptions {
    private float confidenceThreshold = 0.5f;

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {
        private final FirebaseLanguageIdentificationOptions options = new FirebaseLanguageIdentificationOptions();

        public Builder setConfidenceThreshold(float threshold) {
            options.confidenceThreshold = threshold;
            return this;
        }

        public FirebaseLanguageIdentificationOptions build() {
            return options;
        }
    }
}
