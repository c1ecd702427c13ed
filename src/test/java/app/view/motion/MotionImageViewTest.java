package app.view.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A widget of the photo editor; it needs nothing of the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionImageViewTest {

    private static float translateX(MotionImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    private static void touch(MotionImageView view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void dragMovesThePictureWhichGlidesOnAndComesToRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MotionImageView view = new MotionImageView(activity);
        view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        int[] reported = {0};
        view.setCallback(v -> reported[0]++);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        float start = translateX(view);
        touch(view, MotionEvent.ACTION_DOWN, 10);
        touch(view, MotionEvent.ACTION_MOVE, 30);
        assertEquals(start + 20, translateX(view), 0.01f);
        assertTrue(reported[0] > 0);
        touch(view, MotionEvent.ACTION_UP, 30);

        // Let go at 20 px a frame, it slows by a tenth each frame and stops below 1 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float rest = translateX(view);
        assertTrue(rest > start + 20 + 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rest, translateX(view), 0.01f);
    }
}
