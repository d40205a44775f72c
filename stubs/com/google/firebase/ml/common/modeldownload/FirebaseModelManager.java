/*
 * Stand-in for Firebase ML's model manager (not served by any registry; Google's model server is
 * not rebuilt): a download completes at once, and the downloaded models are those asked for so far.
 */
package com.google.firebase.ml.common.modeldownload;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseModelManager {
    private static final FirebaseModelManager INSTANCE = new FirebaseModelManager();
    private final Set<Object> downloaded = new HashSet<Object>();

    public static FirebaseModelManager getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> download(Object model, FirebaseModelDownloadConditions conditions) {
        downloaded.add(model);
        return Tasks.forResult(null);
    }

    public synchronized <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<T>();
        for (Object model : downloaded) {
            if (type.isInstance(model)) models.add(type.cast(model));
        }
        return Tasks.forResult(models);
    }
}
