/*
 * Fragment-shader warp that, inside one circle around center, resamples each pixel along the line
 * from the center, multiplying its offset by a factor of 1 + scale at the center that falls to 1
 * at the edge. Circle membership is tested with y stretched by height/width, which makes the
 * region round in output pixels, with radius counted in widths. onInit finds the uniform
 * locations, onInitialized pushes radius, scale and center, and onOutputSizeChanged pushes the
 * aspect ratio.
 */
package app.filter.warp;

import android.graphics.PointF;
import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class BulgeFilter extends GPUImageFilter {
    public float aspectRatio;
    public float radius = 0.25f;
    /**
     * With radius 0.25 and scale 0.5, a pixel 0.125 from the center gets factor 1 + 0.5 * 0.5 =
     * 1.25, so it samples the point 1.25 times its offset away from the center.
     */
    public float scale = 0.5f;
    public PointF center;
    public int scaleLocation;
    public int radiusLocation;
    public int centerLocation;
    public int aspectRatioLocation;

    public BulgeFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform vec2 center;\n" +
                "uniform float radius;\n" +
                "uniform float scale;\n" +
                "uniform float aspectRatio;\n" +
                "void main(){\n" +
                "   highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "   highp float dist = distance(center, textureCoordinateToUse);\n" +
                "   textureCoordinateToUse = textureCoordinate;\n" +
                "   if (dist < radius) {\n" +
                "     textureCoordinateToUse -= center;\n" +
                "     highp float percent = 1.0 + (radius - dist) / radius * scale;\n" +
                "     textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "     textureCoordinateToUse += center;\n" +
                "   }\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
                "}\n");

        center = new PointF(0.5f, 0.5f);
    }

    @Override
    public void onInit() {
        // super.onInit builds the program that getProgram returns, so the uniform lookups must
        // come after it.
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        // Pushes whatever the fields hold at this point, so values set before init reach the
        // shader with valid locations.
        setRadius(radius);
        setScale(scale);
        setCenter(center);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // This is float division, so a width of 0 gives Infinity or NaN instead of throwing.
        // Example: 1080x1920 gives 1.777..., so y offsets weigh about 1.78 times as much as x
        // offsets in the distance test.
        aspectRatio = (float) height / (float) width;
        setFloat(aspectRatioLocation, aspectRatio);
    }

    public void setCenter(final PointF newValue) {
        center = newValue;
        setPoint(centerLocation, center);
    }

    public void setRadius(final float newValue) {
        radius = newValue;
        setFloat(radiusLocation, radius);
    }

    public void setScale(final float newValue) {
        scale = newValue;
        setFloat(scaleLocation, scale);
    }
}
