/*
 * Stand-in for the net.gotev speech library's delegate (not served by any registry).
 */
package net.gotev.speech;

import java.util.List;

public interface SpeechDelegate {

    void onStartOfSpeech();

    void onSpeechRmsChanged(float value);

    void onSpeechPartialResults(List<String> results);

    void onSpeechResult(String result);
}
