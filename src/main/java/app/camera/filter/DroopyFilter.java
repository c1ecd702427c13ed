/*
 * Applies three distortions with negative scale, two low in the image and one near the upper
 * right, inside a GPUImage group after an exposure filter. The slider level picks a starting
 * strength, applyStrength turns it into one shared scale, and the timer from startAnimation sweeps
 * strength between 0.5 and 1 until stopAnimation cancels it and restores 1.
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

public class DroopyFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;
    public GPUImageBulgeDistortionFilter warpC = null;

    public DroopyFilter() {
        super("droopy", R.string.filter_droopy, R.drawable.ic_filter_droopy, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Levels give 0.5, 0.75 and 1, so the weakest level equals the animation's lower bound.
        if (strength == 0)
            this.strength = 0.5f;
        else if (strength == 1)
            this.strength = 0.75f;
        else
            this.strength = 1f;

        GPUImageFilterGroup pinchTriple = new GPUImageFilterGroup();
        pinchTriple.addFilter(new GPUImageExposureFilter(1f));

        warpA = new GPUImageBulgeDistortionFilter();
        warpA.setCenter(new PointF(0.5f, 0.7f));
        warpA.setRadius(0.22f);
        pinchTriple.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        // B at (0.3, 0.75) lies near A at (0.5, 0.7), while C at (0.7, 0.25) sits in the opposite
        // corner; all use radius 0.22.
        warpB.setCenter(new PointF(0.3f, 0.75f));
        warpB.setRadius(0.22f);
        pinchTriple.addFilter(warpB);
        warpC = new GPUImageBulgeDistortionFilter();
        warpC.setCenter(new PointF(0.7f, 0.25f));
        warpC.setRadius(0.22f);

        pinchTriple.addFilter(warpC);

        applyStrength();
        return pinchTriple;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (DroopyFilter.this) {
                    // Returns early when this timer has been replaced or stopped, so a late tick
                    // cannot move strength.
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    if (strength >= 1f) {
                        strengthStep *= -1f;
                        strength = 1f;
                    } else if (strength <= 0.5f) {
                        strengthStep *= -1f;
                        strength = 0.5f;
                    }

                    applyStrength();
                }
            }
        }, 0, 1000/15);
    }

    @Override
    public synchronized void stopAnimation() {
        // After a running timer is cancelled, strength is 1, not the slider level chosen in
        // createEffect.
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // Strength is negated before scaling, so every warp gets the same negative value: -0.24 at
        // strength 1 and -0.12 at 0.5.
        float s = 0.24f * -strength;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(s);
        if (warpC != null)
            warpC.setScale(s);
    }
}
