/*
 * Turns hardware key events into camera commands. Volume up drives one key, and volume down or
 * enter drives the other. The headset button gives a voice command when that setting is on. Each
 * key keeps a static timer across calls, so a down and up pair becomes either a short or a long
 * press and is reported once. getCommand adds a preference check, a pause after lastChecked and a
 * check that speech recognition is not listening.
 */
package com.drarelor.speak;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.List;

import net.gotev.speech.Speech;

public class SpeakCam {
    private static final String TAG = "SpeakCam";

    // For long press detection
    private static long key0_timer = 0;
    /**
     * Timer values: 0 means idle, a positive value is the elapsedRealtime of the first down event,
     * and -1 means a long press was already reported while the key is still held.
     */
    private static long key1_timer = 0;

    public enum CamCommands {
        KEY0_PRESS, KEY0_LONG_PRESS, KEY1_PRESS, KEY1_LONG_PRESS, VOICE_CMD, NO_CMD, NONE
    }

    private static CamCommands key0Down() {
        // Only the first down event starts the timer. Repeated down events while the key is held
        // report a long press once the timeout passes, then set -1 so later repeats give NO_CMD.
        if (key0_timer == 0) {
            key0_timer = SystemClock.elapsedRealtime();
        } else if (key0_timer > 0 && (SystemClock.elapsedRealtime() - key0_timer) > ViewConfiguration.getLongPressTimeout()) {
            key0_timer = -1;
            Log.i(TAG, "KEY0_LONG_PRESS");
            return CamCommands.KEY0_LONG_PRESS;
        }
        return CamCommands.NO_CMD;
    }

    private static CamCommands key0Up() {
        // A release after a reported long press finds -1, resets the timer to 0 and returns
        // NO_CMD, so the hold is not reported twice; otherwise the measured duration picks a long
        // or a short press.
        if (key0_timer > 0) {
            long duration = SystemClock.elapsedRealtime() - key0_timer;
            key0_timer = 0;
            if (duration > ViewConfiguration.getLongPressTimeout()) {
                Log.i(TAG, "KEY0_LONG_PRESS");
                return CamCommands.KEY0_LONG_PRESS;
            } else {
                Log.i(TAG, "KEY0_PRESS");
                return CamCommands.KEY0_PRESS;
            }
        }
        key0_timer = 0;
        return CamCommands.NO_CMD;
    }

    private static CamCommands key1Down() {
        if (key1_timer == 0) {
            key1_timer = SystemClock.elapsedRealtime();
        } else if (key1_timer > 0 && (SystemClock.elapsedRealtime() - key1_timer) > ViewConfiguration.getLongPressTimeout()) {
            key1_timer = -1;
            Log.i(TAG, "KEY1_LONG_PRESS");
            return CamCommands.KEY1_LONG_PRESS;
        }
        return CamCommands.NO_CMD;
    }

    private static CamCommands key1Up() {
        if (key1_timer > 0) {
            long duration = SystemClock.elapsedRealtime() - key1_timer;
            key1_timer = 0;
            if (duration > ViewConfiguration.getLongPressTimeout()) {
                Log.i(TAG, "KEY1_LONG_PRESS");
                return CamCommands.KEY1_LONG_PRESS;
            } else {
                Log.i(TAG, "KEY1_PRESS");
                return CamCommands.KEY1_PRESS;
            }
        }

        key1_timer = 0;
        return CamCommands.NO_CMD;
    }

    public static CamCommands getCamCommand(Context c, KeyEvent e) {

        int action = e.getAction();
        int keyCode = e.getKeyCode();
        // Matches both the down and the up event, so one button press yields VOICE_CMD twice.
        if (Config.getVoiceCmd(c) && keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            Log.i(TAG, "KEYCODE_HEADSETHOOK");
            return CamCommands.VOICE_CMD;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (action == KeyEvent.ACTION_DOWN) {
                return key0Down();
            } else if (action == KeyEvent.ACTION_UP) {
                return key0Up();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action == KeyEvent.ACTION_DOWN) {
                return key1Down();
            } else if (action == KeyEvent.ACTION_UP) {
                return key1Up();
            }
        }
        // NONE means the key or action is not handled here, unlike NO_CMD, which means a handled
        // key produced nothing yet.
        return CamCommands.NONE;
    }

    public static Boolean checkCmd(List<String> words, String text, String cmd) {
        // The command must appear in words exactly as given; the text then matches ignoring case
        // and spaces, so cmd "read all" matches "ReadAll".
        if (words.contains(cmd)) {
            text = text.toLowerCase();
            cmd = cmd.toLowerCase();
            return text.equals(cmd) || text.replaceAll(" ", "").equals(cmd.replaceAll(" ", ""));
        }
        return false;
    }

    public static CamCommands getCommand(Context c, KeyEvent key, long lastChecked) {
        if (Config.getSpeakCam(c)) {
            // Within four long-press timeouts after lastChecked every key is ignored, and the key
            // timers are not updated during that window.
            if ((SystemClock.elapsedRealtime() - lastChecked) < ViewConfiguration.getLongPressTimeout() * 4)
                return CamCommands.NO_CMD;
            CamCommands keyCmd = SpeakCam.getCamCommand(c, key);
            if (keyCmd != CamCommands.NONE) {
                // While speech recognition is listening, key commands are dropped and NONE is
                // returned.
                if (!Speech.getInstance().isListening()) {
                    return keyCmd;
                }
            }
        }
        return CamCommands.NONE;
    }
}
