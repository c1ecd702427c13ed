/*
 * Fragment-shader warp over six circles, each with its own center and radius and one shared scale,
 * that resamples pixels inside a circle closer to its center, so for scale between 0 and 1 the
 * content there appears enlarged. Distances are measured with y stretched by height/width; the
 * first circle in order 00 to 05 that contains a pixel decides its warp, and pixels outside every
 * circle pass through. onInit finds each uniform's location, onInitialized pushes radii, scale and
 * centers, onOutputSizeChanged pushes the aspect ratio, and each setter updates its fields and
 * queues the matching GL values.
 */
package app.filter.warp;

import android.graphics.PointF;
import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class MultiBulgeFilter extends GPUImageFilter {
    /**
     * Holds height/width from the last onOutputSizeChanged and stays 0 until then.
     */
    public float aspectRatio;
    /**
     * Radii are compared with distances whose y is scaled by aspectRatio, so a radius counts in
     * widths of the output. A radius of 0 or less switches its circle off: no distance is below
     * it, so the division by it is never reached.
     */
    public float radius00 = 0.25f;
    public float radius01 = 0.25f;
    public float radius02 = 0.25f;
    public float radius03 = 0.25f;
    public float radius04 = 0.25f;
    public float radius05 = 0.25f;
    /**
     * Shared by all six circles. With radius 0.25 and scale 0.5, a pixel 0.125 from a center gets
     * percent (1 - 0.5 * 0.5)^2 = 0.5625, and one at the center gets 0.25; at the edge percent is
     * 1, so the sampled point matches the unwarped one there. Squaring makes the pull steeper than
     * the linear 0.75 would be.
     */
    public float scale = 0.5f;
    /**
     * Default layout: four corner circles plus two at x 0.5 on the y 0.15 and 0.85 lines. center00
     * and center04 are 0.35 apart in x with radii 0.25 each, so their circles overlap, and the
     * overlap takes center00's warp because it is tested first.
     */
    public PointF center00 = new PointF(0.15f, 0.15f);
    public PointF center01 = new PointF(0.15f, 0.85f);
    public PointF center02 = new PointF(0.85f, 0.15f);
    public PointF center03 = new PointF(0.85f, 0.85f);
    public PointF center04 = new PointF(0.5f, 0.15f);
    public PointF center05 = new PointF(0.5f, 0.85f);
    public int scaleLocation;
    /**
     * Suffixes line up across fields: radiusLocation03 feeds radius03 and belongs with
     * centerLocation03 and center03.
     */
    public int radiusLocation00;
    public int radiusLocation01;
    public int radiusLocation02;
    public int radiusLocation03;
    public int radiusLocation04;
    public int radiusLocation05;
    public int centerLocation00;
    public int centerLocation01;
    public int centerLocation02;
    public int centerLocation03;
    public int centerLocation04;
    public int centerLocation05;
    public int aspectRatioLocation;

    /**
     * The vertex shader passes coordinates through unchanged; all warping happens per fragment.
     */
    public MultiBulgeFilter() {
        // A center's y is compared with the corrected y, 0.5 + (y - 0.5) * aspectRatio. With
        // aspectRatio 2, center00's circle lies around texture y 0.325, since 0.5 + (0.325 - 0.5)
        // * 2 = 0.15, while the offset that percent scales is still measured from (0.15, 0.15) in
        // raw texture coordinates.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform highp float aspectRatio;\n" +
                "uniform highp vec2 center00;\n" +
                "uniform highp vec2 center01;\n" +
                "uniform highp vec2 center02;\n" +
                "uniform highp vec2 center03;\n" +
                "uniform highp vec2 center04;\n" +
                "uniform highp vec2 center05;\n" +
                "uniform highp float radius00;\n" +
                "uniform highp float radius01;\n" +
                "uniform highp float radius02;\n" +
                "uniform highp float radius03;\n" +
                "uniform highp float radius04;\n" +
                "uniform highp float radius05;\n" +
                "uniform highp float scale;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec2 textureCoordinateToUse;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist00 = distance(center00, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist01 = distance(center01, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist02 = distance(center02, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist03 = distance(center03, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist04 = distance(center04, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "    highp float dist05 = distance(center05, textureCoordinateToUse);\n" +
                "    textureCoordinateToUse = textureCoordinate;\n" +
                "    if (dist00 < radius00) {\n" +
                "        textureCoordinateToUse -= center00;\n" +
                "        highp float percent = 1.0 - ((radius00 - dist00) / radius00) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center00;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else if (dist01 < radius01) {\n" +
                "        textureCoordinateToUse -= center01;\n" +
                "        highp float percent = 1.0 - ((radius01 - dist01) / radius01) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center01;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else if (dist02 < radius02) {\n" +
                "        textureCoordinateToUse -= center02;\n" +
                "        highp float percent = 1.0 - ((radius02 - dist02) / radius02) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center02;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else if (dist03 < radius03) {\n" +
                "        textureCoordinateToUse -= center03;\n" +
                "        highp float percent = 1.0 - ((radius03 - dist03) / radius03) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center03;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else if (dist04 < radius04) {\n" +
                "        textureCoordinateToUse -= center04;\n" +
                "        highp float percent = 1.0 - ((radius04 - dist04) / radius04) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center04;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else if (dist05 < radius05) {\n" +
                "        textureCoordinateToUse -= center05;\n" +
                "        highp float percent = 1.0 - ((radius05 - dist05) / radius05) * scale;\n" +
                "        percent = percent * percent;\n" +
                "        \n" +
                "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
                "        textureCoordinateToUse += center05;\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    } else {\n" +
                "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );    \n" +
                "    }\n" +
                "}\n");
    }

    /**
     * Uniform names must match the shader source exactly. The location fields stay 0 until this
     * runs, so any setter called earlier passes location 0 to setFloat and setPoint.
     */
    @Override
    public void onInit() {
        // super.onInit compiles and links the program, so getProgram has a valid handle only from
        // here on.
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        radiusLocation00 = GLES20.glGetUniformLocation(getProgram(), "radius00");
        radiusLocation01 = GLES20.glGetUniformLocation(getProgram(), "radius01");
        radiusLocation02 = GLES20.glGetUniformLocation(getProgram(), "radius02");
        radiusLocation03 = GLES20.glGetUniformLocation(getProgram(), "radius03");
        radiusLocation04 = GLES20.glGetUniformLocation(getProgram(), "radius04");
        radiusLocation05 = GLES20.glGetUniformLocation(getProgram(), "radius05");
        centerLocation00 = GLES20.glGetUniformLocation(getProgram(), "center00");
        centerLocation01 = GLES20.glGetUniformLocation(getProgram(), "center01");
        centerLocation02 = GLES20.glGetUniformLocation(getProgram(), "center02");
        centerLocation03 = GLES20.glGetUniformLocation(getProgram(), "center03");
        centerLocation04 = GLES20.glGetUniformLocation(getProgram(), "center04");
        centerLocation05 = GLES20.glGetUniformLocation(getProgram(), "center05");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    /**
     * Re-sends the stored radii, scale and centers. aspectRatio is not part of this; it is sent
     * only from onOutputSizeChanged.
     */
    @Override
    public void onInitialized() {
        // The fields go back through the setters, so each value is stored again unchanged and
        // queued with the locations onInit just found.
        setRadii(radius00, radius01, radius02, radius03, radius04, radius05);
        setScale(scale);
        setCenters(center00, center01, center02, center03, center04, center05);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Both sizes are cast first so the ratio keeps its fraction: 720x1280 gives 1.777...,
        // where int division would give 1. Until the first call the uniform keeps GL's initial
        // zero, which makes every corrected y 0.5.
        aspectRatio = (float) height / (float) width;
        setFloat(aspectRatioLocation, aspectRatio);
    }

    /**
     * The fields keep the caller's PointF objects. Changing one of them afterwards reaches
     * setPoint only when setCenters is called again.
     */
    public final void setCenters(PointF newCenter00, PointF newCenter01, PointF newCenter02, PointF newCenter03, PointF newCenter04, PointF newCenter05) {
        // Argument order fixes priority: because the shader tests circles in an else-if chain,
        // newCenter00's circle wins wherever it overlaps a later one.
        center00 = newCenter00;
        center01 = newCenter01;
        center02 = newCenter02;
        center03 = newCenter03;
        center04 = newCenter04;
        center05 = newCenter05;
        setPoint(centerLocation00, center00);
        setPoint(centerLocation01, center01);
        setPoint(centerLocation02, center02);
        setPoint(centerLocation03, center03);
        setPoint(centerLocation04, center04);
        setPoint(centerLocation05, center05);
    }

    public void setRadii(float radius00, float radius01, float radius02, float radius03, float radius04, float radius05) {
        // The parameters shadow the fields, hence this.; the setFloat calls below read the
        // parameters, which hold the same values.
        this.radius00 = radius00;
        this.radius01 = radius01;
        this.radius02 = radius02;
        this.radius03 = radius03;
        this.radius04 = radius04;
        this.radius05 = radius05;
        setFloat(radiusLocation00, radius00);
        setFloat(radiusLocation01, radius01);
        setFloat(radiusLocation02, radius02);
        setFloat(radiusLocation03, radius03);
        setFloat(radiusLocation04, radius04);
        setFloat(radiusLocation05, radius05);
    }

    /**
     * Above 1 the base of the square can go negative: with scale 2, percent is 0 halfway in, so
     * that ring samples the center point itself, and it is 1 again at the center because (1 - 2)^2
     * = 1.
     */
    public void setScale(float newScale) {
        scale = newScale;
        setFloat(scaleLocation, scale);
    }
}
