package com.dalvirio.surya.android.strangecamera.gui;

import app.ui.cameraroll.CameraFragment;

/**
 * The camera fragment's host: gives it the activity it runs in.
 */
public class CameraActivityListener implements CameraFragment.CameraScreenListener {
    public final ActivityCamera activity;

    public CameraActivityListener(ActivityCamera activity) {
        this.activity = activity;
    }
}
