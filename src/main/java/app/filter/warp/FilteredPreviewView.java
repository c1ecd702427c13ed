package app.filter.warp;

import android.content.Context;
import android.graphics.Bitmap;

import app.render.GlSurfaceHost;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Shows a picture through a filter, drawn by a SceneRenderer on the view's own GL thread.
 * Stand-in part: where the view has no GL surface to read back (no hardware rendering, as under
 * Robolectric), captureBitmap returns an unfiltered, mutable copy of the picture last set.
 */
public class FilteredPreviewView extends GlSurfaceHost<SceneRenderer> {

    public FilteredPreviewView(Context context) {
        super(context, new SceneRenderer());
    }

    public void setImage(Bitmap bitmap) {
        renderer.setImage(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        renderer.setFilter(filter);
    }

    /** The view's current content. */
    public Bitmap captureBitmap() {
        Bitmap shown = getBitmap();
        if (shown == null && renderer.image != null) {
            shown = renderer.image.copy(Bitmap.Config.ARGB_8888, true);
        }
        return shown;
    }
}
