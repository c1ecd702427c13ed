package f.a.a.a.a;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;

/**
 * Stand-in for GPUImage's GPUImageSwirlFilter under the short names its callers use (gpuimage
 * 2.1.0 keeps its fields private): i = angle, j = angle location, k = radius, l = radius location,
 * m = centre, n = centre location; j(int, float) = setFloat, k(int, PointF) = setPoint.
 * Hands on to the real filter.
 */
public class g_2 extends GPUImageSwirlFilter {
    public float i = 1.0f;
    public int j;
    public float k = 0.5f;
    public int l;
    public PointF m = new PointF(0.5f, 0.5f);
    public int n;

    @Override
    public void onInit() {
        super.onInit();
        j = GLES20.glGetUniformLocation(getProgram(), "angle");
        l = GLES20.glGetUniformLocation(getProgram(), "radius");
        n = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAngle(i);
        setRadius(k);
        setCenter(m);
    }

    public void j(int location, float value) {
        setFloat(location, value);
    }

    public void k(int location, PointF point) {
        setPoint(location, point);
    }
}
