package app.ui.cameraroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.ActivityPreviewGif;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPreviewGifTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void previewPlaysTheCaptureAndSavesAnAnimatedGif() throws Exception {
        // What the camera screen's GIF capture leaves behind: a 3:4 picture.
        File capture = RuntimeEnvironment.getApplication().getFileStreamPath("image_file__temp");
        try (FileOutputStream out = new FileOutputStream(capture)) {
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        Activity activity = Robolectric.buildActivity(ActivityPreviewGif.class).setup().get();
        PreviewGifFragment fragment = (PreviewGifFragment) ((ActivityPreviewGif) activity)
                .getSupportFragmentManager().findFragmentByTag(PreviewGifFragment.TAG);
        waitFor(() -> fragment.imageView.getDrawable() instanceof AnimationDrawable);
        AnimationDrawable animation = (AnimationDrawable) fragment.imageView.getDrawable();
        assertEquals(PreviewGifFragment.FRAME_COUNT, animation.getNumberOfFrames());
        assertEquals(320, animation.getFrame(0).getIntrinsicHeight());

        fragment.getView().findViewById(R.id.button_save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        File[] gifs = new File(Environment.getExternalStorageDirectory(), "UglyCamera")
                .listFiles((dir, name) -> name.startsWith("sc_") && name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gifs[0]));
        assertEquals(PreviewGifFragment.FRAME_COUNT, reader.getNumImages(true));
        assertEquals(240, reader.getWidth(0));
        assertEquals(320, reader.getHeight(0));
    }
}
