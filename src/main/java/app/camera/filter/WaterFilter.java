/*
 * Builds a filter chain with a fixed exposure pass and a Ripple pass, and can animate the ripple
 * by advancing its phase. createEffect chooses a still phase from the level. updateNodes copies
 * phase into the ripple and into its shader uniform. A daemon timer from startAnimation advances
 * and wraps the phase until stopAnimation cancels it and restores 0.40.
 */
package app.camera.filter;

import app.filter.warp.Ripple;

import com.dalvirio.surya.android.strangecamera.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class WaterFilter extends Filter {

    public Timer timer = null;
    public float phase = 0.40f;
    public Ripple ripple = null;

    public WaterFilter() {
        super("water", R.string.filter_water, R.drawable.ic_filter_water, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        if (level == 0) {
            // Level 0 gives 0.35, level 1 gives 0.375, and any other value gives 0.40.
            phase = 0.35f;
        } else if (level == 1) {
            phase = 0.375f;
        } else {
            phase = 0.40f;
        }

        GPUImageFilterGroup root = new GPUImageFilterGroup();
        root.addFilter(new GPUImageExposureFilter(1f));
        root.addFilter(ripple = new Ripple());

        updateNodes();
        return root;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();
        final Timer current = new Timer(true);
        timer = current;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (WaterFilter.this) {
                    // A task left on a cancelled timer sees a different timer field and returns
                    // without changing the phase.
                    if (timer != current) return;
                    // Phase goes back to 0 once it reaches 1, so one full cycle takes about 40
                    // ticks of 66 ms, roughly 2.6 s. It wraps rather than bouncing between bounds.
                    phase += 0.025f;
                    if (phase >= 1)
                        phase = 0f;
                    updateNodes();
                }
            }
        }, 0, 1000 / 15);
    }

    @Override
    public synchronized void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            phase = 0.40f;
        }
        timer = null;
        updateNodes();
    }

    public final void updateNodes() {

        if (ripple != null) {
            // Both the Java field and the uniform at phaseLocation are set, so they hold the same
            // value.
            ripple.phase = phase;
            ripple.setFloat(ripple.phaseLocation, phase);
        }
    }
}
