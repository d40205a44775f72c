/*
 * Tracks a series of candidate images, each taken at a rotation angle, along with the OCR results
 * reported for them. Callers add images with addImage and then pass results to updateResults,
 * which fills the earliest image that has no results yet. Results must therefore arrive in the
 * order the images were added. setFoundImage picks one image as the reference: later angles are
 * added on top of its angle, and isArtifact compares newer images with it. found_image, the
 * counters and the flags are shared state that reset() restores.
 */
package com.drarelor.speak;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OcrSkew {

    /**
     * One candidate image with its rotation angle and the OCR results that updateResults writes
     * into it; calculated becomes true once those results arrive.
     */
    public class OcrSkewImage {
        public Integer id;
        public Bitmap image;

        public Boolean valid;

        public Float angle;

        public boolean binarized;
        public boolean rotated;
        public boolean calculated;

        public boolean slope_clockwise;

        public Float slope;

        public Integer chars;
        public Integer words;
        public Integer valid_words;
        public Integer words_per_line;
        List<FirebaseVisionText.TextBlock> blocks;
        public String text;

        OcrSkewImage(Bitmap image_, float angle_) {
            this.id = 0;
            this.valid = true;
            this.angle = angle_;
            this.text = "";
            this.image = image_;
            this.slope = -1f;
            slope_clockwise = true;
            this.words = 0;
            this.valid_words = 0;
            this.words_per_line = 0;
            this.chars = 0;
            this.blocks = new ArrayList<FirebaseVisionText.TextBlock>();
            this.calculated = false;
            this.rotated = false;
            this.binarized = false;
        }

        /**
         * True only when every detected word counted as valid and there was at least one, so 5 of
         * 5 passes while 4 of 5 or 0 of 0 fails.
         */
        public boolean isGoodDetect() {
            return Objects.equals(valid_words, words) && valid_words > 0;
        }

    }

    public List<OcrSkewImage> images;
    public OcrSkewImage found_image;
    public boolean artifact;
    public Integer initial_search;
    public Integer next_id;
    public float rotate;
    public boolean resized;
    public boolean rotate_updated;
    public float found_slope;
    public Rect bBlock; // bounding square of the text block


    OcrSkew() {
        images = new ArrayList<OcrSkewImage>();
        // Placeholder that keeps found_image non-null before setFoundImage is called; its angle of
        // -1, set again by reset, marks that no image has been chosen yet.
        found_image = new OcrSkewImage(null, -1f);
        reset();
    }


    /**
     * Clamping a negative angle to 0 lets the chosen image pass the angle >= 0 test in isArtifact.
     */
    public void setFoundImage(int idx) {
        this.found_image = images.get(idx);
        if (found_image.angle < 0) found_image.angle = 0f;
    }

    public int addImage(Bitmap image, float angle) {

        // Once a reference image with a positive angle exists, the new angle is relative to it: a
        // reference of 10 and an angle of 5 store 15.
        float a = angle;
        if (found_image.angle > 0) a += found_image.angle;
        OcrSkewImage skew_image = new OcrSkewImage(image, a);
        // ids come from next_id, which clear() sets back to 0, so while images is filled only here
        // an id equals its index in images.
        skew_image.id = this.next_id;
        this.next_id++;
        this.images.add(skew_image);

        return skew_image.id;
    }

    public void updateResults(List<FirebaseVisionText.TextBlock> blocks, String text, float slope, boolean clockwise, int chars, int words, int valid_words, int words_per_line) {
        // Needs at least one image in the list; when every image is already calculated, getNextIdx
        // falls back to 0 and the first image's results are replaced.
        int next_idx = this.getNextIdx();
        OcrSkewImage image = this.images.get(next_idx);
        // Newlines become spaces so the stored text is a single line.
        image.text = text.replaceAll("\n", " ");
        image.slope = slope;
        image.slope_clockwise = clockwise;
        image.words = words;
        image.chars = chars;
        image.blocks = blocks;
        image.valid_words = valid_words;
        image.words_per_line = words_per_line;

        image.calculated = true;
    }

    private int getNextIdx() {
        for (int i = 0; i < this.images.size(); i++) {
            if (!this.images.get(i).calculated) return i;
        }
        return 0;

    }

    public void setValid(int idx) {
        // Marks every other image invalid and leaves the image at idx with its current valid flag.
        for (int i = 0; i < this.images.size(); i++) {
            if (i != idx) {
                OcrSkewImage image = this.images.get(i);
                image.valid = false;
            }
        }
    }

    public void clear() {
        this.images.clear();
        this.next_id = 0;
    }

    public void reset() {
        this.clear();
        this.next_id = 0;
        found_image.angle = -1f;
        found_slope = -1f;
        this.rotate = 180;
        this.resized = false;
        rotate_updated = false;
        artifact = false;
        this.initial_search = 1;
    }

    public boolean isArtifact() {

        // Only checked when there are more than initial_search images and a reference image with
        // text has been set.
        if (this.images.size() > this.initial_search && found_image.angle >= 0 && !found_image.text.equals("")) {
            int count = 0;
            // Walks back from the newest image while the images are empty and newer than the
            // reference, using its id as an index. Two empty images in a row count as an artifact:
            // with reference id 1 and images 3 and 4 empty it returns true, while text in image 4
            // stops the walk at once.
            for (int i = this.images.size() - 1; i > found_image.id && this.images.get(i).text.equals(""); i--) {
                count++; // are previous two empty?
                if (count == 2) {
                    return true;
                }
            }
        }
        return false;

    }

    public boolean isEmpty(){
        return this.images.size()==0;
    }

    public boolean isDone(){
        // Because updateResults fills images in order, a calculated last image means every earlier
        // one is calculated too; an empty list counts as done.
        int last_idx = this.images.size()-1;
        if(last_idx<0) return true;
        OcrSkewImage image =this.images.get(last_idx);
        return image.calculated;
    }



}
