package app.camera.filter;

import app.filter.warp.DirectionalWarpFilter;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import image.filter.FilterChain;
import image.filter.ImageFilter;

/**
 * Not animated: level is ignored and both animation methods do nothing, so every level builds the
 * same chain with direction 1.
 */
public class MirrorHorizontalFilter extends Filter {

    public MirrorHorizontalFilter() {
        // Passes false where the animated filters pass true.
        super("mirror_horizontal", R.string.filter_mirror1, R.drawable.ic_filter_mirror1, false);
    }

    @Override
    public ImageFilter createEffect(int level) {

        FilterChain fc = new FilterChain();
        fc.add(new GPUImageExposureFilter(1.0f));
        {
            DirectionalWarpFilter dwf = new DirectionalWarpFilter();
            {
                dwf.setDirection(1);
                fc.add(dwf);
            }
        }

        return fc;
    }

    @Override
    public void startAnimation() {}
    @Override
    public void stopAnimation() {}
}
