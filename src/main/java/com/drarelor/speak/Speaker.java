/*
 * Wraps Android text-to-speech to read recognized text aloud. It picks the engine, speed and
 * language from preferences, splits text into sentences and queues each one after rewriting
 * numbers and signs for speech. The language comes from OcrLang or from Firebase language
 * identification. A Firebase translator from English to the current language is also prepared, and
 * translateReady reports whether its model is downloaded. lines_start, lines_end and current_line
 * let callers resume from a sentence and compute progress, and short sound effects play through
 * MediaPlayer.
 */
package com.drarelor.speak;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.common.modeldownload.FirebaseModelManager;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class Speaker {
    public TextToSpeech speaker;
    /**
     * English display names of the languages the engine can speak, such as "French"; filled by
     * updateLanguages.
     */
    public Set<String> speakerLanguages;
    public OcrLang mOcrLang;
    public FirebaseTranslator englishTranslator;
    public boolean translateReady;
    /**
     * Start and end offsets of each sentence in the text rebuilt by getLines; getProgress reads
     * them at current_line.
     */
    public List<Integer> lines_start;
    public List<Integer> lines_end;
    public Integer current_line;
    public Integer total_lines;
    public Integer total_chars;
    public Integer speechRate;
    private String lastSpoken;
    private final FirebaseModelManager modelManager;

    /**
     * Texts shorter than this keep the default language instead of being detected, and a missing
     * voice only replaces texts at least this long.
     */
    final static int MIN_CHARS_FOR_LANG = 64;
    /**
     * Speech rate in percent of normal; setSpeechRate clamps it to SLOWEST..FASTEST, and it moves
     * in STEP increments.
     */
    final static Integer SLOWEST = 50;
    final static Integer FASTEST = 200;
    final static Integer STEP = 25;

    Speaker(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tts.config", Context.MODE_PRIVATE);
        String selected_engine_name = preferences.getString("engine_name", "");

        modelManager = FirebaseModelManager.getInstance();
        translateReady = false;
        lines_start = new ArrayList<Integer>();
        lines_end = new ArrayList<Integer>();
        current_line = 0;
        total_lines = -1;

        speechRate = 100;
        lastSpoken = ""; // lastSpoken text
        // The listener must exist before setTtsEngine creates the engine; a failed initialization
        // skips loading languages and speed from this callback.
        listener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    return;
                }
                update(context);
            }
        };

        setTtsEngine(context, selected_engine_name);
    }

    private TextToSpeech.OnInitListener listener;

    private void update(Context context) {
        // A NullPointerException while loading languages only marks translation as not ready, and
        // the speed is still applied.
        try {
            updateLanguages(context, null);
        } catch (NullPointerException e) {
            translateReady = false;
        }
        updateSpeed(context);
    }

    private void updateSpeed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("speed.config", Context.MODE_PRIVATE);
        // Defaults to 100, normal speed, when no speed was saved.
        int speed = preferences.getInt("set_speed", 100);
        setSpeechRate(speed);
    }

    private void updateVoice(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("voice.config", Context.MODE_PRIVATE);
        String sel_voice = preferences.getString("voice", "");
        // Keeps the current voice when no voice has the saved name; a NullPointerException, such
        // as from a null voice set returned by getVoices, is ignored.
        try {
            Set<Voice> voices = speaker.getVoices();
            for (Voice voice : voices) {
                if (voice.getName().equals(sel_voice)) {
                    speaker.setVoice(voice);
                    return;
                }
            }
        } catch (NullPointerException n) {
        }
    }

    private Boolean hasLocale(Locale lang) {
        // Counts a language as available when the engine supports it at language level or at
        // language-and-country level.
        return speaker.isLanguageAvailable(lang) == TextToSpeech.LANG_AVAILABLE || speaker.isLanguageAvailable(lang) == TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }

    private void updateLanguages(Context context, String current_lang) {
        // Every system locale is probed, and locales that throw are skipped so one bad locale does
        // not end the scan.
        speakerLanguages = new HashSet<String>();
        for (Locale loc : Locale.getAvailableLocales()) {
            try {
                if (hasLocale(loc)) {
                    speakerLanguages.add(loc.getDisplayLanguage(Locale.ENGLISH));
                }
            } catch (Exception e) {
            }
        }

        mOcrLang = new OcrLang(context, context.getResources().getConfiguration().locale, speakerLanguages);
        // Without an explicit code the current OcrLang locale is used, falling back to "en" if
        // that lookup throws.
        if (current_lang == null) {
            try {
                current_lang = mOcrLang.currentLocale.getLanguage();
            } catch (Exception e) {
                current_lang = "en";
            }
        }
        // Only requests the model download; whether the model is present is decided by the
        // asynchronous check below.
        downloadLanguage(current_lang);
        int t_lang = FirebaseTranslateLanguage.languageForLanguageCode(current_lang);

        // Reset because the translator is rebuilt for t_lang; it becomes true only through the
        // check below.
        translateReady = false;
        FirebaseTranslatorOptions options = new FirebaseTranslatorOptions.Builder()
                .setSourceLanguage(FirebaseTranslateLanguage.EN)
                .setTargetLanguage(t_lang)
                .build();
        englishTranslator = FirebaseNaturalLanguage.getInstance().getTranslator(options);


        // Ready once the list of downloaded models holds the target language's model.
        modelManager.getDownloadedModels(FirebaseTranslateRemoteModel.class).addOnSuccessListener(new OnSuccessListener<Set<FirebaseTranslateRemoteModel>>() {
            @Override
            public void onSuccess(Set<FirebaseTranslateRemoteModel> models) {
                translateReady = models.contains(new FirebaseTranslateRemoteModel.Builder(t_lang).build());
            }
        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                translateReady = false;
                            }
                        });
    }

    public void setTtsEngine(Context context, String engine_name) {
        // The old engine is stopped and shut down before it is replaced.
        if (speaker != null) {
            speaker.stop();
            speaker.shutdown();
        }
        speaker = new TextToSpeech(context, listener, engine_name);
        // update runs at once here and again from the listener when initialization succeeds.
        update(context);
    }

    public void setSpeechRate(int rate) {
        // Clamped to 50..200 percent and passed as a multiplier: 225 becomes 200, which is 2.0,
        // and 100 gives 1.0.
        speechRate = Math.max(SLOWEST, Math.min(rate, FASTEST));
        float speed = speechRate / 100f;
        speaker.setSpeechRate(speed);
    }

    public void increaseSpeechRate() {
        setSpeechRate(speechRate + STEP);
    }

    public void decreaseSpeechRate() {
        setSpeechRate(speechRate - STEP);
    }

    private static List<String> getWords(String text) {
        return getWords(text, -1);
    }


    /**
     * Splits on whitespace; a numWords of zero or less returns every word, and null or empty text
     * gives an empty list.
     */
    public static List<String> getWords(String text, int numWords) {
        final List<String> words = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(text);
            for (int i = 0; tokenizer.hasMoreElements() && (numWords <= 0 || i < numWords); ++i) {
                words.add(tokenizer.nextElement().toString());
            }
        }
        return words;
    }

    public void repeat(Context context) {
        // Replays the text last passed to speak, including any substituted no-voice message, from
        // its first sentence.
        speak(context, lastSpoken);

    }

    public void speakInDefaultLocale(Context context, String text) {
        speakInLocale(context, text, mOcrLang.defaultLocale);
    }

    public void speakInLocale(Context context, String text, Locale locale) {
        // The previous locale is restored right after the sentences are queued.
        Locale cur = mOcrLang.currentLocale;
        setLanguage(locale);
        speak(context, text, 0);
        setLanguage(cur);
    }

    public void speak(Context context, String text) {
        speak(context, text, 0);
    }

    private String[] getLines(String text) {
        // Splits at . ? ! and ; and appends a period to each piece, recording cumulative offsets
        // in the rebuilt text: "Hi! Bye" gives "Hi." from 0 to 3 and " Bye." from 3 to 8, with
        // total_chars 8.
        this.lines_start.clear();
        this.lines_end.clear();
        String[] sentences = text.split("[\\.\\?\\!\\;]");
        total_lines = sentences.length;
        int last_end = 0;
        int cur_start;
        for (int i = 0; i < this.total_lines; i++) {
            String line = sentences[i] + ".";
            cur_start = last_end;
            this.lines_start.add(cur_start);
            last_end += line.length();
            this.lines_end.add(last_end);
            this.total_chars = last_end;
            sentences[i] = line;
        }
        return sentences;
    }

    private int countLeadingSpaces(String text) {
        // Returns the index of the first non-space character, or 0 when the text is empty or all
        // spaces.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') return i;
        }
        return 0;
    }

    public void speak(Context context, String text, int start_line) {
        Log.i("SPEAKER", text);
        // When the current language has no voice, long text is replaced by a message naming the
        // language, while short text switches to the default locale, which stays set afterwards.
        if (!hasLocale(mOcrLang.currentLocale)) {
            if (text.length() >= MIN_CHARS_FOR_LANG) {
                text = context.getResources().getString(R.string.no_tts_voice) + " " + mOcrLang.currentLocale.getDisplayLanguage();
            } else {
                setLanguage(mOcrLang.defaultLocale);
            }
        }
        // Stored before the blank check, so repeat replays exactly what was last requested.
        lastSpoken = text;
        if (text.replaceAll(" ", "").equals("")) {
            return;
        }
        // Speaking empty text with QUEUE_FLUSH drops anything still queued before the new
        // sentences are added.
        speakSimple("");

        String[] sentences = this.getLines(text);


        // Each sentence from start_line on is queued with its index as the utterance id. Sentences
        // with no letters or digits, such as a lone ".", are skipped, and a start_line past the
        // end queues nothing.
        for (int i = start_line; i < this.total_lines; i++) {
            text = sentences[i];
            text = fixTextBeforeSpeak(context, text);
            if (hasAlphanumeric(text)) {
                speaker.speak(text, TextToSpeech.QUEUE_ADD, null, Integer.toString(i));
            }
        }

    }

    public void speakSimple(String text) {
        try {
            // QUEUE_FLUSH stops current speech; an IllegalArgumentException from the engine is
            // ignored.
            speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } catch (IllegalArgumentException e) {

        }
    }

    public boolean setLang(Context context, Bitmap image, String text) {
        // Auto-detection counts as on if reading the setting throws a NullPointerException.
        boolean auto_detect = true;
        try {
            auto_detect = Config.autoDetectLang(context);
        } catch (NullPointerException n) {
        }

        boolean gotLang = true;

        // Short text or disabled detection uses the default locale and reports success.
        if ((text.length() < MIN_CHARS_FOR_LANG) || !auto_detect) {
            mOcrLang.setDefaultLocale();
            return gotLang;
        }

        if (speakerLanguages == null) {
            gotLang = false;
        } else {
            // Detection from the image only succeeds when the result is among speakerLanguages;
            // otherwise the default locale is used and false is returned.
            String lang = mOcrLang.getLang(image);
            gotLang = speakerLanguages.contains(lang);
        }
        if (!gotLang) mOcrLang.setDefaultLocale();

        return gotLang;
    }

    public void setLanguage(Locale locale) {
        // The locale is recorded in OcrLang before the engine; an exception from either is
        // ignored, and one from OcrLang leaves the engine language unchanged.
        try {
            mOcrLang.setCurrentLocale(locale);
            speaker.setLanguage(locale);
        } catch (Exception e) {
        }
    }

    public void setVoice(Context context, Voice voice) {
        speaker.setVoice(voice);
        // Speaks a sample phrase so the chosen voice can be heard.
        speak(context, context.getResources().getString(R.string.example_phrase));
    }

    public boolean isSpeaking() {
        return speaker.isSpeaking();
    }

    public void stop() {
        if (isSpeaking()) {
            speaker.stop();
        }
    }


    public boolean defaultLangSet() {
        return mOcrLang.getDefaultLang().equals(mOcrLang.getCurrentLang());
    }


    public void setLocale(String code) {
        // "und", the code for an undetermined language, keeps the current locale and reapplies it
        // to the engine.
        if (!code.equals("und")) {
            setLanguage(new Locale(code));
        } else {
            setLanguage(mOcrLang.currentLocale);
        }
    }


    public void setLangAndSpeak(Context context, String text, Boolean speak) {

        boolean auto_detect = true;
        try {
            auto_detect = Config.autoDetectLang(context);
        } catch (NullPointerException n) {
        }

        // Short text or disabled detection is spoken at once in the current language from
        // current_line.
        boolean need_lang = (text.length() >= MIN_CHARS_FOR_LANG) && auto_detect;

        if (!need_lang) {
            speak(context, text, current_line);
            return;
        }
        FirebaseNaturalLanguage naturalLanguage = FirebaseNaturalLanguage.getInstance();
        FirebaseLanguageIdentification languageIdentifier = naturalLanguage.getLanguageIdentification();

        // Identification runs asynchronously, so this method returns before anything is spoken.
        languageIdentifier.identifyLanguage(text).addOnSuccessListener(
                new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String languageCode) {
                        Locale cur = mOcrLang.currentLocale;

                        // With speak false the detected locale stays set; with speak true the
                        // previous locale is restored once the sentences are queued.
                        setLocale(languageCode);

                        if (speak) {
                            speak(context, text, current_line);
                            setLanguage(cur);
                        }

                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure the current locale is kept, and the text is still
                                // spoken if requested.
                                setLocale("und");
                                if (speak) {
                                    speak(context, text, current_line);
                                }
                            }
                        });
    }


    void downloadLanguage(String language) {
        try {
            Integer languageCode = FirebaseTranslateLanguage.languageForLanguageCode(language);
            FirebaseTranslateRemoteModel model =
                    new FirebaseTranslateRemoteModel.Builder(languageCode).build();
            // Default conditions set no requirement, such as Wi-Fi, before downloading.
            FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder().build();

            // The completion result is ignored, since updateLanguages checks the downloaded models
            // separately; a NullPointerException while building the model or starting the download
            // is swallowed, and no download is requested.
            modelManager.download(model, conditions)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });

        } catch (NullPointerException n) {

        }
    }

    private boolean hasAlphanumeric(String text) {
        // Uses Unicode letters and digits, so non-Latin text counts.
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if (Character.isLetterOrDigit(c)) return true;
        }
        return false;
    }

    private String fixTextBeforeSpeak(Context context, String orig_text) {
        if (context == null) return orig_text;
        String new_text = "";
        String spelled_text = "";
        String lower_text = "";
        // Newlines become "_" so they stay inside words during tokenizing; they turn into spaces
        // at the end.
        String in_text = orig_text.replaceAll("\n", "_");
        List<String> word_list = getWords(in_text);
        for (String w : word_list) {
            // Words starting with two or more ASCII letters are lowercased, so "HELLO" becomes
            // "hello" while "A" and "X1" stay; each word is rejoined with a trailing space.
            if (w.matches("[a-zA-Z]{2,}.*")) w = w.toLowerCase();
            lower_text += w + " ";

        }

        Character cur, next;
        int i=0;
        // Stops before the last character, which drops the trailing space added above.
        while (i < lower_text.length() - 1) {
            cur = lower_text.charAt(i);
            next = lower_text.charAt(i + 1);
            // A dash before a digit and not after one becomes the R.string.minus word, so "-5"
            // gives " minus 5", while the dash in "3-5" later becomes a space.
            if (cur == '-' && Character.isDigit(next) && (i == 0 || !Character.isDigit(lower_text.charAt(i - 1)))) { // fix minus sign
                new_text += " " + context.getResources().getString(R.string.minus) + " ";

            } else if (i > 0 && cur == '.' && Character.isDigit(lower_text.charAt(i - 1)) && Character.isDigit(next)) { // decimal point
                new_text += " " + context.getResources().getString(R.string.decimal_point) + " ";

            } else {
                new_text += cur;
            }

            i += 1;
        }

        // Double periods collapse to one, every period gets a following space, and dashes and the
        // newline markers become spaces.
        new_text = new_text
                .replaceAll("\\.\\.", "\\.").
                replaceAll("\\.", "\\. ").
                replaceAll("-", " ").
                replaceAll("_", " ");

        // With at least four ASCII letters and digits, of which three quarters or more are digits,
        // every character is spoken separately: the sentence "4821." becomes "4 8 2 1 . " with a
        // space after each character.
        float digits = new_text.replaceAll("[^0-9]", "").length();
        if (digits > 0) {
            float chars = new_text.replaceAll("[^0-9a-zA-Z]", "").length();
            if (chars>=4 && digits/chars >=0.75) {
                for(i=0;i<new_text.length();i++){
                    spelled_text+=new_text.charAt(i)+" "; // spell out numbers
                }
                return spelled_text;
            }
        }

        // A digit followed by optional spaces and a period becomes that digit followed by "!", so
        // "20." becomes "20!".
        for (int d = 0; d < 10; d++) {
            new_text = new_text.replaceAll(Integer.toString(d) + " *\\.", Integer.toString(d) + "!");
        }
        return new_text;


    }

    public int getProgress() {
        // Percent of the rebuilt text before the current sentence, using integer division: a
        // sentence starting at 3 of 8 characters gives 37, and a current_line past the last
        // sentence gives 0.
        return (this.lines_start.size() > current_line) ? (this.lines_start.get(current_line) * 100) / this.total_chars : 0;
    }

    public void waitForSilence() {
        // Blocks the calling thread, checking again after each TextScanner.sleep(100).
        while (isSpeaking()) {
            TextScanner.sleep(100);
        }
    }

    public void speakAndWait(String msg) {
        // Flushes any queued speech, speaks msg and blocks until the engine is silent.
        speakSimple(msg);
        waitForSilence();
    }

    public static void playSound(Context context, int id) {
        playSound(context, id, false);
    }

    public static void playSound(Context context, int id, Boolean wait) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream's volume index is used as-is for both channels, and nothing plays when
        // it is zero.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != 0) {
            try {
                // A NullPointerException, such as one from the null player that create returns
                // when it fails, is swallowed.
                MediaPlayer mp = MediaPlayer.create(context, id);
                mp.setVolume(volume, volume);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   // Clean up when it's done playing:
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
                // With wait set, the caller blocks, polling until playback ends.
                if (wait) {
                    while (mp.isPlaying()) {
                        TextScanner.sleep(10);
                    }
                }
            } catch (NullPointerException n) {
            }
        }
    }
}
