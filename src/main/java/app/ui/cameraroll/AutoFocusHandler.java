/*
 * Decides what follows an autofocus attempt on the CameraFragment it was built with. A successful
 * focus captures at once. A failed one calls focusAndCapture when the camera supports auto flash,
 * and otherwise captures anyway.
 */
package app.ui.cameraroll;

import android.hardware.Camera;

public class AutoFocusHandler implements Camera.AutoFocusCallback {
  public final CameraFragment controller;

  public AutoFocusHandler(CameraFragment controller) {
    this.controller = controller;
  }

  @Override public void onAutoFocus(boolean success, Camera camera) {
    if (success) {
      controller.takePicture();
    } else {
      if (controller.cameraHolder.supportsFlashMode(Camera.Parameters.FLASH_MODE_AUTO)) {
        controller.focusAndCapture();
      } else {
        controller.takePicture();
      }
    }
  }
}
