package com.drarelor.speak;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The reading screen. Text sent to the app (ACTION_SEND text/plain) is shown and spoken at once. A
 * picture, from the camera ("filename") or shared ("uri"), is turned by "orientation" and read off
 * the main thread: all of the page, or only the central, relevant text, as "Text selection" says.
 */
public class OcrActivity extends AppCompatActivity {
    private static final String TAG = "OcrActivity";

    private Speaker mSpeaker;
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.adjustFontScale(this, getResources().getConfiguration());
        setContentView(R.layout.activity_ocr);
        mText = (TextView) findViewById(R.id.ocr_text);
        mSpeaker = new Speaker(getApplicationContext());

        Intent intent = getIntent();
        if ("text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            mText.setText(text);
            mSpeaker.setLangAndSpeak(this, text, true);
            return;
        }
        final Bitmap picture = getPicture(intent);
        if (picture != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(picture);
                }
            }).start();
        }
    }

    private Bitmap getPicture(Intent intent) {
        String filename = intent.getStringExtra("filename");
        String uri = intent.getStringExtra("uri");
        Bitmap picture = filename == null ? null : BitmapFactory.decodeFile(filename);
        if (picture == null) {
            picture = CameraFragmentMainActivity.getBitmapFromShare(this, uri == null ? null : Uri.parse(uri));
        }
        return picture == null ? null : TextScanner.RotateBitmap(picture, intent.getIntExtra("orientation", 0));
    }

    /**
     * Runs off the main thread; the text found is shown and spoken on it.
     */
    private void read(Bitmap picture) {
        String text = Config.extractAllText(this, getIntent()) ? readAll(picture) : new TextScanner(this).getAutoText(picture);
        final String found = text.trim();
        if (!found.isEmpty()) {
            mSpeaker.setLang(this, picture, found);
            mSpeaker.setLanguage(mSpeaker.mOcrLang.currentLocale);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String speak = found.isEmpty() ? getString(R.string.no_text_found) : found;
                mText.setText(speak);
                mSpeaker.speak(OcrActivity.this, speak);
            }
        });
    }

    /**
     * Reads the whole page. When the picture as it is does not give only valid words, the copy
     * turned by OcrSkew's rotation (upside down) is tried too, and the try with more valid words
     * is read.
     */
    private String readAll(Bitmap picture) {
        OcrSkew skew = new OcrSkew();
        recognize(skew, picture, 0);
        if (!skew.images.get(0).isGoodDetect()) {
            recognize(skew, TextScanner.RotateBitmap(picture, skew.rotate), skew.rotate);
        }
        int best = 0;
        for (int i = 1; i < skew.images.size(); i++) {
            if (skew.images.get(i).valid_words > skew.images.get(best).valid_words) best = i;
        }
        skew.setFoundImage(best);
        return skew.found_image.text;
    }

    private void recognize(OcrSkew skew, Bitmap image, float angle) {
        skew.addImage(image, angle);
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<FirebaseVisionText.TextBlock>();
        String text = "";
        try {
            FirebaseVisionText found = Tasks.await(FirebaseVision.getInstance().getOnDeviceTextRecognizer()
                    .processImage(FirebaseVisionImage.fromBitmap(image)));
            blocks = found.getTextBlocks();
            text = found.getText();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "text recognition failed: " + e);
        }
        int lines = 0;
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) lines++;
        }
        List<String> words = Speaker.getWords(text, -1);
        int valid = 0;
        for (String word : words) {
            // A valid word is made of letters only or of digits only, once punctuation is dropped.
            if (word.replaceAll("\\p{Punct}", "").matches("\\p{L}+|\\p{N}+")) valid++;
        }
        skew.updateResults(blocks, text, 0f, true, text.length(), words.size(), valid, lines == 0 ? 0 : words.size() / lines);
    }

    /**
     * The rotation in degrees of a shared picture, from its EXIF data or else the media store's
     * orientation column; 0 when there is none.
     */
    public static int getIntentOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getInt(0);
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSpeaker.stop();
    }
}
