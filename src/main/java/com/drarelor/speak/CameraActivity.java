/*
 * Runs a capture loop for one scan mode. The camera fragment's setup event calls takePicture,
 * which captures only while scanning is set. Each picture is decoded, rotated and handled on a new
 * thread; speakAndGoOn then speaks the result and posts takePicture back to the main thread for
 * the next capture. FACES leaves the loop instead: shareFaces puts the picture in the media store
 * and sends it to the app that FACEBOOK_PACKAGE names. onActivityResult deletes those entries,
 * reads the clipboard and re-enters the loop through speakAndGoOn. onResume and onPause flip
 * scanning, and the change is seen at the next takePicture.
 */
package com.drarelor.speak;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.github.florent37.camerafragment.CameraFragment;
import com.github.florent37.camerafragment.CameraFragmentApi;
import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.text.TextBlock;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Scans in the mode that the "type" extra names: TEXT, BARCODE, OBJECT, COLOR or FACES. While the
 * screen is in front, the camera takes one picture after another; each is handled off the main
 * thread, and what it gives is spoken before the next is taken. A picture that gives nothing is
 * passed over in silence. FACES hands each picture to the Facebook app and waits for its result.
 */
public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";

    private String type;
    private Speaker mSpeaker;
    private GraphicOverlay overlay;
    private TextScanner textScanner;
    /**
     * scanning is set while the screen is in front; busy from a picture's capture until the next
     * one may be taken.
     */
    private boolean scanning;
    /**
     * takePicture sets busy to whether it started a capture. The setup listener starts one only
     * while busy is false, so a setup event during a scan does not start a second capture
     * alongside it.
     */
    private boolean busy;
    /**
     * Media store URIs created for FACES pictures, handed to deleteMedia when the other app
     * returns.
     */
    private final List<Uri> sharedUris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        overlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
        type = getIntent().getStringExtra("type");
        mSpeaker = new Speaker(getApplicationContext());
        textScanner = new TextScanner(this);

        CameraFragment cameraFragment = CameraFragment.newInstance(new Configuration.Builder().setCamera(7).build());
        // The fragment is added under FRAGMENT_TAG, the tag takePicture looks it up by;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, cameraFragment, CameraFragmentMainActivity.FRAGMENT_TAG)
                .commitAllowingStateLoss();
        cameraFragment.setStateListener(new CameraFragmentStateAdapter() {
            @Override
            public void onCameraSetupForPhoto() {
                // This listener is what starts the loop; later pictures are requested from
                // speakAndGoOn.
                if (!busy) takePicture();
            }
        });
    }

    private void takePicture() {
        CameraFragmentApi camera = (CameraFragmentApi) getSupportFragmentManager().findFragmentByTag(CameraFragmentMainActivity.FRAGMENT_TAG);
        // busy becomes true only when the screen is in front and the fragment exists. Otherwise no
        // capture starts and nothing posts another takePicture, so the loop ends until a setup
        // event arrives while busy is false.
        busy = scanning && camera != null;
        if (!busy) return;
        // The orientation is read now, on the main thread, and captured as a final for the worker
        // thread that rotates the picture.
        final int orientation = CameraFragmentMainActivity.fixOrientation(camera.getOrientation());
        // The same cache directory and name are passed for every picture.
        camera.takePhotoOrCaptureVideo(new CameraFragmentResultAdapter() {
            @Override
            public void onPhotoTaken(final byte[] bytes, String filePath) {
                // Decoding, recognition and speech run on a new thread: scanObject blocks in
                // Tasks.await, which must not be called on the main thread, and speakAndGoOn waits
                // for speech to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap picture = TextScanner.RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), orientation);
                        // FACES skips speakAndGoOn here; the loop resumes from onActivityResult
                        // once the other app returns.
                        if (type.equals("FACES")) {
                            shareFaces(picture);
                            return;
                        }
                        speakAndGoOn(scan(picture));
                    }
                }).start();
            }
        }, getCacheDir().getPath(), "scan0");
    }

    /**
     * Runs off the main thread: speaks what a picture gave, if anything, and takes the next
     * picture once the speech is over.
     */
    private void speakAndGoOn(String found) {
        // A blank or whitespace-only result skips speech but still leads to the next picture.
        if (!found.trim().isEmpty()) {
            mSpeaker.speak(this, found);
            mSpeaker.waitForSilence();
        }
        // takePicture uses the fragment manager and camera, so it is posted back to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                takePicture();
            }
        });
    }

    /**
     * An unknown mode returns an empty string, so its pictures are passed over silently; FACES
     * never reaches this method.
     */
    private String scan(Bitmap picture) {
        if (type.equals("TEXT")) {
            return scanText(picture);
        } else if (type.equals("BARCODE")) {
            return scanBarcode(picture);
        } else if (type.equals("OBJECT")) {
            return scanObject(picture);
        } else if (type.equals("COLOR")) {
            // The basic flag is true only when basic_color is stored as 1; a missing key reads as
            // 0, which gives false.
            boolean basic = getSharedPreferences("color.config", MODE_PRIVATE).getInt("basic_color", 0) == 1;
            return new ColorUtils(basic).getAverageColor(picture);
        }
        return "";
    }

    /**
     * Outlines every text block, fills the central cluster, and gives the central text.
     */
    private String scanText(Bitmap picture) {
        List<TextBlock> blocks = textScanner.extractTextBlocks(picture);
        // The picture size must be set before the boxes are drawn, because the overlay maps box
        // coordinates in picture pixels onto the view with it.
        overlay.setImageSize(picture.getWidth(), picture.getHeight());
        // Clearing first removes the previous picture's boxes, so only this picture's blocks are
        // shown.
        overlay.clear();
        for (TextBlock block : blocks) {
            overlay.add(new TextGraphic(overlay, block.getBoundingBox(), Color.BLUE, false));
        }
        TextBlock center = TextScanner.getCenterBlock(picture, blocks);
        // When getCenterBlock finds no central block, only the blue outlines are drawn.
        if (center != null) {
            overlay.add(new TextGraphic(overlay, TextScanner.mergeCenterBlock(blocks, center), Color.GREEN, true));
        }
        String text = textScanner.getAutoText(picture);
        // setLang is called on this text before setLanguage reads mOcrLang.currentLocale, so the
        // voice is chosen from the text just found.
        if (!text.trim().isEmpty()) {
            mSpeaker.setLang(this, picture, text);
            mSpeaker.setLanguage(mSpeaker.mOcrLang.currentLocale);
        }
        return text;
    }

    private String scanBarcode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, in rows of width; for example, a 1200x800 picture fills 960000
        // entries.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // MultiFormatReader tries each barcode format it knows on the binarized luminance.
            // NotFoundException, meaning no code was found, turns into an empty result.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException e) {
            return "";
        }
    }

    private String scanObject(Bitmap picture) {
        String labels = "";
        try {
            // Tasks.await blocks this worker thread until the on-device labeler finishes.
            for (FirebaseVisionImageLabel label : Tasks.await(FirebaseVision.getInstance()
                    .getOnDeviceImageLabeler().processImage(FirebaseVisionImage.fromBitmap(picture)))) {
                // Labels are joined as sentences, for example "Cup. Table. ". A failed labelling
                // leaves the string empty, so nothing is spoken.
                labels += label.getText() + ". ";
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "labelling failed: " + e);
        }
        return labels;
    }

    /**
     * Shares the picture to the Facebook app with the faces macro started, as startLens does for
     * Lens; the names come back on the clipboard.
     */
    private void shareFaces(Bitmap picture) {
        // The accessibility service is started with the faces extra before the share, so it
        // already has that extra when the other app opens.
        Intent service = new Intent(this, MyAccessibilityService.class);
        service.putExtra("type", getString(R.string.faces));
        startService(service);
        // insertImage returns the new row's URI as a string. It is recorded so that
        // onActivityResult can delete the row afterwards.
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), picture, CameraFragmentMainActivity.TEMP_FILE_TITLE, null));
        sharedUris.add(uri);
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(CameraFragmentMainActivity.FACEBOOK_PACKAGE);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // This runs on the worker thread, so the activity is started from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivityForResult(share, CameraFragmentMainActivity.REQUEST_FACE_CODE);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no app takes the picture: " + e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the faces request is handled; other results are passed over after the super call.
        if (requestCode == CameraFragmentMainActivity.REQUEST_FACE_CODE) {
            CameraFragmentMainActivity.deleteMedia(getApplicationContext(), sharedUris);
            ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            // A missing or empty clip gives an empty string, so nothing is spoken but the next
            // picture is still taken. coerceToText turns a URI or intent item into text.
            final String names = clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).coerceToText(this).toString();
            // speakAndGoOn waits for speech, so it runs on a new thread rather than on the main
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    speakAndGoOn(names);
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set here and cleared in onPause. Only takePicture reads it, so a capture already under
        // way still finishes and is spoken.
        scanning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        scanning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the speaker created in onCreate.
        mSpeaker.stop();
    }
}
