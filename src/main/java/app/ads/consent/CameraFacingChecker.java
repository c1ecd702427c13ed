/*
 * Tells whether any camera on the device has the given facing, checking each camera index in turn.
 */
package app.ads.consent;

import android.annotation.TargetApi;
import android.hardware.Camera;

@TargetApi(9)
public class CameraFacingChecker implements CameraProvider.CameraChecker {
    public boolean hasCameraFacing(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // One CameraInfo is refilled per index; with no cameras the loop never runs and the answer
        // is false.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) return true;
        }
        return false;
    }
}
