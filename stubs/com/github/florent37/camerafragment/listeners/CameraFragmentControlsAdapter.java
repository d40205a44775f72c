/*
 * Stand-in for the camerafragment library's controls listener (not served by any registry).
 */
package com.github.florent37.camerafragment.listeners;

public class CameraFragmentControlsAdapter {

    public void lockControls() {
    }

    public void unLockControls() {
    }

    public void allowCameraSwitching(boolean allow) {
    }

    public void allowRecord(boolean allow) {
    }

    public void setMediaActionSwitchVisible(boolean visible) {
    }
}
