/*
 * Builds an animated GPUImage filter group from an exposure stage and two bulge layers, and keeps
 * the layers in fields so later calls can retune them. createEffect picks a starting strength from
 * the level, wires up the layers and pushes the first scale. A background Timer then changes
 * strength on each tick and calls updateLayers, which turns strength into the scale of both
 * layers. The caller's thread and the timer thread share strength, step, timer and the layer
 * fields, and the timer changes them only while holding this object's lock.
 */
package app.camera.filter;

import android.graphics.PointF;

import app.util.FilterChainHelper;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Two bulge layers stacked on one spot; while animated their shared scale swings between 0.24 and
 * 0.4.
 */
public class ForTwoFilter extends Filter {

    /**
     * The Timer currently driving the animation, or null when stopped. Each scheduled task
     * compares itself against this field to find out whether it has been replaced.
     */
    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * The per-tick change to strength. Its sign flips at each bound and stopAnimation does not
     * reset it, so the direction carries over into the next run.
     */
    public float step = -0.1f;

    public GPUImageBulgeDistortionFilter leftLayer = null;
    public GPUImageBulgeDistortionFilter rightLayer = null;

    public ForTwoFilter() {
        super("fortwo", R.string.filter_for_two, R.drawable.ic_filter_fortwo, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 0.6, level 1 gives 0.8 and any other level gives 1.0, so the scale set
        // below is 0.24, 0.32 or 0.4.
        if (level == 0) {
            strength = 0.6f;
        } else if (level == 1) {
            strength = 0.8f;
        } else {
            strength = 1.0f;
        }


        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            leftLayer = new GPUImageBulgeDistortionFilter();
            leftLayer.setCenter(new PointF(0.5f, 0.25f));
            leftLayer.setRadius(0.2f);

            // rightLayer is whatever FilterChainHelper.combine returns for fc and leftLayer, and
            // only that returned layer is added to fc in this block.
            GPUImageBulgeDistortionFilter fl = FilterChainHelper.combine(fc, leftLayer);
            {
                rightLayer = fl;
                rightLayer.setCenter(new PointF(0.5f, 0.25f));
                rightLayer.setRadius(0.2f);

                fc.addFilter(rightLayer);
            }
        }
        // Applies the level's strength to both layers now, so the group is already configured
        // without starting the animation.
        updateLayers();
        return fc;
    }




    @Override
    public synchronized void startAnimation() {
        // Cancels any earlier timer first so only the new one keeps ticking. When a timer was
        // running, this also resets strength to 1.0.
        stopAnimation();
        final Timer t = new Timer(true);
        timer = t;
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (ForTwoFilter.this) {
                    // Timer.cancel does not stop a task already waiting for this lock, so a tick
                    // from a replaced or stopped timer returns here without touching strength.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // Bounces between 1.0 and 0.6. For example, with step +0.1 and strength 1.0,
                    // the sum 1.1 is clamped back to 1.0 and step becomes -0.1.
                    if (strength >= 1.0f) {
                        step *= -1;
                        strength = 1.0f;
                    }
                    else if (strength <= 0.6f) {
                        step *= -1;
                        strength = 0.6f;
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
            // strength returns to 1.0 only when a timer was actually running; otherwise the
            // level's strength is kept.
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {

        // Example: strength 0.8 gives s = 0.4 * 0.8 = 0.32 for both layers.
        final float limit = 0.4f;
        float s = limit * strength;

        GPUImageBulgeDistortionFilter l1f = leftLayer;
        // The layers are null until createEffect has run, so stopAnimation can call this earlier
        // without failing.
        if (null != l1f) {
            l1f.setScale(s);
        }

        GPUImageBulgeDistortionFilter l2f = rightLayer;
        if (null != l2f) {
            l2f.setScale(s);
        }
    }
}
