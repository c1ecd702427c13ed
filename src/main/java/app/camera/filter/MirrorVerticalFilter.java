/*
 * Builds a fixed filter group from an exposure stage followed by a DirectionalWarpFilter set to
 * direction 2. It holds no state and does not animate.
 */
package app.camera.filter;

import app.filter.warp.DirectionalWarpFilter;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class MirrorVerticalFilter extends Filter {

    public MirrorVerticalFilter() {
        // Passes false as the last constructor argument, where the animated filters in this
        // package pass true.
        super("mirror_vertical", R.string.filter_mirror2, R.drawable.ic_filter_mirror2, false);
    }

    @Override
    public GPUImageFilter createEffect(int level) {

        // The level is ignored, so every level gives the same group, and each call builds new
        // filter objects.
        GPUImageFilterGroup fc = new GPUImageFilterGroup();
        fc.addFilter(new GPUImageExposureFilter(1.0f));
        {
            DirectionalWarpFilter dwf = new DirectionalWarpFilter();
            {
                dwf.setDirection(2);
                fc.addFilter(dwf);
            }
        }

        return fc;
    }

    /**
     * Both animation hooks are empty because nothing here changes over time.
     */
    @Override
    public void startAnimation() {}
    @Override
    public void stopAnimation() {}
}
