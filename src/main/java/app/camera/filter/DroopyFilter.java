package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.Timer;
import java.util.TimerTask;

import f.a.a.a.a.a_2;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Three warps with one shared negative value. Strength can be animated between 0.5 and 1.
 */
public class DroopyFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.1f;

    public a_2 warpA = null;
    public a_2 warpB = null;
    public a_2 warpC = null;

    public DroopyFilter() {
        super("droopy", R.string.filter_droopy, R.drawable.ic_filter_droopy, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        if (strength == 0)
            this.strength = 0.5f;
        else if (strength == 1)
            this.strength = 0.75f;
        else
            this.strength = 1f;

        GPUImageFilterGroup pinchTriple = new GPUImageFilterGroup();
        pinchTriple.addFilter(new GPUImageExposureFilter(1f));

        warpA = new a_2();
        warpA.m = new PointF(0.5f, 0.7f);
        warpA.k(warpA.n, warpA.m);
        warpA.m(0.22f);
        pinchTriple.addFilter(warpA);
        warpB = new a_2();
        warpB.m = new PointF(0.3f, 0.75f);
        warpB.k(warpB.n, warpB.m);
        warpB.m(0.22f);
        pinchTriple.addFilter(warpB);
        warpC = new a_2();
        warpC.m = new PointF(0.7f, 0.25f);
        warpC.k(warpC.n, warpC.m);
        warpC.m(0.22f);

        pinchTriple.addFilter(warpC);

        applyStrength();
        return pinchTriple;
    }

    @Override
    public synchronized void startAnimation() {
        // Cancels any earlier timer, so two timers never change strength at once.
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (DroopyFilter.this) {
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
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // The sign is applied to strength, so all three warps get -0.24 at strength 1 and -0.12 at
        // 0.5.
        float s = 0.24f * -strength;

        if (warpA != null)
            warpA.n(s);
        if (warpB != null)
            warpB.n(s);
        if (warpC != null)
            warpC.n(s);
    }
}
