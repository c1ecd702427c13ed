package app.filter.warp;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Six eyes: the band of the picture where the eyes sit (y 0.30 to 0.45) is repeated three times
 * from y 0.15 to 0.60, so each of its two eyes shows three times. The rest passes through.
 */
public class EyeEffect extends GPUImageFilter {

    public EyeEffect() {
        super(NO_FILTER_VERTEX_SHADER, "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main(){\n" +
                "   highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
                "   if (textureCoordinate.y >= 0.15 && textureCoordinate.y < 0.60) {\n" +
                "     textureCoordinateToUse.y = 0.30 + mod(textureCoordinate.y - 0.15, 0.15);\n" +
                "   }\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
                "}\n");
    }
}
