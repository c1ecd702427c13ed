package app.filter.warp;

import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterWithPublicSetters;

/**
 * Rings of waves running out from the middle of the picture. phase (0 to 1) is the position in
 * one wave period, so a phase that wraps from 1 back to 0 continues the motion without a jump.
 */
public class Ripple extends GPUImageFilterWithPublicSetters {
    public float phase = 0f;
    public int phaseLocation;

    public Ripple() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform highp float phase;\n" +
                "void main(){\n" +
                "   highp vec2 offset = textureCoordinate - vec2(0.5, 0.5);\n" +
                "   highp float dist = length(offset);\n" +
                "   highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "   if (dist > 0.0) {\n" +
                "     highp float wave = sin((dist * 12.0 - phase) * 6.2831853) * 0.012;\n" +
                "     textureCoordinateToUse += offset / dist * wave;\n" +
                "   }\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        phaseLocation = GLES20.glGetUniformLocation(getProgram(), "phase");
    }

    @Override
    public void onInitialized() {
        setFloat(phaseLocation, phase);
    }
}
