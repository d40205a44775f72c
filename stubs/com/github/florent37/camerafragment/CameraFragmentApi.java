/*
 * Stand-in for the camerafragment library (not served by any registry): what the app asks of the
 * camera device. CameraFragment in this folder is the device.
 */
package com.github.florent37.camerafragment;

import com.github.florent37.camerafragment.listeners.CameraFragmentControlsAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentResultAdapter;
import com.github.florent37.camerafragment.listeners.CameraFragmentStateAdapter;

public interface CameraFragmentApi {

    void takePhotoOrCaptureVideo(CameraFragmentResultAdapter callback, String directoryPath, String fileName);

    void setFlashMode(int flashMode);

    void setTorchMode(boolean on);

    void setZoom(int zoom);

    /** The device's orientation in degrees: 0 portrait, 90 and 270 landscape, 180 upside down. */
    int getOrientation();

    void openSettingDialog();

    void setStateListener(CameraFragmentStateAdapter stateListener);

    void setControlsListener(CameraFragmentControlsAdapter controlsListener);

    void setMediaQuality(int mediaQuality);
}
