/*
 * Wraps a single BulgeFilter at the image center in a GPUImage filter group and can animate its
 * scale. createEffect sets the starting strength and builds the group; a daemon Timer, started by
 * startAnimation and cancelled by stopAnimation, swings strength between 0 and 1 and pushes each
 * value through applyStrength.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.Timer;
import java.util.TimerTask;

import app.filter.warp.BulgeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class CenterFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public BulgeFilter warpA = null;

    public CenterFilter() {
        super("center", R.string.filter_center, R.drawable.ic_filter_center, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Level 0 starts at strength 0, which makes the scale 0; level 1 gives 0.5 and anything
        // else 1.
        if (strength == 0)
            this.strength = 0.0f;
        else if (strength == 1)
            this.strength = 0.5f;
        else
            this.strength = 1f;

        GPUImageFilterGroup bulgeSimple = new GPUImageFilterGroup();
        bulgeSimple.addFilter(new GPUImageExposureFilter(1f));

        warpA = new BulgeFilter();
        warpA.setCenter(new PointF(0.5f, 0.5f));
        warpA.setRadius(0.2f);

        bulgeSimple.addFilter(warpA);

        applyStrength();
        return bulgeSimple;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (CenterFilter.this) {
                    // A tick already running when stopAnimation or a new startAnimation replaced
                    // this timer finds a different animTimer and returns without touching
                    // strength.
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    if (strength >= 1f) {
                        strengthStep *= -1f;
                        strength = 1f;
                    } else if (strength <= 0.0f) {
                        strengthStep *= -1f;
                        strength = 0.0f;
                    }

                    applyStrength();
                }
            }
        }, 0, 1000/15);
    }

    @Override
    public synchronized void stopAnimation() {
        // strength returns to 1 only when a timer was actually running; otherwise the value chosen
        // in createEffect is kept.
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // Scale is 0.75 times strength: 0.375 at strength 0.5 and 0.75 at 1.
        float s = strength * 0.75f;

        if (warpA != null)
            warpA.setScale(s);
    }
}
