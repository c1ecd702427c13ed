package app.filter.warp;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Draws one picture through one filter for a RenderThread. Picture and filter changes are queued
 * and run on the render thread before the next frame. While suspended nothing is drawn.
 */
public class SceneRenderer {
    public volatile boolean suspended = false;
    public int textureId = OpenGlUtils.NO_TEXTURE;
    public int surfaceWidth;
    public int surfaceHeight;
    public final Queue<Runnable> preDrawTasks = new LinkedList<>();
    public final Queue<Runnable> postDrawTasks = new LinkedList<>();
    public final Drawer drawer = new Drawer();
    /** The last picture handed in, unfiltered. */
    public volatile Bitmap image;

    /** The filter and the geometry it draws the picture's texture with. */
    public class Drawer {
        public GPUImageFilter filter = new GPUImageFilter();
        public final FloatBuffer cubeBuffer = buffer(GPUImageRenderer.CUBE);
        public final FloatBuffer textureBuffer = buffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false));

        public void init() {
            filter.ifNeedInit();
        }

        public void draw(int textureId, int width, int height) {
            if (suspended || textureId == OpenGlUtils.NO_TEXTURE) {
                return;
            }
            GLES20.glViewport(0, 0, width, height);
            filter.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    public static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void runTasks(Queue<Runnable> tasks) {
        synchronized (tasks) {
            while (!tasks.isEmpty()) {
                tasks.poll().run();
            }
        }
    }

    public void queue(Queue<Runnable> tasks, Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        drawer.filter.onOutputSizeChanged(width, height);
    }

    public void onSurfaceDestroyed(GL10 gl) {
        drawer.filter.destroy();
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = OpenGlUtils.NO_TEXTURE;
        }
    }

    public void setImage(final Bitmap bitmap) {
        image = bitmap;
        queue(preDrawTasks, new Runnable() {
            @Override
            public void run() {
                textureId = OpenGlUtils.loadTexture(bitmap, textureId, false);
            }
        });
    }

    public void setFilter(final GPUImageFilter filter) {
        queue(preDrawTasks, new Runnable() {
            @Override
            public void run() {
                drawer.filter.destroy();
                drawer.filter = filter;
                filter.ifNeedInit();
                filter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
            }
        });
    }
}
