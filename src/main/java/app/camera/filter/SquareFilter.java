/*
 * Builds a filter chain with a fixed exposure pass followed by four bulge distortions centred on
 * the image corners, and can animate how deep they are. createEffect turns the level into a
 * starting strength, builds the chain and keeps the four corner filters in fields. updateNodes
 * turns strength into one negative bulge scale and sets it on each corner filter. startAnimation
 * runs a daemon timer that sweeps strength between 0.2 and 1.0 and calls updateNodes on each tick,
 * and stopAnimation cancels the timer and restores full strength. The timer task and both
 * animation methods lock this object.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import java.util.Timer;
import java.util.TimerTask;

public class SquareFilter extends Filter {

    /**
     * Only the timer stored here may change strength, because tasks from replaced timers compare
     * themselves against it and exit.
     */
    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * Signed change per tick. Its sign flips at each bound and stopAnimation does not reset it, so
     * a restarted sweep keeps the direction it last moved in.
     */
    public float step = -0.15f;
    public GPUImageBulgeDistortionFilter topLeft = null;
    public GPUImageBulgeDistortionFilter topRight = null;
    public GPUImageBulgeDistortionFilter bottomLeft = null;
    public GPUImageBulgeDistortionFilter bottomRight = null;

    public SquareFilter() {
        super("square", R.string.filter_square, R.drawable.ic_filter_square, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 gives 0.2, level 1 gives 0.6, and any other value, negatives included, gives
        // 1.0.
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

        // One layer per corner
        topLeft = new GPUImageBulgeDistortionFilter();
        // Centres are in normalised texture coordinates, so (0,0) and (1,1) are opposite corners.
        topLeft.setCenter(new PointF(0f, 0f));
        topLeft.setRadius(0.5f);
        root.addFilter(topLeft);
        topRight = new GPUImageBulgeDistortionFilter();
        topRight.setCenter(new PointF(1f, 0f));
        topRight.setRadius(0.5f);
        root.addFilter(topRight);
        bottomLeft = new GPUImageBulgeDistortionFilter();
        bottomLeft.setCenter(new PointF(0f, 1f));
        bottomLeft.setRadius(0.5f);
        root.addFilter(bottomLeft);
        bottomRight = new GPUImageBulgeDistortionFilter();
        bottomRight.setCenter(new PointF(1f, 1f));
        bottomRight.setRadius(0.5f);
        root.addFilter(bottomRight);

        updateNodes();
        return root;
    }

    @Override
    public synchronized void startAnimation() {
        // Cancels any earlier timer first so that only one sweep runs at a time.
        stopAnimation();
        final Timer current = new Timer(true);
        timer = current;
        // The task runs at once, then every 1000 / 15 = 66 ms by integer division, about 15 ticks
        // per second.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (SquareFilter.this) {
                    // The null check skips ticks until createEffect has built the corner filters.
                    if (timer != current || topLeft == null) return;
                    strength += step;
                    // Example from 1.0 with step -0.15: 0.85, 0.70, 0.55, 0.40, 0.25, then 0.10 is
                    // clamped to 0.2 and step becomes +0.15.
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
        // Strength 0.6 gives -0.12 and 1.0 gives -0.2, so the scale is always negative. The null
        // checks let this run before createEffect.
        float size = -0.2f * strength;
        if (topLeft != null) topLeft.setScale(size);
        if (topRight != null) topRight.setScale(size);
        if (bottomLeft != null) bottomLeft.setScale(size);
        if (bottomRight != null) bottomRight.setScale(size);
    }
}
