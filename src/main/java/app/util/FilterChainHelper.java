package app.util;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;

/**
 * Filter helper: builds chains of warp layers one layer at a time.
 */
public class FilterChainHelper {

    /**
     * Adds layer to chain and returns a fresh layer for the caller to place next. The last layer
     * the caller gets back is the one it adds itself.
     */
    public static GPUImageBulgeDistortionFilter combine(GPUImageFilterGroup chain, GPUImageBulgeDistortionFilter layer) {
        chain.addFilter(layer);
        return new GPUImageBulgeDistortionFilter();
    }
}
