/*
 * Turns a bitmap into readable text by running the text recognizer, ordering the found blocks into
 * reading order and optionally keeping only the cluster of blocks around the image centre.
 * getAutoText first reads all text, then getBestAutoImage rotates the image in shrinking steps
 * until language identification names a language, and the result is read again with centre
 * filtering. Language identification is asynchronous, so getLangFromText polls the shared langCode
 * field until a listener writes it. Other static helpers rotate, crop, join and create bitmaps,
 * and isUpsideDown compares the text read before and after a 180 degree turn.
 */
package com.drarelor.speak;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentificationOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextScanner {
    /**
     * Shared by every detect and extractTextBlocks call.
     */
    private TextRecognizer textRecognizer;
    /**
     * Pixels added on each side of the growing centre rectangle when deciding whether a
     * neighbouring block joins it.
     */
    private static final int BOUNDARY_MARGIN = 60;

    public TextScanner(Context context){
        // Create the text recognizer
        textRecognizer = new TextRecognizer.Builder(context).build();

    }

    public String getAutoText(Bitmap image2detect) {
        // try angle  6
        String detectedText= detect(image2detect);
        // With no text at all there is nothing to identify a language from, so the rotation search
        // is skipped and the empty string is returned.
        if (detectedText.length() >0){
            Bitmap bestImg = getBestAutoImage(image2detect, detectedText,6);
            return detect(bestImg,true);
        } else {
            return detectedText ;
        }
    }
    public List<TextBlock> extractTextBlocks(Bitmap image2detect) {
        // Unlike detect, the sorted blocks are returned with no centre filtering.
        Frame frame = (new Frame.Builder()).setBitmap(image2detect).build();
        return sortLines(asList(textRecognizer.detect(frame)));
    }

    /**
     * Starting at 6, tries the image as is, then +angle, then -angle, keeping the first whose text
     * gets a language other than "und", and recurses with the angle halved. Since recursion stops
     * once angle is 3 or less, angle 6 gives at most two rounds, e.g. +6 then +3, for a total turn
     * of up to 9 degrees. If no try succeeds the unrotated image goes on to the next round.
     */
    private Bitmap getBestAutoImage(Bitmap img,String detectedText, int angle) {
        String lang_code = getLangFromText(detectedText);
        if (lang_code.equals("und")) {
            Bitmap imCw = RotateBitmap(img,angle );
            String detectedTextCw = detect(imCw);
            String langCodeCw = getLangFromText(detectedTextCw);
            if (langCodeCw.equals("und")) {
                Bitmap imCcw = RotateBitmap(img,-angle );
                String detectedTextCcw = detect(imCcw);
                String langCodeCcw = getLangFromText(detectedTextCcw);
                if (langCodeCcw.equals("und")){
                    // Only the -angle bitmap is recycled here; the +angle bitmap is left to the
                    // garbage collector.
                    imCcw.recycle();
                    if (angle <= 3) return img;
                    angle = angle /2;
                    return getBestAutoImage(img,detectedTextCcw,angle);
                } else {
                    if (angle <= 3) return imCcw;
                    angle = angle /2;
                    return getBestAutoImage(imCcw,detectedTextCcw,angle);

                }

            } else {
                if (angle <= 3) return imCw;
                angle = angle /2;
                return getBestAutoImage(imCw,detectedTextCw,angle);
            }
        }else {
            if (angle <= 3) return img;
            angle = angle /2;
            return getBestAutoImage(img,detectedText,angle);
        }
    }

    private String detect(Bitmap image2detect) {
        return detect(image2detect,false);
    }
    private String detect(Bitmap image2detect, Boolean filter_center) {
        String txt = "";
        Frame frame;
        // Detect the text
        try {
            // A null bitmap makes the builder throw, and the empty string is returned in that
            // case.
            frame = (new Frame.Builder()).setBitmap(image2detect).build();
        } catch (java.lang.NullPointerException e) {
            return txt;
        }
        List<TextBlock> dets = asList(textRecognizer.detect(frame));
        dets = sortLines(dets);
        if (filter_center) {
            // Centre filtering keeps only blocks inside the merged rectangle around the block
            // nearest the image centre, and only when that rectangle stays clear of every 5%
            // border; otherwise the result is empty.
            TextBlock centerBlock = TextScanner.getCenterBlock(image2detect, dets);
            if (centerBlock == null) return "";
            Rect margin_rect = TextScanner.mergeCenterBlock(dets, centerBlock);
            Rect border = checkTextBlockMargin(image2detect,margin_rect);
            if (border.left + border.top + border.right + border.bottom == 0){
                for(TextBlock block: dets) {
                    if (margin_rect.contains(block.getBoundingBox())) {
                        txt = txt + block.getValue() + " ";
                    }
                }
            }
        } else {
            // Blocks are joined in reading order, each followed by one space, so non-empty results
            // end with a space.
            for(TextBlock block: dets) {
                txt = txt + block.getValue() + " ";
            }
        }
        return txt;
    }

    public static <C> List<C> asList(SparseArray<C> sparseArray) {
        // A null input gives null rather than an empty list.
        if (sparseArray == null) return null;
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

    /**
     * Sorts top-to-bottom, and left-to-right when the top-left corners differ by 10 px or less
     * vertically. A line starts at its topmost block and takes the blocks whose tops are at most
     * 10 px below it, so the order is the same whatever the input order.
     */
    public static List<TextBlock> sortLines(List<TextBlock> blockList){
        List<TextBlock> sortedlist = new ArrayList<>();
        for(TextBlock block : blockList){
            sortedlist.add(block);
        }
        Collections.sort(sortedlist, new Comparator<TextBlock>() {
            @Override
            public int compare(TextBlock o1, TextBlock o2) {
                return o1.getCornerPoints()[0].y - o2.getCornerPoints()[0].y;
            }
        });
        // Keyed by block, holding the top of the line that block belongs to.
        final Map<TextBlock, Integer> lineTops = new HashMap<>();
        int lineTop = 0;
        for(TextBlock block : sortedlist){
            int top = block.getCornerPoints()[0].y;
            // The gap is measured from the line's first top, not the previous block: tops 0, 8, 15
            // give line tops 0, 0, 15.
            if(lineTops.isEmpty() || top - lineTop > 10)
                lineTop = top;
            lineTops.put(block, lineTop);
        }
        Collections.sort(sortedlist, new Comparator<TextBlock>() {
            @Override
            public int compare(TextBlock o1, TextBlock o2) {
                Point[] p1 = o1.getCornerPoints();
                Point[] p2 = o2.getCornerPoints();
                int res = lineTops.get(o1) - lineTops.get(o2);
                if(res != 0)
                    return res;
                else
                    return p1[0].x - p2[0].x;
            }
        });
        return sortedlist;
    }

    /**
     * Picks the block whose bounding-box centre has the smallest squared distance to the image
     * centre; with strict less-than, the earliest block wins a tie, and an empty list gives null.
     */
    public static TextBlock  getCenterBlock(Bitmap img, List<TextBlock> blockList) {
        int im_h = img.getWidth()/2;
        int im_v = img.getHeight() / 2;
        int i = 0;
        int min_dist = Integer.MAX_VALUE;
        int min_indx = -1;
        for(TextBlock block : blockList){
           int x_dist = block.getBoundingBox().centerX() - im_h;
           int y_dist = block.getBoundingBox().centerY() - im_v;
           int dist = (x_dist * x_dist) + (y_dist * y_dist) ;
           if (dist < min_dist) {
               min_dist = dist;
               min_indx = i;
           }
           i++;
        }
        if (min_indx >=0) {
            return blockList.get(min_indx);
        }else {
            return null;
        }
    }

    /**
     * Grows the box of the given block by union with any block it contains, lies inside, or
     * touches within BOUNDARY_MARGIN. The outer loop repeats the full pass once per block, so
     * blocks reached only through a chain of neighbours are still absorbed.
     */
    public static Rect mergeCenterBlock(List<TextBlock> rects,TextBlock block) {
        Rect rectA = block.getBoundingBox();
        for (int i = 0; i < rects.size(); i++) {
            for (int j = 0; j < rects.size(); j++) {
                Rect rectB = rects.get(j).getBoundingBox();
                 if (rectA.contains(rectB) || rectB.contains(rectA) ||
                        rectB.intersects(rectA.left - BOUNDARY_MARGIN, rectA.top - BOUNDARY_MARGIN,
                                rectA.right + BOUNDARY_MARGIN, rectA.bottom + BOUNDARY_MARGIN)
                 ) {
                     rectA.union(rectB);
                }
            }
        }
        return rectA;
    }

    /**
     * Returns a Rect used as four 0/1 flags, 1 where rect reaches into that side's 5% band. For a
     * 1000 px wide image the band is 50 px, so rect.left 40 sets left to 1 and rect.left 60 leaves
     * it 0.
     */
    public static Rect checkTextBlockMargin(Bitmap img, Rect rect) {
        Integer margin_percent = 5;
        Integer horizontal_margin = img.getWidth() * margin_percent / 100;
        Integer vertical_margin = img.getHeight() * margin_percent / 100;
        Rect boundaries = new Rect();
        boundaries.top = rect.top > vertical_margin ? 0 : 1;
        boundaries.left = rect.left > horizontal_margin ? 0 : 1;
        boundaries.right = rect.right < img.getWidth() - horizontal_margin ? 0 : 1;
        boundaries.bottom = rect.bottom >= img.getHeight() - vertical_margin ? 1 : 0;
        return boundaries;
    }


    /**
     * Volatile so the polling thread sees the value written by the listener; the empty string
     * means no answer yet.
     */
    private volatile String langCode = "";
    private void getLangFromText(String txtToId, float threshold) {
        // Cleared before the request so the caller's wait loop cannot return the answer to an
        // earlier call.
        langCode = "";
        FirebaseNaturalLanguage fbNL = FirebaseNaturalLanguage.getInstance();
        FirebaseLanguageIdentificationOptions lio = new
                FirebaseLanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(threshold)
                .build();
        FirebaseLanguageIdentification languageIdentifier =
                fbNL.getLanguageIdentification(lio);
        languageIdentifier.identifyLanguage(txtToId)
                .addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@Nullable String languageCode) {
                                langCode = languageCode;
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Failure is reported as "und", the same code used for an
                                // unidentified language, so callers treat both alike.
                                langCode = "und";
                            }
                        });
    }
    /**
     * Blocks until a listener sets langCode, polling every 10 ms. Task listeners added without an
     * executor run on the main thread, so this must be called from another thread for the wait to
     * end.
     */
    public String getLangFromText(String txtToId) {
        float fthreshold = 0.7f;
        getLangFromText(txtToId,fthreshold);
        // wait a bit for the language service in firebase to return a some value
        while (langCode.equals("")) {
            sleep(10);
        }
        return langCode;
    }

    public static void sleep(Integer time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        // Returns the same bitmap object for 0 and 360, so callers cannot tell a no-op from a new
        // copy by identity.
        if ((angle == 0) || (angle == 360)){
            return source;
        }else {
            Bitmap bmp = source;
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // With a rotation matrix the new bitmap is sized to the rotated bounds, so it is
                // usually larger than the source; on any exception the source is returned
                // unchanged.
                bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } catch (Exception e) {
            }
            return bmp;
        }
    }

    public static Bitmap extractRect(Bitmap bitmap,  Rect rect) {
        // The rect must lie within the bitmap, or Bitmap.createBitmap throws.
        return Bitmap.createBitmap(bitmap, rect.left ,rect.top ,rect.width(), rect.height());
    }

    /**
     * Counts adjacent pairs that are lowercase then uppercase, or digit then letter: "aB3c" gives
     * 2. Strings shorter than two characters give 0.
     */
    private int count_bad_chars(String txtTest){
        int badcounter = 0;
        for (int i = 0; i < txtTest.length()-1; i++) {
            char c1 = txtTest.charAt(i);
            char c2 = txtTest.charAt(i+1);
            // THis analysis is valid for latin languages
            if ((Character.isLowerCase((c1)) && (Character.isUpperCase((c2)))) ||
                    ((Character.isDigit((c1))) && (Character.isLetter((c2))))) {
                badcounter++;
            }
        }
        return badcounter;
    }
    /**
     * txt1 is the text read from the image as given and txt2 the text read after a 180 degree
     * turn. True when the turned text is at least twice as long by integer division, e.g. 40
     * against 20, or has more than 8 fewer bad pairs; empty txt1 or txt2 under 32 characters gives
     * false.
     */
    private boolean isUpsideDown(String txt1, String txt2){
        int len1 = txt1.length();
        int len2 = txt2.length();
        if (len1 == 0) return false;
        if (len2 < 32) return false;

        int lendiff = len2 / len1 ;
        if (lendiff >= 2) return true;
        // most likely the string is upsidedown
        if ((count_bad_chars(txt1) - count_bad_chars(txt2)) > 8) return true;
        // the strings seems to be readable in both sides
        return false;
    }
    public Boolean isUpsideDown(Bitmap img) {
       Bitmap flipImg_test = RotateBitmap(img,180);
       String text_img = detect(img);
       String text_flipImg = detect(flipImg_test);
       return isUpsideDown(text_img,text_flipImg);
    }


    /**
     * Places s to the right of c; the result has c's height, so any taller part of s is cut off.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s)  {
        Bitmap cs = null;
        int width,height;
        if ((c.getWidth()) > (s.getWidth())) {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        } else {
            width = c.getWidth() + s.getWidth();
            height = c.getHeight();
        }
        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(c, 0f, 0f, null);
        comboImage.drawBitmap(s, c.getWidth(), 0f, null);
        return cs;
    }


    /**
     * Fills the whole bitmap with one colour using the default fill style.
     */
    public static Bitmap createImage(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0F, 0F, width, height, paint);
        return bitmap;
    }

}
