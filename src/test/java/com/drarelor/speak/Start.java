package com.drarelor.speak;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: runs the app in Robolectric, its host, from SplashActivity as the
 * launcher starts it, with the picture in -Dcamera.picture in front of the camera stand-in. It
 * prints the screen that is up and what the app spoke and toasted, and saves a PNG of the screen
 * (-Dstart.screenshot, target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        Activity screen = Host.launch();
        Host.waitFor(() -> true, 1);
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finishing)" : ""));
        System.out.println("Spoken: " + Host.spoken());
        System.out.println("Toasts: " + ShadowToast.shownToastCount()
                + (ShadowToast.shownToastCount() > 0 ? ", the last: " + ShadowToast.getTextOfLatestToast() : ""));
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("start.screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
