/*
 * Builds a GPUImage filter group that warps four spots near the left and right edges with bulge
 * distortions and can animate them. createEffect maps the slider level to a starting strength,
 * keeps the warps in fields and calls applyStrength, which turns strength into their scales. A
 * daemon Timer from startAnimation swings strength between 0.6 and 1 until stopAnimation cancels
 * it.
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

public class AlienFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;
    public GPUImageBulgeDistortionFilter warpC = null;
    public GPUImageBulgeDistortionFilter warpD = null;

    public AlienFilter() {
        super("alien", R.string.filter_alien, R.drawable.ic_filter_alien, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Slider level 0 gives 0.6 and 1 gives 0.8; any other value, negatives included, gives
        // full strength 1.
        if (strength == 0)
            this.strength = 0.6f;
        else if (strength == 1)
            this.strength = 0.8f;
        else
            this.strength = 1f;

        GPUImageFilterGroup alienInvert = new GPUImageFilterGroup();
        alienInvert.addFilter(new GPUImageExposureFilter(1f));

        warpA = new GPUImageBulgeDistortionFilter();
        // Centers are normalized image coordinates from 0 to 1, so A and B sit on the left edge
        // and C and D mirror them on the right, all with radius 0.39.
        warpA.setCenter(new PointF(0.125f, 0.125f));
        warpA.setRadius(0.39f);
        alienInvert.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        warpB.setCenter(new PointF(0.125f, 0.375f));
        warpB.setRadius(0.39f);
        alienInvert.addFilter(warpB);
        warpC = new GPUImageBulgeDistortionFilter();
        warpC.setCenter(new PointF(0.875f, 0.125f));
        warpC.setRadius(0.39f);
        alienInvert.addFilter(warpC);
        warpD = new GPUImageBulgeDistortionFilter();
        warpD.setCenter(new PointF(0.875f, 0.375f));
        warpD.setRadius(0.39f);

        alienInvert.addFilter(warpD);

        applyStrength();
        return alienInvert;
    }

    @Override
    public synchronized void startAnimation() {
        // Cancelling any earlier timer first keeps a single timer driving this filter; if one was
        // running, strength restarts from 1.
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        // The first tick runs at once, then every 1000/15 = 66 ms by integer division, about 15
        // times a second.
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (AlienFilter.this) {
                    // A tick of a timer that was already stopped changes nothing
                    if (animTimer != timer)
                        return;

                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    // With step -0.1 from 1 the strength goes 0.9, 0.8, 0.7, then reaches 0.6 or
                    // just below it, is clamped to 0.6 and the step becomes +0.1.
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
        // At strength 1 the scale is 0.24 and at 0.6 it is 0.144; B and D get the negated value,
        // so each side pairs a positive and a negative distortion. The null checks let this run
        // before createEffect has built the warps.
        float s = strength * 0.24f;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(-s);
        if (warpC != null)
            warpC.setScale(s);
        if (warpD != null)
            warpD.setScale(-s);
    }
}
