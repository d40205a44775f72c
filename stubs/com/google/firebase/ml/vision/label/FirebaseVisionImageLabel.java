/*
 * Stand-in for Firebase ML vision (not served by any registry): one label of what a picture shows.
 */
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;

    public FirebaseVisionImageLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
