/*
 * Follows text from the camera, a shared picture, a sent string, the tutorial or a saved file into
 * OcrActivity and out through text-to-speech. The main screen starts OcrActivity with an
 * orientation, a uri or the text itself. Each test builds that activity from the captured intent
 * and waits on Host.said() for the last words. The Host.MediaImages shadow is installed for every
 * test in the class.
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.MediaImages.class)
public class ReadDocumentTest {

    /**
     * The reader may start after the click returns, so the queue is polled up to 10 before the
     * intent is taken.
     */
    private static Intent nextStarted(CameraFragmentMainActivity main) {
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void documentButtonReadsThePageAloud() {
        Host.inFrontOfCamera(Host.page("The quick brown fox", "jumps over the lazy dog"));
        CameraFragmentMainActivity main = Host.launch();
        main.findViewById(R.id.document).performClick();
        Intent ocr = nextStarted(main);
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        // With no orientation property set, the reader is told 90.
        assertEquals(90, ocr.getIntExtra("orientation", -1));
        Robolectric.buildActivity(OcrActivity.class, ocr).setup();
        // The test waits for the second line, then checks the first, to show both lines were
        // spoken and not only the last one found.
        Host.waitFor(() -> Host.said().toLowerCase().contains("lazy dog"), 60);
        assertTrue(Host.said(), Host.said().toLowerCase().contains("quick brown fox"));
    }

    @Test
    public void frenchPageIsSpokenInFrench() {
        Host.inFrontOfCamera(Host.page("Le petit chat dort sur la chaise", "rouge près de la fenêtre ouverte", "de la grande cuisine"));
        CameraFragmentMainActivity main = Host.launch();
        main.findViewById(R.id.document).performClick();
        Robolectric.buildActivity(OcrActivity.class, nextStarted(main)).setup();
        Host.waitFor(() -> Host.said().toLowerCase().contains("cuisine"), 60);
        // The test sets no language, so fr here follows from the page's words.
        assertEquals("fr", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().getLanguage());
    }

    @Test
    public void sharedImageIsRead() {
        Host.prepare();
        Uri picture = Host.shared(Host.page("Pack my box with", "five dozen liquor jugs"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        CameraFragmentMainActivity main = Robolectric.buildActivity(CameraFragmentMainActivity.class, share).setup().get();
        Intent ocr = nextStarted(main);
        // The shared Uri reaches the reader unchanged, as a string extra.
        assertEquals(picture.toString(), ocr.getStringExtra("uri"));
        Robolectric.buildActivity(OcrActivity.class, ocr).setup();
        Host.waitFor(() -> Host.said().toLowerCase().contains("liquor jugs"), 60);
    }

    @Test
    public void sentTextIsShownAndSpoken() {
        Host.prepare();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello there. See you soon");
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class, send).setup().get();
        assertEquals("Hello there. See you soon", ((TextView) ocr.findViewById(R.id.ocr_text)).getText().toString());
        // The normalising lets the spoken form differ only in case, in a final full stop and in
        // trailing space. Said as Hello there. See you soon. it becomes hello there.  see you
        // soon. The single space after the first stop is doubled, and the last stop is removed.
        assertEquals("hello there.  see you soon", Host.said().toLowerCase().replace(". ", ".  ").replaceAll("\\.\\s*$", "").trim());
    }

    @Test
    public void tutorialIsSentToTheReader() {
        CameraFragmentMainActivity main = Host.launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.select_tutorial));
        Intent tutorial = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, tutorial.getAction());
        assertEquals("text/plain", tutorial.getType());
        String text = tutorial.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(main.getString(R.string.tutorial_line0) + "\n" + main.getString(R.string.tutorial_line1) + "\n"));
        assertTrue(text.endsWith(main.getString(R.string.tutorial_line3) + "\n"));
        Robolectric.buildActivity(OcrActivity.class, tutorial).setup();
        Host.waitFor(() -> Host.said().toLowerCase().contains("welcome to speak"), 10);
    }

    @Test
    public void allTextReadsTheWholePage() {
        Host.prepare();
        // Empty lines pad the two real lines toward the middle, and a note is drawn apart from
        // them at x 100 with its baseline at y 100.
        Bitmap page = Host.page("", "", "Sphinx of black quartz", "judge my vow", "", "");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        new Canvas(page).drawText("Corner note", 100, 100, paint);
        // With extract_all, the corner note must be spoken as well as the central lines. The
        // picture is passed by file path rather than by uri.
        Intent read = new Intent().putExtra("filename", Host.save(page).getPath()).putExtra("extract_all", true);
        Robolectric.buildActivity(OcrActivity.class, read).setup();
        Host.waitFor(() -> Host.said().toLowerCase().contains("judge my vow"), 60);
        assertTrue(Host.said(), Host.said().toLowerCase().contains("corner note"));
    }
}
