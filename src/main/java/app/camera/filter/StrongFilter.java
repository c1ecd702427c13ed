/*
 * Builds a filter chain with one fixed exposure pass followed by seven bulge distortions that
 * share a radius, and can animate how deep they are. createEffect picks a starting strength from
 * the level, builds the chain and keeps each bulge in a stage field. updateNodes sets all seven
 * stages to the same negative scale derived from strength. startAnimation runs a daemon timer that
 * sweeps strength between 0.2 and 1.0 about fifteen times a second, and stopAnimation cancels it
 * and restores full strength. The timer task and both animation methods synchronise on this
 * object.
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

public class StrongFilter extends Filter {

    public Timer timer = null;
    public float strength = 1.0f;
    /**
     * Change per tick. Its sign flips at each bound and survives stopAnimation, so a restarted
     * sweep resumes in its last direction.
     */
    public float step = -0.15f;
    public GPUImageBulgeDistortionFilter stage1 = null;
    public GPUImageBulgeDistortionFilter stage2 = null;
    public GPUImageBulgeDistortionFilter stage3 = null;
    public GPUImageBulgeDistortionFilter stage4 = null;
    public GPUImageBulgeDistortionFilter stage5 = null;
    public GPUImageBulgeDistortionFilter stage6 = null;
    public GPUImageBulgeDistortionFilter stage7 = null;

    public StrongFilter() {
        super("strong", R.string.filter_strong, R.drawable.ic_filter_strong, true);
    }

    @Override
    public GPUImageFilter createEffect(int level) {
        // Level 0 maps to 0.2, level 1 to 0.6, and every other value to 1.0.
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

        // Stages 1 and 2 share one centre, as do stages 5 and 6, so each of those spots is
        // distorted twice in a row and the effect compounds.
        stage1 = new GPUImageBulgeDistortionFilter();
        stage1.setCenter(new PointF(0.125f, 0.125f));
        stage1.setRadius(0.34f);
        root.addFilter(stage1);
        stage2 = new GPUImageBulgeDistortionFilter();
        stage2.setCenter(new PointF(0.125f, 0.125f));
        stage2.setRadius(0.34f);
        root.addFilter(stage2);
        stage3 = new GPUImageBulgeDistortionFilter();
        // The other centres lie on a left column at x 0.125, at the middle, and on a right column
        // at x 0.875, all in normalised coordinates.
        stage3.setCenter(new PointF(0.125f, 0.50f));
        stage3.setRadius(0.34f);
        root.addFilter(stage3);
        stage4 = new GPUImageBulgeDistortionFilter();
        stage4.setCenter(new PointF(0.5f, 0.5f));
        stage4.setRadius(0.34f);
        root.addFilter(stage4);
        stage5 = new GPUImageBulgeDistortionFilter();
        stage5.setCenter(new PointF(0.875f, 0.125f));
        stage5.setRadius(0.34f);
        root.addFilter(stage5);
        stage6 = new GPUImageBulgeDistortionFilter();
        stage6.setCenter(new PointF(0.875f, 0.125f));
        stage6.setRadius(0.34f);
        root.addFilter(stage6);
        stage7 = new GPUImageBulgeDistortionFilter();
        stage7.setCenter(new PointF(0.875f, 0.5f));
        stage7.setRadius(0.34f);
        root.addFilter(stage7);

        updateNodes();
        return root;
    }

    @Override
    public synchronized void startAnimation() {
        // Stopping first guarantees there is at most one live timer.
        stopAnimation();
        final Timer current = new Timer(true);
        timer = current;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (StrongFilter.this) {
                    // A task still pending on a cancelled timer sees a different timer field and
                    // exits without touching state.
                    if (timer != current) return;
                    strength += step;
                    // Example from 1.0 with step -0.15: 0.85, 0.70, 0.55, 0.40, 0.25, then 0.10
                    // clamps to 0.2 and step becomes +0.15. The upward pass clamps at 1.0 the same
                    // way.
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
            // Strength is reset only when a timer was running, so calling stop without a start
            // keeps the level that createEffect set.
            strength = 1.0f;
        }
        timer = null;
        updateNodes();
    }

    public final void updateNodes() {
        // Strength 1.0 gives -0.22 and 0.2 gives -0.044. The null checks let this run before
        // createEffect.
        float size = -0.22f * strength;
        if (stage1 != null) stage1.setScale(size);
        if (stage2 != null) stage2.setScale(size);
        if (stage3 != null) stage3.setScale(size);
        if (stage4 != null) stage4.setScale(size);
        if (stage5 != null) stage5.setScale(size);
        if (stage6 != null) stage6.setScale(size);
        if (stage7 != null) stage7.setScale(size);
    }
}
