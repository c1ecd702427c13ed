/*
 * Picks an EGL config by asking eglChooseConfig for at least 8-bit RGBA and at least a 16-bit
 * depth buffer, adding the ES2 renderable bit only for OpenGLES20. It takes up to 32 matches and
 * returns the first one with exactly 8-bit red, green and blue, at least 8-bit alpha and at least
 * 16-bit depth. If none fits, it falls back to the first match.
 */
package app.render.egl;

import app.render.GlSurfaceHost;

import android.opengl.EGL14;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class SimpleConfigChooser implements GlSurfaceHost.ConfigChooser {

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, GlSurfaceHost.ClientVersion clientVersion) {
        EGLConfig[] configArray = new EGLConfig[32];
        int[] count = new int[1];
        List<Integer> attrList = new ArrayList<>();
        if (clientVersion == GlSurfaceHost.ClientVersion.OpenGLES20) {
            attrList.add(EGL14.EGL_RENDERABLE_TYPE);
            attrList.add(EGL14.EGL_OPENGL_ES2_BIT);
        }
        attrList.add(EGL14.EGL_RED_SIZE);
        attrList.add(8);
        attrList.add(EGL14.EGL_GREEN_SIZE);
        attrList.add(8);
        attrList.add(EGL14.EGL_BLUE_SIZE);
        attrList.add(8);
        attrList.add(EGL14.EGL_ALPHA_SIZE);
        attrList.add(8);
        attrList.add(EGL14.EGL_DEPTH_SIZE);
        attrList.add(16);
        // EGL_NONE ends the list, which holds 13 ints for OpenGLES20 and 11 ints otherwise.
        attrList.add(EGL14.EGL_NONE);
        int[] attrs = new int[attrList.size()];
        for (int i = 0; i < attrList.size(); ++i) {
            attrs[i] = attrList.get(i);
        }
        // count[0] receives how many configs were stored, at most 32.
        if (!egl.eglChooseConfig(display, attrs, configArray, configArray.length, count)) {
            throw new RuntimeException("eglChooseConfig");
        }
        for (int i = 0; i < count[0]; ++i) {
            EGLConfig c = configArray[i];
            // 对一个在某些情况下能更好的支持的配置，可以作更进一步的判断
            int[] t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_RED_SIZE, t);
            int red = t[0];
            t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_GREEN_SIZE, t);
            int green = t[0];
            t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_BLUE_SIZE, t);
            int blue = t[0];
            t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_ALPHA_SIZE, t);
            int alpha = t[0];
            t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_DEPTH_SIZE, t);
            int depth = t[0];
            t = new int[1];
            egl.eglGetConfigAttrib(display, c, EGL14.EGL_STENCIL_SIZE, t);
            int stencil = t[0];
            // The requested sizes are only minimums, so this exact-8 test skips configs with wider
            // colour channels. A stencil size of 0 or more is accepted.
            if (red == 8 && green == 8 && blue == 8 && alpha >= 8 && depth >= 16 && stencil >= 0) {
                return c;
            }
        }
        // With no matches, configArray[0] is null, and EglHelper.initialize then throws
        // "chooseConfig".
        return configArray[0];
    }
}
