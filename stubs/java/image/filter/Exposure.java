package image.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

/**
 * Stand-in name for GPUImage's GPUImageExposureFilter as its callers call it (also
 * f.a.a.a.a.b_2).
 */
public class Exposure extends GPUImageExposureFilter {
    public Exposure(float exposure) {
        super(exposure);
    }
}
