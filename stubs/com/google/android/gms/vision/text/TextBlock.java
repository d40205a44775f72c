/*
 * Stand-in for Play-services vision (not served by any registry): one paragraph that
 * TextRecognizer found, its lines joined by newlines, with its box and language code.
 */
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

public class TextBlock {
    private final String value;
    private final Rect box;
    private final String language;

    TextBlock(String value, Rect box, String language) {
        this.value = value;
        this.box = box;
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public String getLanguage() {
        return language;
    }

    public Rect getBoundingBox() {
        return new Rect(box);
    }

    /** Top left, top right, bottom right, bottom left. */
    public Point[] getCornerPoints() {
        return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
