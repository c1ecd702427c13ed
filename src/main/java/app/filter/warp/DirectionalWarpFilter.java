/*
 * Fragment shader that mirrors or folds texture coordinates according to the integer direction
 * uniform. Mode 1 folds x about 0.5, mode 2 folds y, mode 3 shifts y toward the middle and mirrors
 * x in two quadrants, and mode 4 refills the whole height from its middle half; any other value
 * samples unchanged. Direction is the only uniform the Java side looks up and sets, kept in a
 * field and re-sent after init.
 */
package app.filter.warp;

import android.opengl.GLES20;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class DirectionalWarpFilter extends GPUImageFilter {
    /**
     * Defaults to mode 1: a pixel at x 0.2 samples x 0.8, so the half with x above 0.5 appears on
     * both sides.
     */
    public int direction = 1;
    public int directionLocation;

    public DirectionalWarpFilter() {
        // In mode 3 every y moves 0.25 toward the middle, into 0.25 to 0.75, and x is mirrored
        // where x and y lie on different sides of 0.5: (0.8, 0.3) samples (0.2, 0.55) and (0.3,
        // 0.8) samples (0.7, 0.55). In mode 4, y 0.1 and 0.4 both sample 0.35, and 0.6 and 0.9
        // both sample 0.65, so each half of the output shows one quarter band followed by its
        // mirror.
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
                "uniform int direction;\n" +
                "void main(){\n" +
                "   highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
                "   highp float dist = distance(center, textureCoordinateToUse);\n" +
                "   textureCoordinateToUse = textureCoordinate;\n" +
                "   if (direction == 1) {\n" +
                "       if (textureCoordinateToUse.x > 0.5) {\n" +
                "           textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "       } else {\n" +
                "           textureCoordinateToUse.x =  1.0 - textureCoordinateToUse.x;\n" +
                "       }\n" +
                "   } else if (direction == 2) {\n" +
                "       if (textureCoordinateToUse.y > 0.5) {\n" +
                "           textureCoordinateToUse.y = textureCoordinateToUse.y;\n" +
                "       } else {\n" +
                "           textureCoordinateToUse.y =  1.0 - textureCoordinateToUse.y;\n" +
                "       }\n" +
                "   } else if (direction == 3) {\n" +
                "       if (textureCoordinateToUse.x > 0.5) {\n" +
                "           if (textureCoordinateToUse.y > 0.5) {\n" +
                "               textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "               textureCoordinateToUse.y = textureCoordinateToUse.y - 0.25;\n" +
                "           } else {\n" +
                "               textureCoordinateToUse.x = 1.0 - textureCoordinateToUse.x;\n" +
                "               textureCoordinateToUse.y = textureCoordinateToUse.y + 0.25;\n" +
                "           }\n" +
                "       } else {\n" +
                "           if (textureCoordinateToUse.y > 0.5) {\n" +
                "               textureCoordinateToUse.x = 1.0 - textureCoordinateToUse.x;\n" +
                "               textureCoordinateToUse.y = textureCoordinateToUse.y - 0.25;\n" +
                "           } else {\n" +
                "               textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "               textureCoordinateToUse.y = textureCoordinateToUse.y + 0.25;\n" +
                "           }\n" +
                "       }\n" +
                "   } else if (direction == 4) {\n" +
                "       if (textureCoordinateToUse.y < 0.25) {\n" +
                "           textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "           textureCoordinateToUse.y = textureCoordinateToUse.y + 0.25;\n" +
                "       } else if (textureCoordinateToUse.y < 0.50) {\n" +
                "           textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "           textureCoordinateToUse.y = textureCoordinateToUse.y * -1.0 + 0.75;\n" +
                "       } else if (textureCoordinateToUse.y < 0.75) {\n" +
                "           textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "           textureCoordinateToUse.y = textureCoordinateToUse.y * -1.0 + 1.25;\n" +
                "       } else {\n" +
                "           textureCoordinateToUse.x = textureCoordinateToUse.x;\n" +
                "           textureCoordinateToUse.y = textureCoordinateToUse.y - 0.25;\n" +
                "       }\n" +
                "   }\n" +
                "   lowp vec4 outputColor = texture2D (inputImageTexture, textureCoordinateToUse);\n" +
                "   gl_FragColor = outputColor;\n" +
                "}\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        // direction is declared int in the shader, which is why setDirection goes through
        // setInteger rather than setFloat.
        directionLocation = GLES20.glGetUniformLocation(getProgram(), "direction");
    }

    @Override
    public void onInitialized() {
        // Re-sends the stored mode with the location just found; a setDirection call made before
        // onInit had queued location 0.
        setDirection(direction);
    }

    /**
     * setInteger queues the location and value current at this moment, even if directionLocation
     * changes later.
     */
    public void setDirection(final int newDirectionValue) {
        // The field keeps the mode so that onInitialized can send it again.
        direction = newDirectionValue;
        setInteger(directionLocation, newDirectionValue);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Only defers to the base class; no uniform this class sets depends on the output size.
        super.onOutputSizeChanged(width, height);
    }
}
