package f.a.a.a.a;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;

/**
 * Stand-in for GPUImage's GPUImageBulgeDistortionFilter under the short names its callers use
 * (gpuimage 2.1.0 keeps the centre and its location private): m = centre, n = centre location,
 * k = setPoint, m(float) = setRadius, n(float) = setScale. Hands on to the real filter.
 */
public class a_2 extends GPUImageBulgeDistortionFilter {
    public PointF m = new PointF(0.5f, 0.5f);
    public int n;

    @Override
    public void onInit() {
        super.onInit();
        n = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setCenter(m);
    }

    public void k(int location, PointF point) {
        setPoint(location, point);
    }

    public void m(float radius) {
        setRadius(radius);
    }

    public void n(float scale) {
        setScale(scale);
    }
}
