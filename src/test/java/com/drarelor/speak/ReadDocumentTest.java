package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadDocumentTest {

    @Test
    public void documentButtonReadsThePageAloud() {
        Host.inFrontOfCamera(Host.page("The quick brown fox", "jumps over the lazy dog"));
        CameraFragmentMainActivity main = Host.launch();
        main.findViewById(R.id.document).performClick();
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        Intent ocr = shadowOf(main).getNextStartedActivity();
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        assertEquals(90, ocr.getIntExtra("orientation", -1));
        Robolectric.buildActivity(OcrActivity.class, ocr).setup();
        Host.waitFor(() -> Host.said().toLowerCase().contains("lazy dog"), 60);
        assertTrue(Host.said(), Host.said().toLowerCase().contains("quick brown fox"));
    }
}
