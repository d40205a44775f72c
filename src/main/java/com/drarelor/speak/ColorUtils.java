/*
 * Names colours for RGB values and bitmaps by finding the closest entry in a fixed table of named
 * colours. getColorNameFromRgb builds the table through initColorList, using the RICH flag set by
 * the constructor to choose rich or plain names, and returns the name of the entry with the lowest
 * computeMSE score. The hex, median, per-pixel and average methods each reduce their input to red,
 * green and blue values and then call it. getAverageColor samples a grid in HSV space and falls
 * back to getMedianColorName when too few samples are opaque and saturated. After construction an
 * instance holds only the RICH flag.
 */
package com.drarelor.speak;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which contains utility function for colors
 */

public class ColorUtils {

    private boolean RICH;   // Whether the names of the colors will be rich or not


    /**
     * The flag is fixed here for the life of the instance, and initColorList reads it each time it
     * builds the table.
     */
    ColorUtils(boolean basic) {
        // Basic colours use the plain names, so RICH is the negation of the argument.
        RICH = !basic;
    }

    /**
     * Builds a new list on every call, so each lookup scans a freshly made table. Each entry is a
     * name plus red, green and blue components in 0 to 255. In basic mode many rich names fold
     * into one plain name. The order of entries decides ties in getColorNameFromRgb.
     */
    private ArrayList<ColorName> initColorList() {
        ArrayList<ColorName> colorsList = new ArrayList<ColorName>();

// The color names and values
        ColorName temp;
        temp = new ColorName(RICH?"Alice Blue":"Blue", 240, 248, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Antique White":"White", 250, 235, 215);
        colorsList.add(temp);
        // Aqua and Cyan share (0, 255, 255), and both always score the same. Aqua comes first and
        // ties keep the earlier entry, so this colour is named "Aqua", or "Green" in basic mode,
        // and the Cyan entry's name is never returned.
        temp = new ColorName(RICH?"Aqua":"Green", 0, 255, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Aquamarine":"Green", 127, 255, 212);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Azure":"Gray", 240, 255, 255);
        colorsList.add(temp);
        // Entries built with a literal name, such as this one, give the same name in both modes.
        temp = new ColorName("Beige", 245, 245, 220);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Bisque":"Tan", 255, 228, 196);
        colorsList.add(temp);
        temp = new ColorName("Black", 0, 0, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Blanched Almond":"Tan", 255, 235, 205);
        colorsList.add(temp);
        temp = new ColorName("Blue", 0, 0, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Blue Violet":"Blue", 138, 43, 226);
        colorsList.add(temp);
        temp = new ColorName("Brown", 165, 42, 42);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Burly Wood":"Brown", 222, 184, 135);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Cadet Blue":"Blue", 95, 158, 160);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Chartreuse":"Green", 127, 255, 0);
        colorsList.add(temp);
        temp = new ColorName("Chocolate", 210, 105, 30);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Coral":"Orange", 255, 127, 80);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Cornflower Blue":"Blue", 100, 149, 237);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Cornsilk":"Gray", 255, 248, 220);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Crimson":"Red", 220, 20, 60);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Cyan":"Turquoise", 0, 255, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Blue":"Blue", 0, 0, 139);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Cyan":"Turquoise", 0, 139, 139);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Golden Rod":"Yellow", 184, 134, 11);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Gray":"Gray", 169, 169, 169);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Green":"Green", 0, 100, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Khaki":"Khaki", 189, 183, 107);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Magenta":"Magenta", 139, 0, 139);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Olive Green":"Green", 85, 107, 47);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Orange":"Orange", 255, 140, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Orchid":"Purple", 153, 50, 204);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Red":"Red", 139, 0, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Salmon":"Orange", 233, 150, 122);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Sea Green":"Green", 143, 188, 143);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Slate Blue":"Blue", 72, 61, 139);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Slate Gray":"Gray", 47, 79, 79);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Turquoise":"Turquoise", 0, 206, 209);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dark Violet":"Violet", 148, 0, 211);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Deep Pink":"Pink", 255, 20, 147);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Deep Sky Blue":"Blue", 0, 191, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dim Gray":"Gray", 105, 105, 105);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Dodger Blue":"Blue", 30, 144, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Fire Brick":"Red", 178, 34, 34);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Floral White":"White", 255, 250, 240);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Forest Green":"Green", 34, 139, 34);
        colorsList.add(temp);
        // Fuchsia and the later Magenta entry share (255, 0, 255), so that colour is named
        // "Fuchsia", or "Pink" in basic mode, and the Magenta entry never wins.
        temp = new ColorName(RICH?"Fuchsia":"Pink", 255, 0, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Gainsboro":"Gray", 220, 220, 220);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Ghost White":"White", 248, 248, 255);
        colorsList.add(temp);
        temp = new ColorName("Gold", 255, 215, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Golden Rod":"Gold", 218, 165, 32);
        colorsList.add(temp);
        temp = new ColorName("Gray", 128, 128, 128);
        colorsList.add(temp);
        temp = new ColorName("Green", 0, 128, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Green Yellow":"Yellow", 173, 255, 47);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Honey Dew":"Gray", 240, 255, 240);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Hot Pink":"Pink", 255, 105, 180);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Indian Red":"Red", 205, 92, 92);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Indigo":"Blue", 75, 0, 130);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Ivory":"White", 255, 255, 240);
        colorsList.add(temp);
        temp = new ColorName("Khaki", 240, 230, 140);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lavender":"Gray", 230, 230, 250);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lavender Blush":"Gray", 255, 240, 245);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lawn Green":"Green", 124, 252, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lemon Chiffon":"Yellow", 255, 250, 205);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Blue":"Blue", 173, 216, 230);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Coral":"Red", 240, 128, 128);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Cyan":"Turquoise", 224, 255, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Golden Rod Yellow":"Yellow", 250, 250, 210);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Gray":"Gray", 211, 211, 211);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Green":"Green", 144, 238, 144);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Pink":"Pink", 255, 182, 193);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Salmon":"Orange", 255, 160, 122);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Sea Green":"Green", 32, 178, 170);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Sky Blue":"Blue", 135, 206, 250);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Slate Gray":"Gray", 119, 136, 153);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Steel Blue":"Blue", 176, 196, 222);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Light Yellow":"Yellow", 255, 255, 224);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lime":"Green", 0, 255, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Lime Green":"Green", 50, 205, 50);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Linen":"White", 250, 240, 230);
        colorsList.add(temp);
        temp = new ColorName("Magenta", 255, 0, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Maroon":"Purple", 128, 0, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Aqua Marine":"Turquoise", 102, 205, 170);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Blue":"Blue", 0, 0, 205);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Orchid":"Purple", 186, 85, 211);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Purple":"Purple", 147, 112, 219);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Sea Green":"Green", 60, 179, 113);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Slate Blue":"Blue", 123, 104, 238);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Spring Green":"Green", 0, 250, 154);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Turquoise":"Turquoise", 72, 209, 204);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Medium Violet Red":"Red", 199, 21, 133);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Midnight Blue":"Blue", 25, 25, 112);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Mint Cream":"White", 245, 255, 250);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Misty Rose":"Red", 255, 228, 225);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Moccasin":"Khaki", 255, 228, 181);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Navajo White":"Khaki", 255, 222, 173);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Navy":"Blue", 0, 0, 128);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Old Lace":"White", 253, 245, 230);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Olive":"Green", 128, 128, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Olive Drab":"Green", 107, 142, 35);
        colorsList.add(temp);
        temp = new ColorName("Orange", 255, 165, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Orange Red":"Red", 255, 69, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Orchid":"Purple", 218, 112, 214);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Pale Golden Rod":"Yellow", 238, 232, 170);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Pale Green":"Green", 152, 251, 152);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Pale Turquoise":"Turquoise", 175, 238, 238);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Pale Violet Red":"Red", 219, 112, 147);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Papaya Whip":"White", 255, 239, 213);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Peach Puff":"Khaki", 255, 218, 185);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Peru":"Brown", 205, 133, 63);
        colorsList.add(temp);
        temp = new ColorName("Pink", 255, 192, 203);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Plum":"Purple", 221, 160, 221);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Powder Blue":"Blue", 176, 224, 230);
        colorsList.add(temp);
        temp = new ColorName("Purple", 128, 0, 128);
        colorsList.add(temp);
        temp = new ColorName("Red", 255, 0, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Rosy Brown":"Brown", 188, 143, 143);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Royal Blue":"Blue", 65, 105, 225);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Saddle Brown":"Brown", 139, 69, 19);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Salmon":"Pink", 250, 128, 114);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Sandy Brown":"Brown", 244, 164, 96);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Sea Green":"Green", 46, 139, 87);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Sea Shell":"Gray", 255, 245, 238);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Sienna":"Orange", 160, 82, 45);
        colorsList.add(temp);
        temp = new ColorName("Silver", 192, 192, 192);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Sky Blue":"Blue", 135, 206, 235);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Slate Blue":"Blue", 106, 90, 205);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Slate Gray":"Gray", 112, 128, 144);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Snow":"White", 255, 250, 250);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Spring Green":"Green", 0, 255, 127);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Steel Blue":"Blue", 70, 130, 180);
        colorsList.add(temp);
        temp = new ColorName("Tan", 210, 180, 140);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Teal":"Turquoise", 0, 128, 128);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Thistle":"Purple", 216, 191, 216);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Tomato":"Red", 255, 99, 71);
        colorsList.add(temp);
        temp = new ColorName("Turquoise", 64, 224, 208);
        colorsList.add(temp);
        temp = new ColorName("Violet", 238, 130, 238);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Wheat":"Khaki", 245, 222, 179);
        colorsList.add(temp);
        temp = new ColorName("White", 255, 255, 255);
        colorsList.add(temp);
        temp = new ColorName(RICH?"White Smoke":"White", 245, 245, 245);
        colorsList.add(temp);
        temp = new ColorName("Yellow", 255, 255, 0);
        colorsList.add(temp);
        temp = new ColorName(RICH?"Yellow Green":"Yellow", 154, 205, 50);
        colorsList.add(temp);
        return colorsList;
    }

    /**
     * Linear nearest-neighbour search over every table entry. Inputs are not range checked, and
     * values outside 0 to 255 still resolve to whichever entry scores lowest under computeMSE.
     */
    public String getColorNameFromRgb(int r, int g, int b) {
        ArrayList<ColorName> colorList = initColorList();
        ColorName closestMatch = null;
        // For inputs in 0 to 255 a score is at most 65025. Starting at Integer.MAX_VALUE therefore
        // makes the first entry always replace the start value.
        int minMSE = Integer.MAX_VALUE;
        int mse;
        for (ColorName c : colorList) {
            mse = c.computeMSE(r, g, b);
            // Strict less-than keeps the earliest entry among equal scores, which is why the table
            // order matters.
            if (mse < minMSE) {
                minMSE = mse;
                closestMatch = c;
            }
        }

        // closestMatch stays null only if the list had no entries, and then the empty string is
        // returned.
        if (closestMatch != null) {
            return closestMatch.getName();
        } else {
            return "";
        }
    }

    /**
     * Only the low 24 bits are read, so any alpha byte is ignored. For example, 0xFF336699 gives
     * red 0x33 (51), green 0x66 (102) and blue 0x99 (153).
     */
    public String getColorNameFromHex(int colorInt) {

        // Masking before shifting keeps only the wanted byte. The sign bits of a negative ARGB int
        // therefore cannot reach the result of the signed shift.
        int red = (colorInt & 0xff0000) >> 16;
        int green = (colorInt & 0xff00) >> 8;
        int blue = (colorInt & 0xff);
        return getColorNameFromRgb(red, green, blue);

    }

    /**
     * Sorts the caller's list in place and returns the element at index size/2. For [1, 3, 5, 7]
     * that is index 2, value 5, the upper of the two middle values. For five values it is the true
     * middle. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private int getMedian(List<Integer> values) {
        Collections.sort(values);
        return values.get(values.size()/2);
    }

    /**
     * Reads every pixel into three boxed lists and takes each channel's median on its own. The
     * resulting triple may not match any single pixel in the bitmap. A bitmap with no pixels
     * leaves the lists empty, and getMedian then throws.
     */
    public String getMedianColorName(Bitmap b) {
        List<Integer> reds = new ArrayList<Integer>();
        List<Integer> greens = new ArrayList<Integer>();
        List<Integer> blues = new ArrayList<Integer>();
        for (int y = 0; y < b.getHeight(); y ++) {
            for (int x = 0; x < b.getWidth(); x ++) {
                int pixel = b.getPixel(x, y);
                reds.add(Color.red(pixel));
                greens.add(Color.green(pixel));
                blues.add(Color.blue(pixel));
            }
        }
        return getColorNameFromRgb(getMedian(reds), getMedian(greens), getMedian(blues));
    }

    /**
     * Names each pixel separately and collects the distinct names in a HashSet, which keeps no
     * order. Each pixel goes through getColorNameFromRgb and so rebuilds the table. In basic mode,
     * pixels that match different rich entries can fall under one plain name and add only one
     * element.
     */
    public Set<String> getColors(Bitmap b) {
        Set<String> colors = new HashSet<String>();
        for (int y = 0; y < b.getHeight(); y ++) {
            for (int x = 0; x < b.getWidth(); x ++) {
                int pixel = b.getPixel(x, y);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int bl = Color.blue(pixel);
                colors.add(getColorNameFromRgb(r, g, bl));
            }
        }
        return colors;
    }

    /**
     * Samples a grid of positions and keeps only those with alpha above 200 and saturation of at
     * least 0.1. It averages hue, saturation and value over the kept samples and names the
     * resulting colour. If fewer than a fifth of the positions qualify, it instead returns
     * getMedianColorName over the whole bitmap.
     */
    public String getAverageColor(Bitmap b) {
        float[] thetaSum = new float[]{0f, 0f, 0f};
        int numSamples = 0;
        int numPositions = 0;
        int pixelHeight = b.getHeight();
        int pixelWidth = b.getWidth();
        float[] thetaHSV = new float[3];
        // Sample on a grid of about 40 x 40; the step is at least one pixel
        for (int x = 0; x < pixelWidth; x += Math.max(1, pixelWidth/40)) {
            // The step is dimension/40 using integer division, with a minimum of 1. A width of 100
            // gives step 2 and 50 columns (0, 2, …, 98). A width of 30 gives step 1 and 30
            // columns. A width of 79 still gives step 1, so a side can have up to 79 positions.
            for (int y = 0; y < pixelHeight; y += Math.max(1, pixelHeight/40)) {
                int pixel = b.getPixel(x, y);
                // Fills thetaHSV with hue in degrees [0, 360) and saturation and value in [0, 1].
                // The same array is reused on every iteration, so its contents are copied into the
                // sums before the next call.
                Color.colorToHSV(pixel, thetaHSV);
                // Counted before the filter, so transparent or unsaturated positions still add to
                // the denominator of the one-fifth test.
                numPositions ++;
                // With 1600 positions at least 320 must pass for the average to be used. 319
                // passing gives 319*5 = 1595 < 1600, which selects the median path. 320 passing
                // gives 1600, which is not less than 1600, so the average path is taken.
                if (Color.alpha(pixel) > 200 && thetaHSV[1] >= .1f) {
                    thetaSum[0] += thetaHSV[0];
                    thetaSum[1] += thetaHSV[1];
                    thetaSum[2] += thetaHSV[2];
                    numSamples ++;
                }
            }
        }
        // The sums are divided by the number of qualifying samples, so they give their average.
        float[] normalizedHSV = new float[]{
                thetaSum[0] / numSamples,
                thetaSum[1] / numSamples,
                thetaSum[2] / numSamples};
        // Use the median if the background is dominant
        if (numSamples*5 < numPositions) {
            // This branch is taken when fewer than a fifth of the grid positions qualify.
            return getMedianColorName(b);
        } else {
            // HSVToColor builds an opaque colour from the averaged components, and
            // getColorNameFromHex then drops the alpha byte. With at least one position visited,
            // this branch needs numSamples > 0. A bitmap with no pixels leaves both counts at 0,
            // fails the test, and arrives here with 0/0 NaN components.
            return getColorNameFromHex(Color.HSVToColor(normalizedHSV));
        }
    }

    /**
     * An inner, non-static class, so every instance belongs to an enclosing ColorUtils.
     * initColorList creates them through the implicit outer reference.
     */
    public class ColorName {
        public int r, g, b;
        public String name;

        public ColorName(String name, int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.name = name;
        }

        /**
         * Mean of the three squared channel differences, with integer division truncating. Pixel
         * (250, 10, 0) against Red (255, 0, 0) gives (25 + 100 + 0) / 3 = 41. For in-range inputs
         * the maximum is 65025, well within int.
         */
        public int computeMSE(int pixR, int pixG, int pixB) {
            return ((pixR - r) * (pixR - r) + (pixG - g) * (pixG - g) + (pixB - b)
                    * (pixB - b)) / 3;
        }

        public int getR() {
            return r;
        }

        public int getG() {
            return g;
        }

        public int getB() {
            return b;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Holds three float values that its constructor sets.
     */
    class pixel {
        float x;
        float y;
        float z;

        pixel(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
