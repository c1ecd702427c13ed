/*
 * Stacks three bulge distortions, two side by side at mid height and one above and between them,
 * in a GPUImage group after an exposure filter. createEffect sets the starting strength from the
 * slider level and keeps the warps in fields; applyStrength converts strength to their scales, and
 * a daemon Timer from startAnimation moves strength between 0.4 and 1 until stopAnimation cancels
 * it.
 */
package app.camera.filter;

import android.graphics.PointF;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

public class DinosaurFilter extends Filter {

    public Timer animTimer = null;
    public float strength = 1f;
    public float strengthStep = -0.15f;

    public GPUImageBulgeDistortionFilter warpA = null;
    public GPUImageBulgeDistortionFilter warpB = null;
    public GPUImageBulgeDistortionFilter warpC = null;

    public DinosaurFilter() {
        super("dinosaur", R.string.filter_dinosaur, R.drawable.ic_filter_dinosaur, true);
    }

    @Override
    public GPUImageFilter createEffect(int strength) {
        // Level 0 gives 0.4, the same value as the animation's lower bound; level 1 gives 0.7 and
        // anything else 1.
        if (strength == 0)
            this.strength = 0.4f;
        else if (strength == 1)
            this.strength = 0.7f;
        else
            this.strength = 1f;

        GPUImageFilterGroup tripleBulge = new GPUImageFilterGroup();
        tripleBulge.addFilter(new GPUImageExposureFilter(1f));

        warpA = new GPUImageBulgeDistortionFilter();
        warpA.setCenter(new PointF(0.4f, 0.5f));
        warpA.setRadius(0.2f);
        tripleBulge.addFilter(warpA);
        warpB = new GPUImageBulgeDistortionFilter();
        warpB.setCenter(new PointF(0.6f, 0.5f));
        warpB.setRadius(0.2f);
        tripleBulge.addFilter(warpB);
        warpC = new GPUImageBulgeDistortionFilter();
        // C at (0.5, 0.3) has a larger radius, 0.25, than A and B at 0.2.
        warpC.setCenter(new PointF(0.5f, 0.3f));
        warpC.setRadius(0.25f);

        tripleBulge.addFilter(warpC);

        applyStrength();
        return tripleBulge;
    }

    @Override
    public synchronized void startAnimation() {
        stopAnimation();

        final Timer timer = new Timer(true);
        animTimer = timer;
        animTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (DinosaurFilter.this) {
                    if (animTimer != timer)
                        return;
                    // Bounce the strength between its lower bound and 1
                    strength += strengthStep;
                    // Step 0.15 from 1 gives 0.85, 0.7, 0.55, then 0.4 or a float value near it,
                    // clamped to 0.4 before the step changes sign.
                    if (strength >= 1f) {
                        strengthStep *= -1f;
                        strength = 1f;
                    } else if (strength <= 0.4f) {
                        strengthStep *= -1f;
                        strength = 0.4f;
                    }

                    applyStrength();
                }
            }
        }, 0, 1000/15);
    }

    @Override
    public synchronized void stopAnimation() {
        if (animTimer != null) {
            animTimer.cancel();
            strength = 1f;
        }
        animTimer = null;

        applyStrength();
    }

    public final void applyStrength() {
        // A and B share 0.45 times strength while C uses 0.35 times; at strength 1 that is 0.45
        // and 0.35, at 0.4 it is 0.18 and 0.14.
        float s = strength * 0.45f;

        if (warpA != null)
            warpA.setScale(s);
        if (warpB != null)
            warpB.setScale(s);


        s = strength * 0.35f;

        if (warpC != null)
            warpC.setScale(s);
    }
}
