package app.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import app.render.egl.EglHelper;
import app.render.egl.SimpleConfigChooser;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with its own EGL context on a RenderThread: the context is made when
 * the view's surface becomes available, the thread draws renderer until the surface goes away.
 * Where no surface is ever made (no hardware rendering, as under Robolectric) nothing is drawn.
 */
public class GlSurfaceHost<R> extends TextureView implements TextureView.SurfaceTextureListener {

    public interface ConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, ClientVersion clientVersion);
    }

    public enum ClientVersion {
        OpenGLES11(1), OpenGLES20(2);

        public final int version;

        ClientVersion(int version) {
            this.version = version;
        }

        /** Attribute list for eglCreateContext: EGL_CONTEXT_CLIENT_VERSION (0x3098), version. */
        public int[] contextAttrib() {
            return new int[]{0x3098, version, EGL10.EGL_NONE};
        }
    }

    public final Object lock = new Object();
    public final EglHelper eglHelper = new EglHelper();
    public final R renderer;
    public ConfigChooser configChooser = new SimpleConfigChooser();
    public ClientVersion clientVersion = ClientVersion.OpenGLES20;
    public GL10 gl;
    public volatile int width;
    public volatile int height;
    public volatile boolean paused;
    public volatile boolean exited;
    public RenderThread renderThread;

    public GlSurfaceHost(Context context, R renderer) {
        super(context);
        this.renderer = renderer;
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            eglHelper.initialize(configChooser, clientVersion);
            eglHelper.createSurface(surface);
            gl = eglHelper.gl;
            this.width = width;
            this.height = height;
            exited = false;
        }
        renderThread = new RenderThread(this);
        renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        exited = true;
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        }
        eglHelper.destroy();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        paused = visibility != VISIBLE;
    }
}
