/*
 * Builds a GPUImage filter group from an exposure stage and two bulge layers side by side, both
 * given one negative scale. createEffect picks the starting strength, creates leftLayer, takes
 * rightLayer from FilterChainHelper.combine and applies the scale. startAnimation runs a daemon
 * Timer that swings strength between 0.6 and 1.0 and reapplies it, and stopAnimation cancels the
 * timer and restores full strength. The centers match LongerFilter's, with a smaller radius and
 * the opposite scale sign. Timer ticks change the shared fields only while holding this object's
 * lock.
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
 * Two bulge layers at (0.25,0.5) and (0.75,0.5), radius 0.34, sharing one negative scale.
 */
public class NoseFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * The sign flips at each bound and is not reset when the animation stops.
     */
    public float step = -0.1f;

    public GPUImageBulgeDistortionFilter leftLayer = null;
    public GPUImageBulgeDistortionFilter rightLayer = null;

    public NoseFilter() {
        super("nose", R.string.filter_nose, R.drawable.ic_filter_nose, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // The levels map to 0.6, 0.8, or 1.0 for any other level, giving scales of -0.144, -0.192
        // or -0.24.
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
            // With radius 0.34 and centers 0.5 apart, the two circles still overlap in the middle.
            leftLayer.setRadius(0.34f);

            // rightLayer is the layer FilterChainHelper.combine returns; only it is added to fc directly.
            GPUImageBulgeDistortionFilter fl = FilterChainHelper.combine(fc, leftLayer);
            {
                rightLayer = fl;
                rightLayer.setCenter(new PointF(0.75f, 0.5f));
                rightLayer.setRadius(0.34f);

                fc.addFilter(rightLayer);
            }
        }
        // Applies the level's scale before returning, so a group that is never animated is already
        // configured.
        updateLayers();
        return fc;
    }




    @Override
    public synchronized void startAnimation() {
        // Stops any previous timer first. If one was running, this also resets strength to 1.0.
        stopAnimation();
        final Timer t = new Timer(true);
        timer = t;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (NoseFilter.this) {
                    // Stale ticks from a cancelled or replaced timer exit here.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // Clamps strength to the 0.6 to 1.0 band and reverses direction at either end.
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
            strength = 1.0f;
        }
        timer = null;
        updateLayers();
    }

    // 全てのレイヤーの強度を更新する
    public final void updateLayers() {

        // The limit is negative: strength 1.0 gives -0.24 and strength 0.6 gives -0.144.
        final float limit = -0.24f;
        final float s = limit * strength;

        GPUImageBulgeDistortionFilter l1f = leftLayer;
        // The null check is needed because stopAnimation can run before createEffect has built the
        // layers.
        if (null != l1f) {
            l1f.setScale(s);
        }

        GPUImageBulgeDistortionFilter l2f = rightLayer;
        if (null != l2f) {
            l2f.setScale(s);
        }
    }
}
