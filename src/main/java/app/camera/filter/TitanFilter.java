/*
 * Builds a filter chain with a fixed exposure pass and one PinchWarp, and animates the warp's
 * centre along the image diagonal. createEffect turns the level into a scale. updateNodes converts
 * that scale into a centre point and pushes it to the warp. A daemon timer started by
 * startAnimation bounces scale between 1.0 and 1.2, and stopAnimation cancels it and resets scale
 * to 1.0. All of these run under this object's lock.
 */
package app.camera.filter;

import android.graphics.PointF;

import app.filter.warp.PinchWarp;

import com.dalvirio.surya.android.strangecamera.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class TitanFilter extends Filter {

    public Timer timer = null;
    public float scale = 1.0f;
    public float step = 0.05f;
    /**
     * One PointF is reused on every update, and updateNodes also stores this same object in
     * warp.center.
     */
    public PointF center = new PointF();
    public PinchWarp warp = null;

    public TitanFilter() {
        super("titan", R.string.filter_titan, R.drawable.ic_filter_titan, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 1.2, level 1 gives 1.1, and any other value gives 1.0.
        if (level == 0) {
            scale = 1.2f;
        } else if (level == 1) {
            scale = 1.1f;
        } else {
            scale = 1f;
        }

        GPUImageFilterGroup root = new GPUImageFilterGroup();
        // Default filter
        root.addFilter(new GPUImageExposureFilter(1f));

        warp = new PinchWarp();
        root.addFilter(warp);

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
                synchronized (TitanFilter.this) {
                    if (timer != current) return;
                    // Example from 1.0 with step 0.05: 1.05, 1.10, 1.15, then 1.20 clamps and step
                    // becomes -0.05. The lower bound is checked first.
                    scale += step;
                    if (scale <= 1) {
                        step *= -1;
                        scale = 1;
                    } else if (scale >= 1.2f) {
                        step *= -1;
                        scale = 1.2f;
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
            scale = 1.0f;
        }
        timer = null;
        updateNodes();
    }

    public final void updateNodes() {
        // Scale 1.0 gives a centre of (0.5, 0.5) and scale 1.2 gives (0.52, 0.52).
        float s = scale * 0.1f + 0.4f;
        center.set(s, s);
        if (warp != null) {
            warp.center = center;
            // Sets both the Java field and the shader uniform at centerLocation, so the two hold
            // the same point.
            warp.setPoint(warp.centerLocation, center);
        }
    }
}
