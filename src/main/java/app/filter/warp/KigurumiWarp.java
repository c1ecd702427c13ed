package app.filter.warp;

import android.graphics.PointF;
import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterWithPublicSetters;

/**
 * Blows up the circle around center like the big head of a costume: inside radius the offset from
 * the center is multiplied by 1 - 0.5 * scale * (1 - dist / radius)^2, which is 1 at the rim and
 * 1 - 0.5 * scale at the center (scale 1 draws the middle twice as large).
 */
public class KigurumiWarp extends GPUImageFilterWithPublicSetters {
    public PointF center = new PointF(0.5f, 0.5f);
    public int centerLocation;
    public float radius = 0.35f;
    public int radiusLocation;
    public float scale = 1f;
    public int scaleLocation;
    public float aspectRatio = 1f;
    public int aspectRatioLocation;

    public KigurumiWarp() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform highp vec2 center;\n" +
                "uniform highp float radius;\n" +
                "uniform highp float scale;\n" +
                "uniform highp float aspectRatio;\n" +
                "void main(){\n" +
                "   highp vec2 ratioCoordinate = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "   highp float dist = distance(center, ratioCoordinate);\n" +
                "   highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "   if (dist < radius) {\n" +
                "     highp float inner = 1.0 - dist / radius;\n" +
                "     textureCoordinateToUse -= center;\n" +
                "     textureCoordinateToUse = textureCoordinateToUse * (1.0 - 0.5 * scale * inner * inner);\n" +
                "     textureCoordinateToUse += center;\n" +
                "   }\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        setPoint(centerLocation, center);
        setFloat(radiusLocation, radius);
        setFloat(scaleLocation, scale);
        setFloat(aspectRatioLocation, aspectRatio);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        aspectRatio = (float) height / (float) width;
        setFloat(aspectRatioLocation, aspectRatio);
    }
}
