/*
 * Exercises the main camera screen's own controls: orientation hint, flash, pinch zoom, the option
 * items and the Bluetooth and speak-cam items. Most tests start from Host.launch() and call
 * onOptionsItemSelected or onTouchEvent on the activity directly. They then read the results from
 * the camera fragment found by FRAGMENT_TAG, from Config, from the started-activity queue, from
 * dialogs or from Host.spoken().
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.florent37.camerafragment.CameraFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void holdUpright() {
        // The orientation is a JVM-wide system property, so it is cleared after every test to keep
        // later tests upright.
        System.clearProperty(CameraFragment.ORIENTATION_PROPERTY);
    }

    @Test
    public void orientationHintFollowsTheCamera() {
        System.setProperty(CameraFragment.ORIENTATION_PROPERTY, "270");
        CameraFragmentMainActivity main = Host.launch();
        assertEquals(View.VISIBLE, main.mScreen_right.getVisibility());
        assertEquals(View.GONE, main.mScreen_bottom.getVisibility());
        assertEquals(View.GONE, main.mScreen_left.getVisibility());
    }

    @Test
    public void flashCyclesThroughItsModes() {
        CameraFragmentMainActivity main = Host.launch();
        CameraFragment camera = (CameraFragment) main.getSupportFragmentManager().findFragmentByTag(CameraFragmentMainActivity.FRAGMENT_TAG);
        MenuItem flash = new RoboMenuItem(R.id.flash);
        String[] titles = {"Flash on", "Flash off", "Torch", "Flash auto"};
        // Each press moves to the next mode. From the launch state the order is 0, 1, 3, 2, not
        // numeric. At each step the fragment, Config and the spoken title must all agree.
        int[] modes = {0, 1, 3, 2};
        for (int i = 0; i < modes.length; i++) {
            main.onOptionsItemSelected(flash);
            assertEquals(modes[i], camera.flashMode);
            assertEquals(modes[i], (int) Config.getFlashMode(main));
            assertTrue(Host.spoken().contains(titles[i]));
        }
    }

    @Test
    public void pinchZoomsTheCamera() {
        CameraFragmentMainActivity main = Host.launch();
        CameraFragment camera = (CameraFragment) main.getSupportFragmentManager().findFragmentByTag(CameraFragmentMainActivity.FRAGMENT_TAG);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Both pointers sit at x=160. The gap between them goes 200, 200, 260, 400, 500, so the
        // fingers spread apart.
        float[][] steps = {{200, 400}, {200, 400}, {170, 430}, {100, 500}, {50, 550}};
        // The second event adds pointer index 1, packed above ACTION_POINTER_INDEX_SHIFT.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 160; a.y = steps[i][0]; b.x = 160; b.y = steps[i][1];
            // Events share down time t and are 100 ms apart. The first carries one pointer, the
            // rest carry two.
            main.onTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], i == 0 ? 1 : 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(camera.zoom > 0 && camera.zoom <= 40);
        // The toast shows the factor 1 + zoom/10 as Java prints a float: zoom 20 gives x3.0.
        assertEquals("x" + (1f + camera.zoom / 10f), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsOpenChatRateInviteAndContact() {
        CameraFragmentMainActivity main = Host.launch();
        String store = "details?id=" + CameraFragmentMainActivity.SPEAK_PACKAGE;
        main.onOptionsItemSelected(new RoboMenuItem(R.id.chat));
        AlertDialog rules = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.chat_rules), ((TextView) rules.findViewById(android.R.id.message)).getText().toString());
        // The chat link is started from the rules dialog's positive button. Idling lets the
        // click's work finish before the queue is read.
        rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://chat.whatsapp.com/INVITE_CODE", shadowOf(main).getNextStartedActivity().getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
        assertEquals("market://" + store, shadowOf(main).getNextStartedActivity().getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.invite));
        // Invite and contact open choosers, so the intent to check is the one inside EXTRA_INTENT.
        Intent invite = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/" + store, invite.getStringExtra(Intent.EXTRA_TEXT));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.contact));
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must be Contact Speak app, then in brackets some text starting with a word
        // character, the SDK level and English. At SDK 28 the bracket ends with , SDK 28,
        // English).
        assertTrue(subject, subject.matches("Contact Speak app \\(\\w.*, SDK " + Build.VERSION.SDK_INT + ", English\\)"));
    }

    @Test
    public void ownersBluetoothAndSpeakCamItemsWorkWhileSpeakCamIsOff() {
        Host.prepare();
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(remote).setName("Shutter remote");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(remote));
        ActivityController<CameraFragmentMainActivity> screen = Robolectric.buildActivity(CameraFragmentMainActivity.class).setup();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.connect_bluetooth));
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bonded devices are set before the activity starts, and the dialog lists them by
        // name, the first at position 0.
        assertEquals("Shutter remote", devices.getListView().getItemAtPosition(0));
        // Switched on now, speak-cam takes effect from the next start; closing this screen is fine.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.speak_cam));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the speak-cam choice switches it on, and Config holds the new value at once.
        choice.getListView().performItemClick(choice.getListView(), 1, 1);
        assertTrue(Config.getSpeakCam(screen.get()));
        // Tearing the screen down right after the switch checks that closing with the setting
        // changed does not throw.
        screen.pause().stop().destroy();
    }
}
