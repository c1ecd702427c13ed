/*
 * Builds a fixed filter group from an exposure stage followed by an EyeEffect with no parameters
 * set. The level is ignored and nothing animates, so both animation hooks are empty.
 */
package app.camera.filter;

import app.filter.warp.EyeEffect;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class SixEyesFilter extends Filter {

    public SixEyesFilter() {
        // Passes false as the last constructor argument, as the other filters here that do not
        // animate also do.
        super("sixeyes", R.string.filter_six_eyes, R.drawable.ic_filter_sixeyes, false);
    }

    @Override
    public GPUImageFilter createEffect(int level) {

        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            EyeEffect ee = new EyeEffect();
            {
                fc.addFilter(ee);
            }
        }

        return fc;
    }

    @Override
    public void startAnimation() {}
    @Override
    public void stopAnimation() {}
}
