/*
 * Stand-in for Firebase ML language identification (not served by any registry), handing on to
 * the served com.optimaize language-detector: the language code of the most likely language, or
 * "und" when nothing reaches the confidence threshold. Answers through gms Tasks.
 */
package com.google.firebase.ml.naturallanguage.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.List;

public class FirebaseLanguageIdentification {
    private static LanguageDetector detector;
    private final float threshold;

    public FirebaseLanguageIdentification(float threshold) {
        this.threshold = threshold;
    }

    public Task<String> identifyLanguage(String text) {
        try {
            return Tasks.forResult(identify(text, threshold));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public static synchronized String identify(String text, float threshold) throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        }
        List<DetectedLanguage> found = detector.getProbabilities(
                CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
        if (found.isEmpty() || found.get(0).getProbability() < threshold) {
            return "und";
        }
        return found.get(0).getLocale().getLanguage();
    }
}
