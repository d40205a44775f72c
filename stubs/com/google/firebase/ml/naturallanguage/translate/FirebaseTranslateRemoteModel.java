/*
 * Stand-in for Firebase ML translation (not served by any registry): the model of one language.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslateRemoteModel {
    private final int language;

    private FirebaseTranslateRemoteModel(int language) {
        this.language = language;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FirebaseTranslateRemoteModel && ((FirebaseTranslateRemoteModel) other).language == language;
    }

    @Override
    public int hashCode() {
        return language;
    }

    public static class Builder {
        private final int language;

        public Builder(int language) {
            this.language = language;
        }

        public FirebaseTranslateRemoteModel build() {
            return new FirebaseTranslateRemoteModel(language);
        }
    }
}
