/*
 * Builds a GPUImage filter group from an exposure stage and one KigurumiWarp, whose scale is
 * animated. createEffect sets the warp's center and radius, picks a strength from the level and
 * applies it. A daemon Timer then moves strength between 0.75 and 1.0 and reapplies it on each
 * tick until stopAnimation cancels it. The timer thread shares strength, step, timer and warp, and
 * changes them only while holding this object's lock.
 */
package app.camera.filter;

import android.graphics.PointF;

import app.filter.warp.KigurumiWarp;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * きぐるみフィルター
 */
public class KigurumiFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * This is the smallest step here: the 0.75 to 1.0 band is crossed in about five ticks.
     */
    public float step = -0.05f;
    public KigurumiWarp warp = null;

    public KigurumiFilter() {
        super("kigurumi", R.string.filter_kigurumi, R.drawable.ic_filter_kigurumi, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // The levels map to strength 0.75, 0.9, or 1.0 for any other level. Because limit is 1.0,
        // strength is also the scale.
        if (level == 0) {
            strength = 0.75f;
        } else if (level == 1) {
            strength = 0.9f;
        } else {
            strength = 1.0f;
        }

        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        {
            fc.addFilter(new GPUImageExposureFilter(1.0f));
            {
                warp = new KigurumiWarp();
                warp.center = new PointF(0.5f, 0.4f);
                // Each parameter is written both to the public field and to its shader location,
                // which keeps the two equal.
                warp.setPoint(warp.centerLocation, warp.center);
                warp.radius = 0.35f;
                warp.setFloat(warp.radiusLocation, 0.35f);

                fc.addFilter(warp);
            }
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
                synchronized (KigurumiFilter.this) {
                    // Drops a tick from a timer that was cancelled or replaced while the tick
                    // waited for the lock.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    if (strength >= 1.0f) {
                        step *= -1;
                        strength = 1.0f;
                    }
                    else if (strength <= 0.75f) {
                        step *= -1;
                        strength = 0.75f;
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
            // Resets to full strength only when an animation was running.
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {
        // With limit 1.0 the scale equals strength, for example 0.9 at level 1.
        final float limit = 1.0f;
        final float s = limit * strength;

        KigurumiWarp warpf = warp;
        if (null != warpf) {
            warpf.scale = s;
            // Writes the scale to the field and to scaleLocation together, as createEffect does
            // for center and radius.
            warpf.setFloat(warpf.scaleLocation, s);
        }
    }
}
