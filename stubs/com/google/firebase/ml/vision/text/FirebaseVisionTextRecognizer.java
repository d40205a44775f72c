/*
 * Stand-in for Firebase ML's on-device text recognizer (not served by any registry), handing on to
 * the Play-services vision stand-in, which runs Debian's tesseract-ocr.
 */
package com.google.firebase.ml.vision.text;

import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionTextRecognizer {

    /**
     * Recognition runs at once on the calling thread and gives back an already completed task,
     * unlike Firebase, which recognizes in the background.
     */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        SparseArray<TextBlock> found = new TextRecognizer.Builder(null).build()
                .detect(new Frame.Builder().setBitmap(image.getBitmap()).build());
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<FirebaseVisionText.TextBlock>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < found.size(); i++) {
            TextBlock block = found.valueAt(i);
            blocks.add(new FirebaseVisionText.TextBlock(block.getValue(), block.getBoundingBox()));
            text.append(block.getValue()).append("\n");
        }
        return Tasks.forResult(new FirebaseVisionText(text.toString(), blocks));
    }
}
