/*
 * Stacks two identical bulge distortions centred at (0.5, 0.3) with radius 0.31 in a GPUImage
 * group after an exposure filter, so the warp is applied twice at one spot. createEffect sets
 * strength from the slider level, applyStrength gives both warps the same scale, and the timer
 * from startAnimation moves strength between 0.6 and 1 every 66 ms.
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

public class FishFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;

    public FishFilter() {
        super("fish", R.string.filter_fish, R.drawable.ic_filter_fish, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Levels 0 and 1 give 0.6 and 0.8; any other level gives 1.
        if (strength == 0)
            this.strength = 0.6f;
        else if (strength == 1)
            this.strength = 0.8f;
        else
            this.strength = 1f;

        GPUImageFilterGroup pinchSimple = new GPUImageFilterGroup();
        pinchSimple.addFilter(new GPUImageExposureFilter(1f));

        warpA = new GPUImageBulgeDistortionFilter();
        warpA.setCenter(new PointF(0.5f, 0.3f));
        warpA.setRadius(0.31f);
        pinchSimple.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        warpB.setCenter(new PointF(0.5f, 0.3f));
        warpB.setRadius(0.31f);

        pinchSimple.addFilter(warpB);

        applyStrength();
        return pinchSimple;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (FishFilter.this) {
                    // Ignores ticks of a timer that is no longer the current one.
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    // From 1 with step -0.1: 0.9, 0.8, 0.7, then 0.6 or slightly less, clamped to
                    // 0.6 before the direction reverses.
                    if (strength >= 1f) {
                        strengthStep *= -1f;
                        strength = 1f;
                    } else if (strength <= 0.6f) {
                        strengthStep *= -1f;
                        strength = 0.6f;
                    }

                    applyStrength();
                }
            }
        }, 0, 1000/15);
    }

    @Override
    public synchronized void stopAnimation() {
        // strength goes back to 1 only if a timer existed; applyStrength runs in both cases.
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // Scale is 0.3 times strength: 0.3 at 1 and 0.18 at 0.6.
        float s = strength * 0.30f;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(s);
    }
}
