/*
 * Drives the picture-identifying and LENS_ENGINE reading paths against an app in LENS_PACKAGE
 * whose part is played by the test. Each test presses a button and captures two things: the
 * ACTION_SEND share aimed at that package, then the macro service start that follows it. The test
 * then answers for that app by writing lens.txt and returning RESULT_OK for the share. The
 * activity must then speak the text, hand it to the reader, or speak a failure.
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LensTest {

    /** What the Lens app and the accessibility macro leave behind: the text in lens.txt. */
    private static void lensAnswers(CameraFragmentMainActivity main, Intent share, String text) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so this replaces any earlier lens.txt. The write comes
        // before the result because the answer reaches the activity only through this file; the
        // result intent's data is null.
        try (FileOutputStream out = main.openFileOutput("lens.txt", 0)) {
            out.write(text.getBytes());
        }
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
    }

    private static Intent sharedToLens(CameraFragmentMainActivity main) {
        // Polls with Host.waitFor up to 10 because the share may start after the click returns.
        // Peeking leaves the intent queued for the next line to take.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(CameraFragmentMainActivity.LENS_PACKAGE, share.getPackage());
        return share;
    }

    /** With Lens installed and the macro service on, the Lens button is pressed on a picture. */
    private static CameraFragmentMainActivity identify(int color) {
        Host.inFrontOfCamera(Host.square(color));
        Host.install(CameraFragmentMainActivity.LENS_PACKAGE);
        Host.enableAccessibilityService();
        CameraFragmentMainActivity main = Host.launch();
        main.findViewById(R.id.lens_button).performClick();
        return main;
    }

    @Test
    public void identifySpeaksWhatLensFound() throws IOException {
        CameraFragmentMainActivity main = identify(0xFFCC2200);
        Intent share = sharedToLens(main);
        // Taken after the share because the activity and service queues are popped separately. The
        // type extra selects the macro the service runs.
        Intent macro = shadowOf(main).getNextStartedService();
        assertEquals(main.getString(R.string.identify_image), macro.getStringExtra("type"));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared picture has one row while the app works on it. A count of 0 after the answer
        // shows the activity removes that copy once the text arrives.
        assertEquals(1, main.getContentResolver().query(picture, null, null, null, null).getCount());
        lensAnswers(main, share, "A red apple");
        assertTrue(Host.said(), Host.said().contains("A red apple"));
        assertEquals(0, main.getContentResolver().query(picture, null, null, null, null).getCount());
    }

    @Test
    public void identifyWithoutNetworkSaysSo() {
        CameraFragmentMainActivity main = Host.launch();
        // A name under the reserved invalid top-level domain never resolves, so the connectivity
        // check fails before anything is shared.
        System.setProperty(CameraFragmentMainActivity.PING_HOST_PROPERTY, "invalid.");
        main.findViewById(R.id.lens_button).performClick();
        assertTrue(Host.spoken().contains(main.getString(R.string.not_connected)));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lensEngineSendsTheTextToTheReader() throws IOException {
        Host.inFrontOfCamera(Host.page("Some page"));
        Host.install(CameraFragmentMainActivity.LENS_PACKAGE);
        Host.enableAccessibilityService();
        // Written before Host.launch() so the activity starts with Config.LENS_ENGINE as its
        // reading engine.
        Host.prepare().getSharedPreferences("engine.config", 0).edit().putInt("engine", Config.LENS_ENGINE).commit();
        CameraFragmentMainActivity main = Host.launch();
        main.findViewById(R.id.document).performClick();
        Intent share = sharedToLens(main);
        assertEquals(main.getString(R.string.extracting_macros), shadowOf(main).getNextStartedService().getStringExtra("type"));
        lensAnswers(main, share, "Text that Lens read");
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", read.getType());
        assertEquals(CameraFragmentMainActivity.SPEAK_PACKAGE, read.getPackage());
        // The reader gets the file's text behind a leading newline: lens.txt holding abc arrives
        // as a newline followed by abc.
        assertEquals("\nText that Lens read", read.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyLensResultSpeaksTheFailure() throws IOException {
        CameraFragmentMainActivity main = identify(0xFF000000);
        lensAnswers(main, sharedToLens(main), "");
        // An empty lens.txt counts as no answer, so identify_fail is spoken instead.
        assertTrue(Host.spoken().contains(main.getString(R.string.identify_fail)));
    }
}
