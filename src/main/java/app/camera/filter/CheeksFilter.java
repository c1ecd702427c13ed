/*
 * Puts two bulge distortions side by side at the vertical middle of the image, the right one
 * slightly larger, after an exposure filter in one GPUImage group. applyStrength scales both by
 * the shared strength, which createEffect sets from the slider level and the animation timer
 * bounces between 0 and 1 every 66 ms.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class CheeksFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.15f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;

    public CheeksFilter() {
        super("cheeks", R.string.filter_cheeks, R.drawable.ic_filter_cheeks, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Levels map to 0, 0.5 and 1; at level 0 both scales stay 0 until animation moves
        // strength.
        if (strength == 0)
            this.strength = 0f;
        else if (strength == 1)
            this.strength = 0.5f;
        else
            this.strength = 1f;

        GPUImageFilterGroup bulgeDouble = new GPUImageFilterGroup();
        bulgeDouble.addFilter(new GPUImageExposureFilter(1f));

        // The warps are kept in fields so applyStrength can change their scale after the group has
        // been returned.
        warpA = new GPUImageBulgeDistortionFilter();
        warpA.setCenter(new PointF(0.35f, 0.5f));
        warpA.setRadius(0.2f);
        bulgeDouble.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        warpB.setCenter(new PointF(0.65f, 0.5f));
        warpB.setRadius(0.23f);

        bulgeDouble.addFilter(warpB);

        applyStrength();
        return bulgeDouble;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (CheeksFilter.this) {
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    // With step 0.15 the strength goes 1, 0.85, 0.7, 0.55, 0.4, 0.25, 0.1, then
                    // about -0.05, which is clamped to 0 before the step turns positive.
                    if (strength >= 1f) {
                        strengthStep *= -1f;
                        strength = 1f;
                    } else if (strength <= 0f) {
                        strengthStep *= -1f;
                        strength = 0f;
                    }

                    applyStrength();
                }
            }
        }, 0, 1000/15);
    }

    @Override
    public synchronized void stopAnimation() {
        // Cancels the timer and resets strength to 1; applyStrength runs even when no timer
        // existed.
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // Both warps get 0.4 times strength: 0.2 at strength 0.5 and 0.4 at 1.
        float s = strength * 0.4f;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(s);
    }
}
