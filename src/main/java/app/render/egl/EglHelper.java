/*
 * Holds one EGL10 display, config, context and window surface, with every method synchronised on
 * eglLock so the render thread's buffer swap can share that lock. The expected order is initialize
 * once, then createSurface with a SurfaceTexture. After that, makeCurrent and restoreContext
 * bracket each block of GL work, release unbinds, and destroy frees the surface and context.
 * initialize also records whatever binding was current when it ran, and restoreContext reinstates
 * that binding when called on the main looper thread.
 */
package app.render.egl;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import app.render.GlSurfaceHost;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public class EglHelper {
    public final Object eglLock = new Object();
    public EGL10 egl10 = null;
    public EGLDisplay eglDisplay = null;
    public EGLSurface eglSurface = null;
    public EGLContext eglContext = null;
    public EGLConfig eglConfig = null;
    /**
     * The display, surfaces and context that were current on the calling thread when initialize
     * ran.
     */
    public EGLDisplay savedDisplay = null;
    public EGLSurface savedReadSurface = null;
    public EGLSurface savedDrawSurface = null;
    public EGLContext savedContext = null;

    /**
     * Only set when the client version is OpenGLES11, otherwise it stays null.
     */
    public GL11 gl = null;

    public void makeCurrent() {
        synchronized (eglLock) {
            egl10.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }
    }

    public void destroy() {
        synchronized (eglLock) {
            // Does nothing before initialize or after an earlier destroy.
            if (egl10 == null) {
                return;
            }
            if (this.eglSurface != null) {
                egl10.eglDestroySurface(eglDisplay, eglSurface);
                this.eglSurface = null;
            }
            if (eglContext != null) {
                egl10.eglDestroyContext(eglDisplay, eglContext);
                this.eglContext = null;
            }
            eglConfig = null;
            // Clearing egl10 is what lets initialize run again.
            egl10 = null;
        }
    }

    public void initialize(GlSurfaceHost.ConfigChooser configChooser, GlSurfaceHost.ClientVersion clientVersion) {
        synchronized (eglLock) {
            // A second initialize without a destroy in between throws.
            if (egl10 != null) {
                throw new RuntimeException("initialized");
            }
            egl10 = (EGL10) EGLContext.getEGL();
            savedDisplay = egl10.eglGetCurrentDisplay();
            savedReadSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
            savedDrawSurface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);
            savedContext = egl10.eglGetCurrentContext();
            eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("EGL_NO_DISPLAY");
            }
            int[] version = new int[2];
            // version receives the EGL major and minor numbers, which are not used afterwards.
            if (!egl10.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException("eglInitialize");
            }
            // The cast requires the chooser to be a SimpleConfigChooser, otherwise a
            // ClassCastException is thrown.
            this.eglConfig = ((SimpleConfigChooser) configChooser).chooseConfig(this.egl10, this.eglDisplay, clientVersion);
            if (eglConfig == null) {
                throw new RuntimeException("chooseConfig");
            }
            // EGL_NO_CONTEXT means the new context shares no objects with another context, and its
            // attribute list comes from the client version.
            this.eglContext = egl10.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, clientVersion.contextAttrib());
            if (eglContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext");
            }
            // 创建要使用GL11，否则不能使用GL11的方法
            if (clientVersion == GlSurfaceHost.ClientVersion.OpenGLES11) {
                gl = (GL11) eglContext.getGL();
            }
        }
    }

    public void release() {
        synchronized (eglLock) {
            egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
    }

    public void createSurface(SurfaceTexture surface) {
        synchronized (eglLock) {
            // Replacing a surface destroys the old one first, so repeated calls do not leak
            // surfaces.
            if (this.eglSurface != null) {
                egl10.eglDestroySurface(eglDisplay, eglSurface);
            }
            // A null attribute list takes the default window-surface attributes.
            this.eglSurface = egl10.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
            if (eglSurface == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException("eglCreateWindowSurface");
            }
        }
    }

    public void restoreContext() {
        synchronized (eglLock) {
            // On the main thread the binding saved by initialize is restored. Note that
            // eglMakeCurrent takes the draw surface before the read surface.
            if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                egl10.eglMakeCurrent(this.savedDisplay, this.savedDrawSurface, this.savedReadSurface, this.savedContext);
            } else {
                // Any other thread simply unbinds, leaving no context current.
                egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
        }
    }
}
