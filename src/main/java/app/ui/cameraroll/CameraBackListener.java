/*
 * Dialog button callback for the given ActivityCamera: the positive button runs the activity's
 * back action, and the negative and neutral buttons do nothing.
 */
package app.ui.cameraroll;

import app.ui.dialog.MessageDialogFragment;

import com.dalvirio.surya.android.strangecamera.gui.ActivityCamera;

public class CameraBackListener implements MessageDialogFragment.ButtonCallback {
  public final ActivityCamera activity;

  public CameraBackListener(ActivityCamera activity) {
    this.activity = activity;
  }

  @Override public void onPositive() {
    activity.onBackPressed();
  }

  @Override public void onNegative() {

  }

  @Override public void onNeutral() {

  }
}
