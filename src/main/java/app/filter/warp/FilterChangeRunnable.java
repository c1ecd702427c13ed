package app.filter.warp;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Puts a new filter on the renderer. Queued with runOnDraw, so it runs on the GL thread.
 */
public class FilterChangeRunnable implements Runnable {
    public final FilterRenderer renderer;
    public final GPUImageFilter filter;

    public FilterChangeRunnable(FilterRenderer renderer, GPUImageFilter filter) {
        this.renderer = renderer;
        this.filter = filter;
    }

    @Override
    public void run() {
        renderer.setFilter(filter);
    }
}
