/*
 * Builds a GPUImage filter group from an exposure stage and two bulge layers side by side, both
 * driven by one positive scale. createEffect chooses the starting strength from the level, creates
 * leftLayer, gets rightLayer from FilterChainHelper.combine and applies the scale through
 * updateLayers. startAnimation then runs a daemon Timer that swings strength between 0.6 and 1.0
 * and reapplies it, and stopAnimation cancels the timer and restores full strength. The timer
 * thread changes the shared fields only while holding this object's lock.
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
 * Two bulge layers at (0.25,0.5) and (0.75,0.5), radius 0.46, sharing one scale between 0.168 and
 * 0.28.
 */
public class LongerFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * The sign flips at each bound and survives stopAnimation. A restart can therefore begin by
     * moving up, clamping at 1.0 and turning back.
     */
    public float step = -0.1f;

    public GPUImageBulgeDistortionFilter leftLayer = null;
    public GPUImageBulgeDistortionFilter rightLayer = null;

    public LongerFilter() {
        super("longer", R.string.filter_longer, R.drawable.ic_filter_longer, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 0.6, level 1 gives 0.8 and any other level gives 1.0, so the scale is
        // 0.168, 0.224 or 0.28.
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
            leftLayer.setCenter(new PointF(0.25f, 0.5f));
            // With radius 0.46 and centers 0.5 apart, the two circles overlap across the middle.
            leftLayer.setRadius(0.46f);

            // rightLayer is the layer FilterChainHelper.combine returns; only it is added to fc directly.
            GPUImageBulgeDistortionFilter fl = FilterChainHelper.combine(fc, leftLayer);
            {
                rightLayer = fl;
                rightLayer.setCenter(new PointF(0.75f, 0.5f));
                rightLayer.setRadius(0.46f);

                fc.addFilter(rightLayer);
            }
        }
        // Pushes the level's scale into both layers before the group is returned.
        updateLayers();
        return fc;
    }




    @Override
    public synchronized void startAnimation() {
        // Cancelling first means only the newest timer keeps changing strength. Cancelling a
        // running timer also resets strength to 1.0.
        stopAnimation();
        final Timer t = new Timer(true);
        timer = t;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (LongerFilter.this) {
                    // A tick from a cancelled or replaced timer may already be waiting on the
                    // lock, and this check makes it do nothing.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // Example: from 0.6 with step -0.1, the sum 0.5 is clamped to 0.6 and step
                    // becomes +0.1.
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
            // Strength is reset only if a timer was running; otherwise the level's value stays.
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {

        // Both layers always get the same value, so they never drift apart during the animation.
        final float limit = 0.28f;
        float s = limit * strength;

        GPUImageBulgeDistortionFilter l1f = leftLayer;
        // The layer is null until createEffect has run, and stopAnimation can reach this code
        // first.
        if (null != l1f) {
            l1f.setScale(s);
        }

        GPUImageBulgeDistortionFilter l2f = rightLayer;
        if (null != l2f) {
            l2f.setScale(s);
        }
    }
}
