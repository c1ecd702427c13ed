package app.filter.warp;

import android.graphics.PointF;
import android.opengl.GLES20;
import f.a.a.a.a.d_2;

/**
 * Pulls the samples inside a circle of radius 0.5 toward center, so the middle of the picture is
 * drawn larger. The offset from the center is multiplied by sqrt(dist / radius): 0 at the center,
 * 1 at the rim, so the edge has no seam.
 */
public class PinchWarp extends d_2 {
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
    public void e() {
        super.e();
        centerLocation = GLES20.glGetUniformLocation(d, "center");
        aspectRatioLocation = GLES20.glGetUniformLocation(d, "aspectRatio");
    }

    @Override
    public void f() {
        k(centerLocation, center);
        j(aspectRatioLocation, aspectRatio);
    }

    @Override
    public void g(int width, int height) {
        aspectRatio = (float) height / (float) width;
        j(aspectRatioLocation, aspectRatio);
    }
}
