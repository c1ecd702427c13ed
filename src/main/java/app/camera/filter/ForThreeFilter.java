/*
 * Layers three bulge distortions in a GPUImage group after an exposure filter: two identical ones
 * at (0.5, 0.2) and one at the image centre, all with radius 0.25. createEffect chooses the
 * starting strength from the slider level and keeps the warps in fields, applyStrength gives all
 * three the same scale, and a daemon timer from startAnimation sweeps strength between 0.6 and 1
 * until stopAnimation cancels it.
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

public class ForThreeFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;
    public GPUImageBulgeDistortionFilter warpC = null;

    public ForThreeFilter() {
        super("forthree", R.string.filter_for_three, R.drawable.ic_filter_forthree, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Slider level 0 maps to 0.6, level 1 to 0.8, everything else to 1.
        if (strength == 0)
            this.strength = 0.6f;
        else if (strength == 1)
            this.strength = 0.8f;
        else
            this.strength = 1f;

        GPUImageFilterGroup threePinch = new GPUImageFilterGroup();
        threePinch.addFilter(new GPUImageExposureFilter(1f));

        warpA = new GPUImageBulgeDistortionFilter();
        warpA.setCenter(new PointF(0.5f, 0.2f));
        warpA.setRadius(0.25f);
        threePinch.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        warpB.setCenter(new PointF(0.5f, 0.2f));
        warpB.setRadius(0.25f);
        threePinch.addFilter(warpB);
        warpC = new GPUImageBulgeDistortionFilter();
        warpC.setCenter(new PointF(0.5f, 0.5f));
        warpC.setRadius(0.25f);

        threePinch.addFilter(warpC);

        applyStrength();
        return threePinch;
    }

    @Override
    public synchronized void startAnimation() {
        // Stopping first cancels any running timer, so only the newest timer changes strength.
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (ForThreeFilter.this) {
                    // A tick from a timer replaced or cancelled meanwhile sees a different
                    // animTimer and does nothing.
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    // Each tick adds the step; past 1 or 0.6 the value is clamped and the step's
                    // sign flips, e.g. 1, 0.9, 0.8, 0.7, 0.6, then back up.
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
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // Scale is 0.38 times strength: 0.38 at 1 and 0.228 at 0.6.
        float s = strength * 0.38f;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(s);
        if (warpC != null)
            warpC.setScale(s);
    }
}
