/*
 * Holds the int constant NONE, which is set to zero in a static initializer.
 */
package app.ui.dialog;

public class HexConstants {
    public static final int NONE;

    static {
        NONE = 0;
        "0123456789abcdef".toCharArray();
    }
}
