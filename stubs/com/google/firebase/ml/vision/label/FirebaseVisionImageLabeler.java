/*
 * Stand-in for Firebase ML's on-device image labeler (not served by any registry, and no served
 * package labels images): it has no model, so it finds no labels.
 */
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionImageLabeler {

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        return Tasks.forResult((List<FirebaseVisionImageLabel>) new ArrayList<FirebaseVisionImageLabel>());
    }
}
