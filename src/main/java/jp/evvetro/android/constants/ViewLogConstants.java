/*
 * Singleton holding three view-log key strings; getKeys returns the shared static array itself, so
 * any edit to it is seen everywhere.
 */
package jp.evvetro.android.constants;

public final class ViewLogConstants {
    public static final ViewLogConstants instance = new ViewLogConstants();
    public static final ViewLogConstants INSTANCE = instance;

    private static final String[] keys = {"vl_user", "vl_area", "vl_error"};

    private ViewLogConstants() {
    }

    public final String[] getKeys() {
        return keys;
    }
}
