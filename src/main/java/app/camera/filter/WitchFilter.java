/*
 * Builds a filter chain with a fixed exposure pass and one swirl centred slightly above the image
 * middle, and can animate the swirl radius. createEffect chooses a starting strength from the
 * level, and updateNodes scales the swirl radius by it. A daemon timer from startAnimation bounces
 * strength between 0.6 and 1.0 until stopAnimation cancels it and restores 1.0. The timer task and
 * both animation methods lock this object.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;

import java.util.Timer;
import java.util.TimerTask;

public class WitchFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    public float step = -0.10f;
    public GPUImageSwirlFilter swirl = null;

    public WitchFilter() {
        super("witch", R.string.filter_witch, R.drawable.ic_filter_witch, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 0.6, level 1 gives 0.8, and any other value gives 1.0.
        if (level == 0) {
            strength = 0.6f;
        } else if (level == 1) {
            strength = 0.8f;
        } else {
            strength = 1f;
        }

        GPUImageFilterGroup root = new GPUImageFilterGroup();
        // Default filter
        root.addFilter(new GPUImageExposureFilter(1f));

        swirl = new GPUImageSwirlFilter();
        swirl.setCenter(new PointF(0.5f, 0.4f));
        // The angle stays fixed and only the radius is animated.
        swirl.setAngle(0.2f);
        root.addFilter(swirl);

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
                synchronized (WitchFilter.this) {
                    // A task still pending on a cancelled timer returns here without changing
                    // strength.
                    if (timer != current) return;
                    strength += step;
                    // From 1.0 with step -0.10: 0.9, 0.8, 0.7, then about 0.6 clamps and step
                    // becomes +0.10, after which strength climbs back to a clamp at 1.0.
                    if (strength >= 1f) {
                        step *= -1f;
                        strength = 1f;
                    } else if (strength <= 0.6f) {
                        step *= -1f;
                        strength = 0.6f;
                    }
                    updateNodes();
                }
            }
        }, 0, 1000 / 15);
    }

    @Override
    public synchronized void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            strength = 1.0f;
        }
        timer = null;
        updateNodes();
    }

    public final void updateNodes() {
        // Strength 0.6 gives radius 0.12 and 1.0 gives 0.2. The null check lets this run before
        // createEffect.
        float radius = 0.2f * strength;
        if (swirl != null) {
            swirl.setRadius(radius);
        }
    }
}
