/*
 * Stand-in for the camerafragment library's camera (not served by any registry; the device itself
 * is not rebuilt). Its sensor sees the picture file named by the system property "camera.picture",
 * shown as the preview; the device is held at the orientation in "camera.orientation" (degrees,
 * default 0, portrait). As on most phones, the sensor is mounted at 90 degrees, so a photo is the
 * picture turned by (orientation - 90) degrees, and the app turns it upright again. Flash, torch,
 * zoom and quality are kept as set.
 */
package com.github.florent37.camerafragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.github.florent37.camerafragment.configuration.Configuration;
import com.github.florent37.camerafragment.listeners.CameraFragmentControlsAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CameraFragment extends Fragment implements CameraFragmentApi {
    public static final String PICTURE_PROPERTY = "camera.picture";
    public static final String ORIENTATION_PROPERTY = "camera.orientation";
    private static final int SENSOR_ORIENTATION = 90;

    public int flashMode;
    public boolean torch;
    public int zoom;
    public int mediaQuality;
    private CameraFragmentStateAdapter stateListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The configuration is ignored here, unlike the library, which applies it to the camera it
     * builds; every instance behaves as one photo camera.
     */
    public static CameraFragment newInstance(Configuration configuration) {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView preview = new ImageView(inflater.getContext());
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImageBitmap(BitmapFactory.decodeFile(System.getProperty(PICTURE_PROPERTY, "")));
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stateListener != null) {
            stateListener.onCameraSetupForPhoto();
            stateListener.shouldRotateControls(getOrientation());
        }
    }

    @Override
    public void takePhotoOrCaptureVideo(final CameraFragmentResultAdapter callback, String directoryPath, String fileName) {
        try {
            byte[] bytes = Files.readAllBytes(new File(System.getProperty(PICTURE_PROPERTY, "")).toPath());
            int turn = (getOrientation() - SENSOR_ORIENTATION + 360) % 360;
            if (turn != 0) {
                Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(turn);
                Bitmap photo = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                bytes = out.toByteArray();
            }
            final File file = new File(directoryPath, fileName);
            Files.write(file.toPath(), bytes);
            final byte[] taken = bytes;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPhotoTaken(taken, file.getPath());
                }
            });
        } catch (IOException e) {
            Log.e("CameraFragment", "no picture in front of the camera: " + e);
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    @Override
    public void setTorchMode(boolean on) {
        torch = on;
    }

    @Override
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    @Override
    public int getOrientation() {
        return Integer.getInteger(ORIENTATION_PROPERTY, 0);
    }

    /**
     * Empty here, unlike the library, which opens its settings dialog.
     */
    @Override
    public void openSettingDialog() {
    }

    @Override
    public void setStateListener(CameraFragmentStateAdapter stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setControlsListener(CameraFragmentControlsAdapter controlsListener) {
    }

    @Override
    public void setMediaQuality(int mediaQuality) {
        this.mediaQuality = mediaQuality;
    }
}
