/*
 * Builds a GPUImage filter group from an exposure stage and a single bulge layer, which is kept in
 * mouthLayer so its scale can be changed later. createEffect maps the level to strength and
 * applies it through updateLayer. startAnimation runs a daemon Timer that moves strength between
 * 0.2 and 1.0 and reapplies it on each tick, and stopAnimation cancels the timer and restores full
 * strength. The timer thread changes the shared fields only while holding this object's lock.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One bulge layer at (0.5,0.4), radius 0.35, whose scale runs from 0.12 to 0.6.
 */
public class MouthFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    public float step = -0.1f;

    public GPUImageBulgeDistortionFilter mouthLayer = null;

    public MouthFilter() {
        super("mouth", R.string.filter_mouth, R.drawable.ic_filter_mouth, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {

        // Level 0 gives 0.2, level 1 gives 0.6 and any other level gives 1.0, so the scale is
        // 0.12, 0.36 or 0.6.
        if (level == 0) {
            strength = 0.2f;
        } else if (level == 1) {
            strength = 0.6f;
        } else {
            strength = 1.0f;
        }

        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            mouthLayer = new GPUImageBulgeDistortionFilter();
            mouthLayer.setCenter(new PointF(0.5f, 0.4f));
            mouthLayer.setRadius(0.35f);

            // The single layer is added straight to fc, with no FilterChainHelper.combine step.
            fc.addFilter(mouthLayer);
        }
        updateLayer();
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
                synchronized (MouthFilter.this) {
                    // Ignores ticks from a timer that was cancelled or replaced while the tick
                    // waited for the lock.
                    if (timer != t) {
                        return;
                    }
                    strength += step;
                    // From 1.0 with step -0.1, it takes about eight ticks to reach 0.2, where
                    // strength clamps and turns back.
                    if (strength >= 1.0f) {
                        step *= -1;
                        strength = 1.0f;
                    }
                    else if (strength <= 0.2f) {
                        step *= -1;
                        strength = 0.2f;
                    }
                    updateLayer();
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
        updateLayer();
    }

    // レイヤーの強度を更新する
    public final void updateLayer() {

        final float limit = 0.6f;
        final float s = limit * strength;

        GPUImageBulgeDistortionFilter lf = mouthLayer;
        // mouthLayer is null until createEffect runs, and stopAnimation can call this method
        // first.
        if (null != lf) {
            lf.setScale(s);
        }
    }
}
