package app.ui.cameraroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCamera;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCameraRoll;
import com.dalvirio.surya.android.strangecamera.gui.ActivityPreviewGif;
import com.dalvirio.surya.android.strangecamera.gui.IABActivity;
import com.dalvirio.surya.android.strangecamera.gui.gallery.ActivityMyGallery;
import com.dalvirio.surya.android.strangecamera.gui.setting.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import jp.evvetro.android.SdkTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFragmentTest.Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFragmentTest {

    /**
     * The phone's camera (the host's part): continuous focus and a torch, focuses at once and
     * takes a blue JPEG, where Robolectric's camera has neither and hands out an empty picture.
     */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        @RealObject Camera camera;
        private boolean configured;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (!configured) {
                configured = true;
                parameters.set("focus-mode-values", "continuous-picture,auto");
                parameters.set("flash-mode-values", "off,torch");
                parameters.setFlashMode("off");
            }
            return parameters;
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(320, 240, Color.BLUE), camera);
        }
    }

    private ActivityCamera activity;
    private CameraFragment fragment;

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** A phone with a back and a front camera (the app opens the front one first) and GPS. */
    /** ActivityCamera starts the SDK: its threads must not run on into the next test. */
    @After
    public void stopSdk() throws Exception {
        SdkTestServer.forgetSdkSingletons();
    }

    @Before
    public void openCameraScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
    }

    @Test
    public void filtersPageByArrowsAndSwipesAndALockedOneOpensThePurchaseScreen() {
        assertEquals(25, fragment.viewPager.getAdapter().getCount());
        assertEquals("Titan", fragment.filterNameText.getText().toString());
        assertEquals(View.GONE, fragment.leftButton.getVisibility());
        assertEquals(View.GONE, fragment.lockImageView.getVisibility());

        fragment.rightButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mouth", fragment.filterNameText.getText().toString());
        assertEquals(View.VISIBLE, fragment.leftButton.getVisibility());

        // The first filter that is not free.
        fragment.viewPager.setCurrentItem(11);
        assertEquals("Longer", fragment.filterNameText.getText().toString());
        assertEquals(View.VISIBLE, fragment.lockImageView.getVisibility());
        fragment.captureButton.performClick();
        assertEquals(IABActivity.class.getName(), nextStarted());

        fragment.viewPager.setCurrentItem(24);
        assertEquals(View.GONE, fragment.rightButton.getVisibility());
    }

    @Test
    public void jpgCaptureSavesAWatermarkedPictureWithLocationAndShowsItsThumbnail() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "UglyCamera");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "sc_20000101000000.jpg"))) {
            out.write(jpeg(64, 48, Color.RED));
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(-139.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        fragment.captureButton.performClick();
        waitFor(() -> folder.list().length == 2 && fragment.progressContainer.getVisibility() == View.GONE);

        assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        File saved = folder.listFiles((dir, name) -> name.matches("sc_\\d{14}\\.jpg") && !name.startsWith("sc_2000"))[0];
        Bitmap picture = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertTrue(Color.blue(picture.getPixel(160, 120)) > 200);
        assertTrue(Color.red(picture.getPixel(318, 238)) > 200); // the watermark's corner
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(saved.getAbsolutePath()).getLatLong(latLong));
        assertArrayEquals(new float[]{35.5f, -139.25f}, latLong, 0.001f);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        // The thumbnail shows the newest picture, and opens the gallery.
        Bitmap thumbnail = ((BitmapDrawable) fragment.thumbnailView.getDrawable()).getBitmap();
        assertTrue(Color.blue(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)) > 200);
        assertEquals(View.VISIBLE, fragment.thumbnailContainer.getVisibility());
        activity.findViewById(R.id.button_thumbnail).performClick();
        assertEquals(ActivityMyGallery.class.getName(), nextStarted());
    }

    @Test
    public void gifCaptureAndAPickedPictureOpenTheirScreensForResult() throws Exception {
        activity.findViewById(R.id.radioButton_gif).performClick();
        fragment.captureButton.performClick();
        waitFor(() -> fragment.progressContainer.getVisibility() == View.GONE);
        assertTrue(activity.getFileStreamPath("image_file__temp").exists());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityPreviewGif.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.getImageButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker hands back a picture of the phone's media store.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(60, 80, Color.GREEN)));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityCameraRoll.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        assertEquals(80, BitmapFactory.decodeFile(activity.getFileStreamPath("image_file_").getAbsolutePath()).getHeight());
        // A saved edit closes the camera screen too.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuTogglesTheTorchSwitchesCameraAndOpensSettings() {
        assertEquals(CameraFragment.FlashMode.Off, fragment.flashMode);
        shadowOf(activity).clickMenuItem(R.id.action_flash);
        assertEquals("torch", fragment.cameraHolder.camera.getParameters().getFlashMode());
        shadowOf(activity).clickMenuItem(R.id.action_flash);
        assertEquals("off", fragment.cameraHolder.camera.getParameters().getFlashMode());

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(activity).clickMenuItem(R.id.action_switch_camera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        shadowOf(activity).clickMenuItem(R.id.action_appinfo);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }
}
