/*
 * Activity that hosts a PreviewFragment and drives a PreviewController through the activity
 * lifecycle. onCreate sets up a translucent, shadowless action bar and adds the fragment only on a
 * fresh start. It then creates the controller from the preview data stored in Prefs. onResume,
 * onPause and onDestroy forward to the controller. The activity also serves the fragment a
 * listener whose callbacks do nothing.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.dalvirio.surya.android.strangecamera.Prefs;
import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.StrangeCamera;
import com.dalvirio.surya.android.strangecamera.controller.PreviewController;

public class ActivityPreview extends ActionBarActivity implements PreviewFragment.ListenerProvider {

    private static final String SCREEN_NAME = "Preview Screen";

    private PreviewController previewController = null;

    /* -- Lifecycle -- */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Google Analytics
        StrangeCamera.trackScreen(this, SCREEN_NAME);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // ActionBar title
        getSupportActionBar().setTitle(R.string.title_preview);
        // ActionBar background.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.actionbar_colorPrimary_alpha)));
        // No ActionBar shadow.
        getSupportActionBar().setElevation(0);  // shadow height

        setContentView(R.layout.activity_preview);

        // On recreation the FragmentManager restores the fragment under its tag. Adding it only
        // when there is no saved state avoids stacking a second copy.
        if (savedInstanceState == null) {
            showPreviewFragment();
        }

        // Unlike the fragment, the controller is built on every onCreate, including recreations.
        // It always reads the latest preview data from Prefs.
        this.previewController = new PreviewController(this,
                Prefs.getPreviewData(getApplicationContext()), 1);
    }

    private void showPreviewFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragmentContainer, PreviewFragment.newInstance(), PreviewFragment.TAG);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super.onResume, so the activity is fully resumed before the controller
        // resumes.
        if (previewController != null) {
            previewController.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        // The controller pauses before super.onPause, while the activity is still in its resumed
        // state.
        if (previewController != null) {
            previewController.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before the superclass destroys the activity.
        if (previewController != null) {
            previewController.onDestroy();
        }
        super.onDestroy();
    }

    /* -- Lifecycle end -- */

    @Override
    public PreviewFragment.Listener getListener() {
        // Each call returns a new listener whose callbacks are empty, so preview shown and closed
        // events have no effect here.
        return new PreviewFragment.Listener() {

            @Override
            public void onPreviewClosed() {
            }

            @Override
            public void onPreviewShown(PreviewFragment fr) {
            }
        };
    }
}
