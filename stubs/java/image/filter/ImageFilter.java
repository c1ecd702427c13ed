package image.filter;

import android.graphics.PointF;

import f.a.a.a.a.d_2;

/**
 * Stand-in for GPUImage's GPUImageFilter under the readable name its callers use (the same class
 * as f.a.a.a.a.d_2), with setFloat and setPoint public as the callers need (protected in gpuimage
 * 2.1.0).
 */
public class ImageFilter extends d_2 {

    public ImageFilter() {
        super();
    }

    public ImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void setFloat(int location, float value) {
        super.setFloat(location, value);
    }

    @Override
    public void setPoint(int location, PointF point) {
        super.setPoint(location, point);
    }
}
