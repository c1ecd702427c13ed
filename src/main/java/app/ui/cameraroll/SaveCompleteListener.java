/*
 * Button callback for the save-complete dialog. Its positive button runs back navigation on the
 * activity of the fragment that owns the finished SaveImageTask, while the other two buttons do
 * nothing.
 */
package app.ui.cameraroll;

import app.ui.dialog.MessageDialogFragment;

public class SaveCompleteListener implements MessageDialogFragment.ButtonCallback {
  public final CameraRollFragment.SaveImageTask saveTask;

  public SaveCompleteListener(CameraRollFragment.SaveImageTask saveTask) {
    this.saveTask = saveTask;
  }

  @Override public void onPositive() {
    saveTask.fragment.getLifecycleActivity().onBackPressed();
  }

  @Override public void onNegative() {

  }

  @Override public void onNeutral() {

  }
}
