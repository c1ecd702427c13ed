/*
 * Builds a filter chain with a fixed exposure pass and four BulgeFilter passes on a two-by-two
 * grid around the image centre, and can animate their strength. createEffect chooses a starting
 * strength from the level, builds the chain and keeps the four passes in fields. updateNodes gives
 * all four passes the same positive scale. A daemon timer from startAnimation moves strength
 * between 0.2 and 1.0 about fifteen times a second, and stopAnimation cancels it and restores 1.0.
 * All three methods synchronise on this object.
 */
package app.camera.filter;

import android.graphics.PointF;

import app.filter.warp.BulgeFilter;

import com.dalvirio.surya.android.strangecamera.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class UglyFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * The sign flips at each bound and is not reset on stop, so a restarted sweep keeps its last
     * direction.
     */
    public float step = -0.10f;
    public BulgeFilter topLeft = null;
    public BulgeFilter topRight = null;
    public BulgeFilter bottomLeft = null;
    public BulgeFilter bottomRight = null;

    public UglyFilter() {
        super("ugly", R.string.filter_ugly, R.drawable.ic_filter_ugly, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 0.2, level 1 gives 0.6, and anything else gives 1.0.
        if (level == 0) {
            strength = 0.2f;
        } else if (level == 1) {
            strength = 0.6f;
        } else {
            strength = 1f;
        }

        GPUImageFilterGroup root = new GPUImageFilterGroup();
        // Default filter
        root.addFilter(new GPUImageExposureFilter(1f));

        // BulgeFilter filter
        topLeft = new BulgeFilter();
        // The centres form a grid at 0.3 and 0.7 on each axis, and every pass has radius 0.2.
        topLeft.setCenter(new PointF(0.3f, 0.3f));
        topLeft.setRadius(0.2f);
        root.addFilter(topLeft);
        topRight = new BulgeFilter();
        topRight.setCenter(new PointF(0.7f, 0.3f));
        topRight.setRadius(0.2f);
        root.addFilter(topRight);
        bottomLeft = new BulgeFilter();
        bottomLeft.setCenter(new PointF(0.3f, 0.7f));
        bottomLeft.setRadius(0.2f);
        root.addFilter(bottomLeft);
        bottomRight = new BulgeFilter();
        bottomRight.setCenter(new PointF(0.7f, 0.7f));
        bottomRight.setRadius(0.2f);
        root.addFilter(bottomRight);

        updateNodes();
        return root;
    }

    @Override
    public synchronized void startAnimation() {
        // Stops any running timer so that only one sweep updates the fields.
        stopAnimation();
        final Timer current = new Timer(true);
        timer = current;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (UglyFilter.this) {
                    // Tasks left on a cancelled timer exit here instead of changing strength.
                    if (timer != current) return;
                    strength += step;
                    // From 1.0 with step -0.10, strength falls by 0.1 a tick until it is clamped
                    // at 0.2. Step then turns to +0.10 and strength climbs back until it is
                    // clamped at 1.0.
                    if (strength >= 1) {
                        step *= -1;
                        strength = 1.0f;
                    } else if (strength <= 0.2f) {
                        step *= -1;
                        strength = 0.2f;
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
        // Strength 0.2 gives 0.12 and 1.0 gives 0.6. Passes that are still null before
        // createEffect are skipped.
        float scale = 0.6f * strength;
        if (topLeft != null) topLeft.setScale(scale);
        if (topRight != null) topRight.setScale(scale);
        if (bottomLeft != null) bottomLeft.setScale(scale);
        if (bottomRight != null) bottomRight.setScale(scale);
    }
}
