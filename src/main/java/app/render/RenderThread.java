/*
 * Runs a dedicated render loop against a GlSurfaceHost. It first binds the host's EGL context once
 * to set the clear colour, disable depth testing and initialise the renderer's drawer. Then, on
 * each pass, it takes host.lock and rebinds the context. It reports size changes to the renderer,
 * clears, runs the pre-draw tasks, draws the texture, runs the post-draw tasks, swaps buffers and
 * unbinds. When paused it only sleeps, and when host.exited is seen it calls onSurfaceDestroyed,
 * releases the context and ends.
 */
package app.render;

import app.filter.warp.SceneRenderer;

import android.opengl.GLES20;

import java.util.Objects;

public class RenderThread extends Thread {
    public final GlSurfaceHost host;
    /**
     * Both start at 0, so the first unpaused frame with a nonzero host size calls
     * onSurfaceChanged. For example, a host at 1080x1920 triggers it once, and again only after
     * the size changes.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;

    public RenderThread(GlSurfaceHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.eglHelper.makeCurrent();
        // one-time GL setup for the renderer
        SceneRenderer createdRenderer = (SceneRenderer) host.renderer;
        Objects.requireNonNull(createdRenderer);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        createdRenderer.drawer.init();
        // On this non-main thread restoreContext unbinds the context, so every later GL block must
        // call makeCurrent first.
        host.eglHelper.restoreContext();

        while (true) {
            // Checked before the paused flag, so a paused thread still shuts down.
            if (host.exited) {
                synchronized (host.lock) {
                    host.eglHelper.makeCurrent();
                    ((SceneRenderer) host.renderer).onSurfaceDestroyed(host.gl);
                    host.eglHelper.release();
                }
                break;
            }
            boolean paused = host.paused;
            // The loop sleeps 1 ms between frames while running and 10 ms per poll while paused.
            int delay = 1;
            if (!paused) {
                synchronized (host.lock) {
                    host.eglHelper.makeCurrent();
                    if (lastWidth != host.width || lastHeight != host.height) {
                        lastWidth = host.width;
                        lastHeight = host.height;
                        ((SceneRenderer) host.renderer).onSurfaceChanged(host.gl, lastWidth, lastHeight);
                    }
                    // draw one frame, running queued tasks before and after
                    SceneRenderer renderer = (SceneRenderer) host.renderer;
                    Objects.requireNonNull(renderer);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    renderer.runTasks(renderer.preDrawTasks);
                    renderer.drawer.draw(renderer.textureId, renderer.surfaceWidth, renderer.surfaceHeight);
                    renderer.runTasks(renderer.postDrawTasks);
                    // If exit was flagged during drawing, the swap is skipped and the next pass
                    // takes the shutdown branch.
                    if (!host.exited) {
                        // eglLock serialises the swap with EglHelper's own calls, which take the
                        // same lock.
                        synchronized (host.eglHelper.eglLock) {
                            host.eglHelper.egl10.eglSwapBuffers(host.eglHelper.eglDisplay, host.eglHelper.eglSurface);
                        }
                    }
                    host.eglHelper.restoreContext();
                }
            } else {
                delay = 10;
            }
            try {
                sleep(delay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
