/*
 * Builds a GPUImage filter group from an exposure stage and four bulge layers on a two-by-two
 * grid, all driven by one negative scale. createEffect maps the level to strength, creates the
 * first layer, takes the other three from successive FilterChainHelper.combine calls and pushes
 * the initial scale through updateLayers. startAnimation runs a daemon Timer that moves strength
 * between 0.0 and 1.0 on every tick and reapplies it; stopAnimation cancels the timer and restores
 * full strength. The timer changes the shared fields only while holding this object's lock.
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
 * Four bulge layers, one per quadrant at 0.25/0.75, sharing radius 0.36 and a single scale.
 */
public class ForeheadFilter  extends Filter {

    /**
     * The active animation timer, or null. Ticks from any other timer compare against this field
     * and quit.
     */
    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * A larger step than most filters here. From 1.0 the ticks give 0.85, 0.7 and so on, until a
     * value at or below 0.0 is clamped to 0.0 and the direction flips.
     */
    public float step = -0.15f;

    public GPUImageBulgeDistortionFilter topLeftLayer = null;
    public GPUImageBulgeDistortionFilter topRightLayer = null;
    public GPUImageBulgeDistortionFilter bottomLeftLayer = null;
    public GPUImageBulgeDistortionFilter bottomRightLayer = null;

    public ForeheadFilter() {
        super("forehead", R.string.filter_forehead, R.drawable.ic_filter_forehead, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 sets strength 0.0, which makes updateLayers set scale 0. Level 1 gives scale
        // -0.09 and any other level gives -0.18.
        if (level == 0) {
            strength = 0.0f;
        } else if (level == 1) {
            strength = 0.5f;
        } else {
            strength = 1.0f;
        }

        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            topLeftLayer = new GPUImageBulgeDistortionFilter();
            topLeftLayer.setCenter(new PointF(0.25f, 0.25f));
            // All four layers share radius 0.36, and with neighbouring centers 0.5 apart the
            // circles overlap.
            topLeftLayer.setRadius(0.36f);

            // Each later layer is the one FilterChainHelper.combine returns. Only the last,
            // bottomRightLayer, is added to fc directly.
            GPUImageBulgeDistortionFilter fl = FilterChainHelper.combine(fc, topLeftLayer);
            {
                topRightLayer = fl;
                topRightLayer.setCenter(new PointF(0.75f, 0.25f));
                topRightLayer.setRadius(0.36f);

                fl = FilterChainHelper.combine(fc, topRightLayer);
                {
                    bottomLeftLayer = fl;
                    bottomLeftLayer.setCenter(new PointF(0.25f, 0.75f));
                    bottomLeftLayer.setRadius(0.36f);

                    fl = FilterChainHelper.combine(fc, bottomLeftLayer);
                    {
                        bottomRightLayer = fl;
                        bottomRightLayer.setCenter(new PointF(0.75f, 0.75f));
                        bottomRightLayer.setRadius(0.36f);

                        fc.addFilter(bottomRightLayer);
                    }
                }
            }
        }
        // Sets the scale for the chosen level on all four layers before the group is handed back.
        updateLayers();
        return fc;
    }

    @Override
    public synchronized void startAnimation() {
        // Cancels a previous timer so only the new timer keeps changing strength. If a timer
        // existed, this also resets strength to 1.0.
        stopAnimation();
        // Passing true makes the timer's thread a daemon, so it does not keep the process alive.
        final Timer t = new Timer(true);
        timer = t;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (ForeheadFilter.this) {
                    // A stale tick from a cancelled timer can still reach this point after it gets
                    // the lock, and this identity check drops it.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // Clamps and reverses at either bound. The lower bound here is 0.0, unlike
                    // ForTwoFilter's 0.6.
                    if (strength >= 1.0f) {
                        step *= -1;
                        strength = 1.0f;
                    }
                    else if (strength <= 0.0f) {
                        step *= -1;
                        strength = 0.0f;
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
            // Only a running timer triggers the reset to 1.0, and step keeps its last sign.
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {
        // The limit is negative, so s ranges from 0 down to -0.18; for example, strength 0.5 gives
        // -0.09.
        final float limit = -0.18f;
        float s = limit * strength;

        GPUImageBulgeDistortionFilter l1f = topLeftLayer;
        // The layers stay null until createEffect runs, and stopAnimation calls this method
        // regardless.
        if (null != l1f) {
            l1f.setScale(s);
        }
        GPUImageBulgeDistortionFilter l2f = topRightLayer;
        if (null != l2f) {
            l2f.setScale(s);
        }
        GPUImageBulgeDistortionFilter l3f = bottomLeftLayer;
        if (null != l3f) {
            l3f.setScale(s);
        }
        GPUImageBulgeDistortionFilter l4f = bottomRightLayer;
        if (null != l4f) {
            l4f.setScale(s);
        }
    }
}
