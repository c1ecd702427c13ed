package app.filter.warp;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

/**
 * Runs the camera preview and still pictures through the current filter, on GPUImage's renderer
 * and off-screen pixel buffer (the role of GPUImage's own GPUImage class, which refuses to start
 * on a device without OpenGL ES 2).
 * Stand-in part: where the device has no OpenGL ES 2 (Robolectric, for one), apply returns an
 * unfiltered, mutable copy of the picture, because there is no GL to draw the filter with.
 */
public class BitmapFilter {
    public final Context context;
    public GLSurfaceView surfaceView;
    public GPUImageFilter filter = new GPUImageFilter();
    public final FilterRenderer filterRenderer = new FilterRenderer(filter);

    public BitmapFilter(Context context) {
        this.context = context;
    }

    /**
     * Feeds the camera's frames to the preview, turned by degrees (0, 90, 180 or 270) and
     * mirrored as asked.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        filterRenderer.setUpSurfaceTexture(camera);
        Rotation rotation = Rotation.NORMAL;
        switch (degrees) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
        }
        filterRenderer.setRotationCamera(rotation, flipHorizontal, flipVertical);
    }

    public void requestRender() {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /**
     * Returns a new bitmap: picture drawn through the current filter. The filter's GL objects
     * belong to the preview's context, so they are released there first and the filter goes back
     * to the preview afterwards.
     */
    public Bitmap apply(Bitmap picture) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000) {
            return picture.copy(Bitmap.Config.ARGB_8888, true);
        }
        final GPUImageFilter current = filter;
        if (surfaceView != null) {
            synchronized (current) {
                filterRenderer.runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (current) {
                            current.destroy();
                            current.notify();
                        }
                    }
                });
                requestRender();
                try {
                    current.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        GPUImageRenderer offscreen = new GPUImageRenderer(current);
        offscreen.setRotation(Rotation.NORMAL, filterRenderer.isFlippedHorizontally(), filterRenderer.isFlippedVertically());
        PixelBuffer buffer = new PixelBuffer(picture.getWidth(), picture.getHeight());
        buffer.setRenderer(offscreen);
        offscreen.setImageBitmap(picture, false);
        Bitmap result = buffer.getBitmap();
        current.destroy();
        offscreen.deleteImage();
        buffer.destroy();
        filterRenderer.setFilter(current);
        requestRender();
        return result;
    }
}
