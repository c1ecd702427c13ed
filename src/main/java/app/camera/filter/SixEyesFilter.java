package app.camera.filter;

import app.filter.warp.EyeEffect;
import com.dalvirio.surya.android.strangecamera.R;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import image.filter.FilterChain;
import image.filter.ImageFilter;

/**
 * Not animated: createEffect ignores level and both animation methods are empty.
 */
public class SixEyesFilter extends Filter {

    public SixEyesFilter() {
        // Passes false where the animated filters pass true.
        super("sixeyes", R.string.filter_six_eyes, R.drawable.ic_filter_sixeyes, false);
    }

    @Override
    public ImageFilter createEffect(int level) {

        FilterChain fc = new FilterChain();
        fc.add(new GPUImageExposureFilter(1.0f));
        {
            EyeEffect ee = new EyeEffect();
            {
                fc.add(ee);
            }
        }

        return fc;
    }

    @Override
    public void startAnimation() {}
    @Override
    public void stopAnimation() {}
}
