package f.a.a.a.a;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Stand-in for GPUImage's GPUImageFilter under the short names its callers use (served as
 * jp.co.cyberagent.android:gpuimage 2.1.0, where setFloat/setPoint/runOnDraw are protected and the
 * program id private): e = onInit, f = onInitialized, g = onOutputSizeChanged, d = program id,
 * h = runOnDraw, j = setFloat, k = setPoint. Hands on to the real class.
 */
public class d_2 extends GPUImageFilter {
    public int d;

    public d_2() {
        super();
    }

    public d_2(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        e();
    }

    public void e() {
        super.onInit();
        d = getProgram();
    }

    @Override
    public void onInitialized() {
        f();
    }

    public void f() {
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        g(width, height);
    }

    public void g(int width, int height) {
    }

    public void h(Runnable runnable) {
        runOnDraw(runnable);
    }

    public void j(int location, float value) {
        setFloat(location, value);
    }

    public void k(int location, PointF point) {
        setPoint(location, point);
    }
}
