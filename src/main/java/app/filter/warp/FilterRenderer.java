package app.filter.warp;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The live preview's GL renderer: GPUImage's renderer (camera frames through the current filter),
 * with runOnDraw open to the screen so a filter change runs on the GL thread.
 */
public class FilterRenderer extends GPUImageRenderer {

    public FilterRenderer(GPUImageFilter filter) {
        super(filter);
    }

    @Override
    public void runOnDraw(Runnable runnable) {
        super.runOnDraw(runnable);
    }

    /** Drops the last frame, so a released camera does not leave its picture on screen. */
    public void clear() {
        deleteImage();
    }
}
