package app.ui.cameraroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import app.camera.filter.Filter;
import app.dialog.tutorial.TutorialDialog;
import app.settings.PreferenceStore;
import app.ui.dialog.MessageDialogFragment;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityCameraRoll;

import app.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCameraRollTest {
    private Application app;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private CameraRollFragment open() {
        ActivityCameraRoll activity = Robolectric.buildActivity(ActivityCameraRoll.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (CameraRollFragment) activity.getSupportFragmentManager().findFragmentByTag(CameraRollFragment.TAG);
    }

    /** The picture that the camera screen's "get image" stores: plain blue. */
    @Before
    public void storePickedPicture() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("image_file_"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void filterButtonsFollowPurchasesAndTutorialShowsOnlyOnTheFirstVisit() {
        Filter owned = DeviceUtils.getFilter(3);
        PreferenceStore.setSkuPurchased(app, owned.name, true);
        CameraRollFragment fragment = open();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag(TutorialDialog.TAG));
        assertEquals(25, fragment.filterButtons.length);
        int locked = 0;
        for (int i = 0; i < 25; i++) {
            if (!DeviceUtils.getFilter(i).isAvailable(app)) {
                assertFalse(fragment.filterButtons[i].isEnabled());
                locked++;
            }
        }
        assertTrue(locked > 0);
        fragment.filterButtons[3].performClick();
        assertEquals(app.getString(owned.nameRes), fragment.filterNameView.getText().toString());
        assertTrue(fragment.filterButtons[3].isSelected());

        // All filters bought: every button works; and the tutorial stays away on a second visit.
        PreferenceStore.setSkuPurchased(app, "filters", true);
        fragment = open();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag(TutorialDialog.TAG));
        for (int i = 0; i < 25; i++) {
            assertTrue(fragment.filterButtons[i].isEnabled());
        }
    }

    @Test
    public void saveWritesA480x640WatermarkedJpegAndGoesBack() throws Exception {
        CameraRollFragment fragment = open();
        fragment.getView().findViewById(R.id.button_save).performClick();
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag(MessageDialogFragment.TAG) != null);

        File[] saved = new File(Environment.getExternalStorageDirectory(), "UglyCamera")
                .listFiles((dir, name) -> name.startsWith("sc_") && name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertEquals(480, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        // The picture is blue; the orange watermark shows where "filters" is not bought.
        boolean watermark = false;
        for (int y = 0; y < 640 && !watermark; y += 4) {
            for (int x = 0; x < 480 && !watermark; x += 4) {
                int c = jpeg.getPixel(x, y);
                watermark = Color.red(c) > 180 && Color.blue(c) < 80;
            }
        }
        assertTrue(watermark);

        MessageDialogFragment done = (MessageDialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        ((AlertDialog) done.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getActivity().isFinishing());
    }
}
