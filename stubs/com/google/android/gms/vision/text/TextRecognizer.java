/*
 * Stand-in for Play-services vision's text recognizer (not served by any registry). The work is
 * done by Debian's tesseract-ocr: the picture is written to a PNG file, tesseract's TSV output
 * gives each word with its box, and the words of one paragraph make a TextBlock, whose language
 * comes from the language identification stand-in.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextRecognizer {
    private static final float LANGUAGE_THRESHOLD = 0.5f;

    public static class Builder {
        /**
         * The context is ignored.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
        File picture = null;
        try {
            picture = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(picture)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
            Map<String, Rect> boxes = new LinkedHashMap<String, Rect>();
            Map<String, String> lines = new LinkedHashMap<String, String>();
            Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8));
            String row;
            while ((row = reader.readLine()) != null) {
                // level page block paragraph line word left top width height confidence text
                String[] f = row.split("\t", -1);
                if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) continue;
                String paragraph = f[2] + "." + f[3];
                int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                Rect word = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                StringBuilder text = texts.get(paragraph);
                if (text == null) {
                    texts.put(paragraph, new StringBuilder(f[11]));
                    boxes.put(paragraph, word);
                } else {
                    text.append(f[4].equals(lines.get(paragraph)) ? " " : "\n").append(f[11]);
                    boxes.get(paragraph).union(word);
                }
                lines.put(paragraph, f[4]);
            }
            tesseract.waitFor();
            for (Map.Entry<String, StringBuilder> paragraph : texts.entrySet()) {
                String value = paragraph.getValue().toString();
                blocks.append(blocks.size(), new TextBlock(value, boxes.get(paragraph.getKey()), language(value)));
            }
        } catch (IOException | InterruptedException e) {
            Log.e("TextRecognizer", "tesseract failed: " + e);
        } finally {
            if (picture != null) picture.delete();
        }
        return blocks;
    }

    private static String language(String text) {
        try {
            return FirebaseLanguageIdentification.identify(text, LANGUAGE_THRESHOLD);
        } catch (IOException e) {
            return "und";
        }
    }
}
