package app.filter.warp;

import android.graphics.PointF;
import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterWithPublicSetters;

/**
 * Pulls the samples inside a circle of radius 0.5 toward center, so the middle of the picture is
 * drawn larger. The offset from the center is multiplied by sqrt(dist / radius): 0 at the center,
 * 1 at the rim, so the edge has no seam.
 */
public class PinchWarp extends GPUImageFilterWithPublicSetters {
    public PointF center = new PointF(0.5f, 0.5f);
    public int centerLocation;
    public float aspectRatio = 1f;
    public int aspectRatioLocation;

    public PinchWarp() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform highp vec2 center;\n" +
                "uniform highp float aspectRatio;\n" +
                "void main(){\n" +
                "   highp float radius = 0.5;\n" +
                "   highp vec2 ratioCoordinate = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "   highp float dist = distance(center, ratioCoordinate);\n" +
                "   highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "   if (dist < radius) {\n" +
                "     textureCoordinateToUse -= center;\n" +
                "     textureCoordinateToUse = textureCoordinateToUse * sqrt(dist / radius);\n" +
                "     textureCoordinateToUse += center;\n" +
                "   }\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        setPoint(centerLocation, center);
        setFloat(aspectRatioLocation, aspectRatio);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        aspectRatio = (float) height / (float) width;
        setFloat(aspectRatioLocation, aspectRatio);
    }
}
