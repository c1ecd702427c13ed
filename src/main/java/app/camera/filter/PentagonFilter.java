/*
 * Builds a GPUImage filter group from an exposure stage and two MultiBulgeFilter layers, each
 * given several centers with per-slot radii, and animates their shared negative scale.
 * createEffect sets strength from the level, fills both layers' slots, adds both layers directly
 * to the group and applies the scale. A daemon Timer then moves strength between 0.2 and 1.0 and
 * reapplies it until stopAnimation cancels the timer. The timer thread touches the shared fields
 * only while holding this object's lock.
 */
package app.camera.filter;

import android.graphics.PointF;

import app.filter.warp.MultiBulgeFilter;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.util.Timer;
import java.util.TimerTask;

public class PentagonFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * With a step of 0.15 over the 0.2 to 1.0 band, one sweep takes about six ticks.
     */
    public float step = -0.15f;

    public MultiBulgeFilter innerPentagon = null;
    public MultiBulgeFilter outerPentagon = null;

    public PentagonFilter() {
        super("pentagon", R.string.filter_pentagon, R.drawable.ic_filter_pentagon, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 1 is tested first, but the mapping is still level 0 to 0.2, level 1 to 0.6 and any
        // other level to 1.0.
        if (level == 1) {
            strength = 0.6f;
        } else if (level == 0) {
            strength = 0.2f;
        } else {
            strength = 1.0f;
        }

        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            innerPentagon = new MultiBulgeFilter();
            // Five slots get radius 0.25: the four corner points at 0.15 and 0.85, plus the
            // middle. The sixth slot gets -1.0 at the origin.
            innerPentagon.setRadii(0.25f, 0.25f, 0.25f, 0.25f, 0.25f, -1.0f);
            innerPentagon.setCenters(new PointF(0.15f, 0.15f),
                    new PointF(0.15f, 0.85f),
                    new PointF(0.85f, 0.15f),
                    new PointF(0.85f, 0.85f),
                    new PointF(0.5f, 0.5f),
                    new PointF(0.0f, 0.0f));
            fc.addFilter(innerPentagon);

            outerPentagon = new MultiBulgeFilter();
            // This layer uses four slots at the edge midpoints at 0.15 and 0.85, and leaves the
            // last two at radius -1.0.
            outerPentagon.setRadii(0.25f, 0.25f, 0.25f, 0.25f, -1.0f, -1.0f);
            outerPentagon.setCenters(new PointF(0.15f, 0.5f),
                    new PointF(0.5f, 0.15f),
                    new PointF(0.5f, 0.85f),
                    new PointF(0.85f, 0.5f),
                    new PointF(0.0f, 0.0f),
                    new PointF(0.0f, 0.0f));
            // Both layers are added to fc directly, one after the other, without
            // FilterChainHelper.combine.
            fc.addFilter(outerPentagon);
        }
        updateLayers();
        return fc;
    }




    @Override
    public synchronized void startAnimation() {
        stopAnimation();
        final Timer t = new Timer(true);
        timer = t;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (PentagonFilter.this) {
                    // A tick from a cancelled or replaced timer returns here without changing
                    // anything.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // Clamps strength to the 0.2 to 1.0 band and flips step at either end.
                    if (strength >= 1.0f) {
                        step *= -1;
                        strength = 1.0f;
                    }
                    else if (strength <= 0.2f) {
                        step *= -1;
                        strength = 0.2f;
                    }
                    updateLayers();
                }
            }
        }, 0, 66); // 秒間 15フレーム
    }
    @Override
    public synchronized void stopAnimation() {
        if (timer != null) {
            timer.cancel();
            // Only a running timer causes the reset to 1.0.
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {

        // The limit is negative: strength 0.2 gives -0.04, 0.6 gives -0.12 and 1.0 gives -0.2, the
        // same for both layers.
        final float limit = -0.2f;
        float s = limit * strength;

        MultiBulgeFilter l1f = innerPentagon;
        // Both layers are null until createEffect has run, and stopAnimation can call this method
        // first.
        if (null != l1f) {
            l1f.setScale(s);
        }

        MultiBulgeFilter l2f = outerPentagon;
        if (null != l2f) {
            l2f.setScale(s);
        }
    }
}
