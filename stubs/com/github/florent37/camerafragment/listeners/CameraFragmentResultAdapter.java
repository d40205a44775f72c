/*
 * Stand-in for the camerafragment library's result listener (not served by any registry).
 */
package com.github.florent37.camerafragment.listeners;

public class CameraFragmentResultAdapter {

    public void onVideoRecorded(String filePath) {
    }

    public void onPhotoTaken(byte[] bytes, String filePath) {
    }
}
