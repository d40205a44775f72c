/*
 * Stand-in for the camerafragment library's state listener (not served by any registry).
 */
package com.github.florent37.camerafragment.listeners;

import java.io.File;

public class CameraFragmentStateAdapter {

    public void onCameraSetupForVideo() {
    }

    public void onRecordStatePhoto() {
    }

    public void onRecordStateVideoReadyForRecord() {
    }

    public void onRecordStateVideoInProgress() {
    }

    public void onCameraSetupForPhoto() {
    }

    public void shouldRotateControls(int degrees) {
    }

    public void onStartVideoRecord(File outputFile) {
    }

    public void onStopVideoRecord() {
    }
}
