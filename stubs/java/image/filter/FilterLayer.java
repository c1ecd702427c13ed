package image.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;

/**
 * Stand-in for GPUImage's GPUImageBulgeDistortionFilter under the readable name its callers use
 * (also f.a.a.a.a.a_2), with the centre and its location public and setPoint public as the callers
 * need (private and protected in gpuimage 2.1.0). Hands on to the real filter.
 */
public class FilterLayer extends GPUImageBulgeDistortionFilter {
    public PointF center = new PointF(0.5f, 0.5f);
    public int centerLocation;

    @Override
    public void onInit() {
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setCenter(center);
    }

    @Override
    public void setPoint(int location, PointF point) {
        super.setPoint(location, point);
    }
}
