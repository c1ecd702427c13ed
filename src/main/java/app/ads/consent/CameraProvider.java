/*
 * Holds a CameraFacingChecker, created with each provider, as its camera checker.
 */
package app.ads.consent;

public class CameraProvider {

    public interface CameraChecker {
    }

    public final CameraChecker cameraChecker = new CameraFacingChecker();
}
