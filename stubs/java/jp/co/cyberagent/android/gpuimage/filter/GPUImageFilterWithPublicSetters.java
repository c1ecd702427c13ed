package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

/**
 * Stand-in, not a library class: GPUImage's GPUImageFilter (gpuimage 2.1.0) with setFloat and
 * setPoint public. The camera filters set uniforms of the PinchWarp, Ripple and KigurumiWarp they
 * hold, and the library keeps these setters protected. Nothing else differs.
 */
public class GPUImageFilterWithPublicSetters extends GPUImageFilter {

    public GPUImageFilterWithPublicSetters(String vertexShader, String fragmentShader) {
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
