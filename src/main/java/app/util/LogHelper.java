package app.util;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import image.filter.FilterLayer;

/**
 * Filter helper (not a logger, despite its name): builds chains of warp layers one layer at a
 * time.
 */
public class LogHelper {

    /**
     * Adds layer to chain and returns a fresh layer for the caller to place next. The last layer
     * the caller gets back is the one it adds itself.
     */
    public static FilterLayer combine(GPUImageFilterGroup chain, FilterLayer layer) {
        chain.addFilter(layer);
        return new FilterLayer();
    }
}
