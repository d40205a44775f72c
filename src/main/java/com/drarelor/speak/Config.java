/*
 * Presents single-choice AlertDialogs for the app's settings and reads them back, with each
 * setting kept under one key in its own private SharedPreferences file. Each dialog method reads
 * the stored value to preselect a row and builds its labels from string resources. On every tap it
 * writes the new value with commit. Some dialogs also push the change into the Speaker (rate,
 * voice, TTS engine) or check for an external app first. The static getters read the same keys
 * with the same defaults, so a default must agree between a dialog and its getter.
 */
package com.drarelor.speak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.gotev.speech.Speech;

public class Config {

	/**
	 * Stored values of the "engine" key in engine.config. They double as row indexes in the
	 * useExternal dialog, so the row order there must match.
	 */
	static final int SPEAK_ENGINE = 0;
	static final int LENS_ENGINE = 1;

	/**
	 * Shows speed choices as percent labels, from Speaker.SLOWEST to Speaker.FASTEST in
	 * Speaker.STEP increments. The tapped rate is saved, applied to the speaker and demonstrated
	 * with a sample phrase.
	 */
	public static void setSpeed(final Context context, final Speaker speaker){
		final SharedPreferences pref = context.getSharedPreferences("speed.config", Context.MODE_PRIVATE);
		// Converts the stored percentage (100 if never saved) back to a row index, the inverse of
		// the mapping in onClick: SLOWEST gives row 0 and SLOWEST + 2*STEP gives row 2. Integer
		// division truncates a stored value that falls between steps.
		int selected = (pref.getInt("set_speed", 100) - Speaker.SLOWEST) / Speaker.STEP;
		List<String> tempList = new ArrayList<String>();
		for (int value = Speaker.SLOWEST; value <= Speaker.FASTEST; value += Speaker.STEP )
		{
			tempList.add(Integer.toString(value) + "%");
		}

		// The editor is shared by every tap in this dialog. Single-choice rows do not close the
		// dialog, so several taps may each commit.
		final Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.set_speed));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Maps the row index back to a percentage, so row 3 becomes SLOWEST + 3*STEP.
				int percentage = which * Speaker.STEP + Speaker.SLOWEST;
				editor.putInt("set_speed", percentage);
				editor.commit();
				speaker.setSpeechRate(percentage);
				// The sample is spoken with Locale.ENGLISH so the new rate can be heard right
				// away.
				speaker.speakInLocale(context, getText(context, R.string.example_phrase), Locale.ENGLISH);
			}
		});
		builder.show();
	}

	/**
	 * Lists only the underlying engine's voices whose locale shares the display language of the
	 * app's current configuration. Each row is labelled with that language and a running number,
	 * and the tapped voice's name is saved.
	 */
	public static void setVoice(final Context context, final Speaker speaker){
		final SharedPreferences pref = context.getSharedPreferences("voice.config", Context.MODE_PRIVATE);
		// Stays at row 0 when the saved name matches none of the listed voices.
		int selected = 0;
		String savedVoice = pref.getString("voice", "");
		Locale currentLocale = context.getResources().getConfiguration().locale;
		final List<Voice> voices = new ArrayList<Voice>();
		List<String> tempList = new ArrayList<String>();
		Iterator<Voice> it = speaker.speaker.getVoices().iterator();
		while (it.hasNext()) {
			Voice voice = it.next();
			// Compares display-language names rather than Locale objects, so regional variants of
			// one language, such as en-US and en-GB voices under an English UI, are all listed.
			if (!currentLocale.getDisplayLanguage().equals(voice.getLocale().getDisplayLanguage())) {
				continue;
			}
			if (voice.getName().equals(savedVoice)) {
				// Taken before the add, so it is the index the voice will have both in voices and
				// in the dialog rows.
				selected = voices.size();
			}
			voices.add(voice);
			// The number is voices.size() after the add, so labels count from 1 while row indexes
			// count from 0.
			tempList.add(currentLocale.getDisplayLanguage() + " " + getText(context, R.string.voice) + " " + voices.size());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.set_voice));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// voices and the label list are filled in the same iteration, so the row index
				// selects the matching Voice.
				Voice voice = voices.get(which);
				Editor editor = pref.edit();
				editor.putString("voice", voice.getName());
				editor.commit();
				speaker.setVoice(context, voice);
			}
		});
		builder.show();
	}

	/**
	 * Offers two rows, automatic detection (row 0) and the default language (row 1). The stored
	 * flag is true only for row 0.
	 */
	public static void langDetection(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("lang.config", Context.MODE_PRIVATE);
		// Maps the stored flag to a row: true, which is also the default, gives 1 ^ 1 = 0, and
		// false gives 1 ^ 0 = 1.
		int selected = 1 ^ (pref.getBoolean("lang_detect",true)?1:0);
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.lang_detect_auto));
		tempList.add(getText(context, R.string.lang_detect_default));

		final Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.lang_detect));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean detectLang = (which == 0);
				editor.putBoolean("lang_detect", detectLang);
				editor.commit();
			}
		});
		builder.show();
	}

	/**
	 * Reads the same key and default as langDetection, so detection is on for a user who never
	 * opened that dialog.
	 */
	public static Boolean autoDetectLang(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("lang.config", Context.MODE_PRIVATE);
		return pref.getBoolean("lang_detect",true);
	}

	/**
	 * Stores the tapped row index directly as "basic_color": 0 for the rich-colors row and 1 for
	 * the basic-colors row.
	 */
	public static void setColorType(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("color.config", Context.MODE_PRIVATE);
		int selected = pref.getInt("basic_color", 0);
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.rich_colors));
		tempList.add(getText(context, R.string.basic_colors));

		final Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.color_type));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("basic_color", which);
				editor.commit();
			}
		});
		builder.show();
	}

	/**
	 * Chooses the OCR engine. Picking the lens row first asks
	 * CameraFragmentMainActivity.requireApp about the external package, and the saved value stays
	 * unchanged when that call returns false.
	 */
	public static void useExternal(final Context context, final Speaker speaker){
		final SharedPreferences pref = context.getSharedPreferences("engine.config", Context.MODE_PRIVATE);
		Integer selected = (pref.getInt("engine", SPEAK_ENGINE));
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.engine0));
		tempList.add(getText(context, R.string.engine1));

		final Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.set_ocr));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == LENS_ENGINE) {
					String extTitle = context.getResources().getString(R.string.google_lens);
					if (!CameraFragmentMainActivity.requireApp(context, speaker, CameraFragmentMainActivity.LENS_PACKAGE, extTitle)) {
						// Returning before the write keeps the previously stored engine.
						return;
					}
				}
				editor.putInt("engine", which);
				editor.commit();
			}
		});
		builder.show();
	}


	/**
	 * Both predicates read through getOcrEngine, so a stored value other than SPEAK_ENGINE or
	 * LENS_ENGINE makes both of them false.
	 */
	public static Boolean ocrEngineIsSpeak(final Context context){
		return (getOcrEngine(context) == SPEAK_ENGINE);
	}

	public static Boolean ocrEngineIsLens(final Context context){
		return (getOcrEngine(context) == LENS_ENGINE);
	}
	
	private static int getOcrEngine(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("engine.config", Context.MODE_PRIVATE);
		return (pref.getInt("engine", SPEAK_ENGINE));
	}

	/**
	 * Row 0 (relevant text) and row 1 (all text) are stored as the "extract" integer that
	 * extractAllText reads.
	 */
	public static void textSelection(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("select.config", Context.MODE_PRIVATE);
		Integer selected = (pref.getInt("extract", 0));
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.extract_relevant));
		tempList.add(getText(context, R.string.extract_all));

		final Editor editor = pref.edit();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.text_selection));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("extract", which);
				editor.commit();
			}
		});
		builder.show();
	}

	/**
	 * An "extract_all" extra on the intent takes precedence. The saved choice, where row 1 means
	 * all, is used only when the intent lacks the extra.
	 */
	public static Boolean extractAllText(final Context context, final Intent intent){
		SharedPreferences pref = context.getSharedPreferences("select.config", Context.MODE_PRIVATE);
		Boolean selected = (pref.getInt("extract", 0) == 1);
		return intent.getBooleanExtra("extract_all", selected);
	}

	/**
	 * Lists the installed TTS engines by label and preselects the saved engine, or the speaker's
	 * default when nothing is saved. Tapping a row saves, announces and applies that engine.
	 */
	public static void selectTTs(final Context context, final Speaker speaker){
		String engineName = getSelectTts(context, speaker);
		// When getSelectTts yields null, the dialog is skipped, since the equals call below needs
		// a name.
		if (engineName == null) {
			return;
		}
		final List<String> names = new ArrayList<String>();
		List<String> tempList = new ArrayList<String>();
		int selected = 0;
		int index = 0;
		// names and tempList grow in step, so one row index addresses both an engine's name and
		// its label. A saved name that matches no installed engine leaves row 0 preselected.
		for (TextToSpeech.EngineInfo info: speaker.speaker.getEngines()){
			String name = info.name;
			String label = info.label;
			if (engineName.equals(name)) {
				selected = index;
			}
			names.add(name);
			tempList.add(label);
			index++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.select_tts));
		String[] arr = new String[tempList.size()];
		final CharSequence[] opts = tempList.toArray(arr);
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String engine = names.get(which);
				// opts was built from Strings, so this cast holds.
				String label = (String) opts[which];
				writeSelectTts(context, speaker, engine, label);
			}
		});
		builder.show();
	}

	/**
	 * Saves the engine name first, then speaks the selection with its label, and only then
	 * switches the speaker to the new engine.
	 */
	private static void writeSelectTts(final Context context, final Speaker speaker, String engine, String label) {
		final SharedPreferences pref = context.getSharedPreferences("tts.config", Context.MODE_PRIVATE);
		final Editor editor = pref.edit();
		editor.putString("engine_name", engine);
		editor.commit();
		speaker.speak(context, getText(context, R.string.selected) + ": " + label);
		speaker.setTtsEngine(context, engine);
	}

	/**
	 * Falls back to the speaker's default engine when no choice has been stored.
	 */
	private static String getSelectTts(final Context context, final Speaker speaker){
		final SharedPreferences pref = context.getSharedPreferences("tts.config", Context.MODE_PRIVATE);
		return (pref.getString("engine_name", speaker.speaker.getDefaultEngine()));
	}

	/**
	 * Applies the saved text size as a font scale in which each step adds 0.2, so size 0 gives 1.0
	 * and size 2 gives 1.4. scaledDensity is recomputed from that scale so sp units follow it, and
	 * the resources are then updated in place.
	 */
	public static void adjustFontScale(Context context, Configuration configuration) {
		final SharedPreferences pref = context.getSharedPreferences("text_size.config", Context.MODE_PRIVATE);
		configuration.fontScale = pref.getInt("size", 0) * 0.2f + 1.0f;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Refreshes the metrics from the display before scaledDensity is derived from density.
		wm.getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		context.getResources().updateConfiguration(configuration, metrics);
	}

	public static void writeBluetoothDevice(final Context context, String deviceName){
		final SharedPreferences pref = context.getSharedPreferences("bluetooth.config", Context.MODE_PRIVATE);
		final Editor editor = pref.edit();
		editor.putString("device_name", deviceName);
		editor.commit();
	}

	/**
	 * Returns null when no device name has been written.
	 */
	public static String getBluetoothDevice(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("bluetooth.config", Context.MODE_PRIVATE);
		return (pref.getString("device_name", null));
	}

	public static void writeFlashMode(final Context context, int state){
		final SharedPreferences pref = context.getSharedPreferences("flash.config", Context.MODE_PRIVATE);
		final Editor editor = pref.edit();
		editor.putInt("state", state);
		editor.commit();
	}

	/**
	 * Returns 2 when writeFlashMode has never been called.
	 */
	public static Integer getFlashMode(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("flash.config", Context.MODE_PRIVATE);
		return (pref.getInt("state", 2));
	}

	private static String getText(final Context context, int id) {
		return context.getResources().getString(id);
	}

	/**
	 * Off until setVoiceCmd stores true.
	 */
	public static Boolean getVoiceCmd(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("voice_cmd.config", Context.MODE_PRIVATE);
		return pref.getBoolean("enable", false);
	}

	public static void setVoiceCmd(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("voice_cmd.config", Context.MODE_PRIVATE);
		int selected = pref.getBoolean("enable", false)?1:0;
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.disable));
		tempList.add(getText(context, R.string.enable));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.voice_cmd));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		final Editor editor = pref.edit();
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Speech.init runs only when enabling, and it runs before the flag is saved, so
				// the speech library is set up at the moment voice commands are switched on.
				if (which == 1) {
					Speech.init(context, context.getPackageName());
				}
				editor.putBoolean("enable", (which == 1));
				editor.commit();
			}
		});
		builder.show();
	}

	/**
	 * Reads the "enable" flag in cam.config that setSpeakCam writes, where row 1 of that dialog
	 * means enabled.
	 */
	public static Boolean getSpeakCam(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("cam.config", Context.MODE_PRIVATE);
		return pref.getBoolean("enable", false);
	}

	public static void setSpeakCam(final Context context){
		final SharedPreferences pref = context.getSharedPreferences("cam.config", Context.MODE_PRIVATE);
		int selected = pref.getBoolean("enable", false)?1:0;
		List<String> tempList = new ArrayList<String>();
		tempList.add(getText(context, R.string.disable));
		tempList.add(getText(context, R.string.enable));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getText(context, R.string.speak_cam));
		String[] arr = new String[tempList.size()];
		CharSequence[] opts = tempList.toArray(arr);
		final Editor editor = pref.edit();
		builder.setSingleChoiceItems(opts, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("enable", (which == 1));
				editor.commit();
			}
		});
		builder.show();
	}
}
