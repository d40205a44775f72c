/*
 * Tests hands-free control of the main screen: voice commands, volume-key stepping with a long
 * press, and connecting a Bluetooth device. Every test starts from speakCamOn. It stores the
 * cam.config and voice_cmd.config enable flags and registers a recognition service so speech
 * recognition resolves. It then launches the main screen into the shared field and lets six fake
 * seconds pass. The helpers feed key events and recognition results to that activity and advance
 * the main looper.
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeakCamTest {
    private CameraFragmentMainActivity main;

    @Before
    public void speakCamOn() {
        // Both flags are committed before the launch, so the activity starts with speak-cam and
        // voice commands on.
        Host.prepare().getSharedPreferences("cam.config", 0).edit().putBoolean("enable", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_cmd.config", 0).edit().putBoolean("enable", true).commit();
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "com.example.recogniser";
        recogniser.serviceInfo.name = "Recogniser";
        // A resolvable RecognitionService lets the app create a SpeechRecognizer under the test
        // runner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        main = Host.launch();
        // A phone has been up for a while: the key steps and their repeat window count from then.
        wait(6000);
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int code, int action) {
        main.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void say(String words) {
        // The test relies on key 79 going down to start listening. The result then goes to the
        // most recently created recognizer as a one-item list.
        key(79, KeyEvent.ACTION_DOWN);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void voiceCommandsRunOrAreSpokenBack() {
        say("options");
        // options reads the command list back, starting with Document and Scan text. An unknown
        // phrase is spoken back after Unknown command.
        assertTrue(Host.said(), Host.said().contains("Say one of these commands. Document. Scan text."));
        say("sing a song");
        assertTrue(Host.said(), Host.said().contains("Unknown command sing a song"));
        say("scan color");
        // A recognised scan command starts the scanner with the matching type, as the menu item
        // does.
        assertEquals("COLOR", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void volumeKeysStepThroughTheModesAndLongPressRunsOne() {
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
        // One press and release steps one mode, and a second of fake time lets the name be spoken.
        // The steps run Document, then Scan text.
        wait(1000);
        assertTrue(Host.said(), Host.spoken().contains("Document"));
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
        wait(1000);
        assertTrue(Host.spoken().contains("Scan text"));
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        wait(1000);
        // A second ACTION_DOWN without a release, 1000 ms after the first, counts as a long press.
        // It runs the current mode, Scan text, which starts a TEXT scan.
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        assertEquals("TEXT", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void bluetoothDeviceIsConnectedAndSaved() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(remote).setName("Shutter remote");
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        // The adapter starts off, so choosing the device must switch it on.
        shadowOf(adapter).setEnabled(false);
        BluetoothA2dp proxy = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.connect_bluetooth));
        androidx.appcompat.app.AlertDialog devices = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        devices.getListView().performItemClick(devices.getListView(), 0, 0);
        assertTrue(adapter.isEnabled());
        // The broadcasts play the system's part: first the adapter turns on, then the device's
        // link comes up. Each gets 100 ms of looper time to be handled.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        wait(100);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        wait(100);
        assertTrue(Host.spoken().contains("Connected to Shutter remote"));
        // The device's name is stored in Config once it connects.
        assertEquals("Shutter remote", Config.getBluetoothDevice(main));
    }
}
