/*
 * Reads and writes a few app settings in one private SharedPreferences file, "static_preference",
 * always through the application context. Setters are synchronized on the class and use apply,
 * which updates memory at once and writes to disk in the background; getters fall back to 0 or
 * false when a key is absent.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    public enum TutorialFlag {
        DidShowTutorialDialog
    }

    public static int getFilterIndex(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        return prefs.getInt("filter_index", 0);
    }

    public static synchronized void setFilterIndex(Context context, int value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        prefs.edit().putInt("filter_index", value).apply();
    }

    public static int getLastPictureOrientation(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        return prefs.getInt("last_picture_orientation", 0);
    }

    public static synchronized void setLastPictureOrientation(Context context, int value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        prefs.edit().putInt("last_picture_orientation", value).apply();
    }

    /** The phone's turn (0, 90, 180 or 270) when the last picture was taken. */
    public static void saveCaptureSetting(Context context, int orientation) {
        setLastPictureOrientation(context, orientation);
    }

    /**
     * The key is "sku_" plus the SKU, e.g. "filters" reads "sku_filters"; a SKU never written
     * reads as false.
     */
    public static boolean isSkuPurchased(Context context, String sku) {
        String key = "sku_" + sku;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Builds the same "sku_" key as isSkuPurchased, so both must keep that prefix in step.
     */
    public static synchronized void setSkuPurchased(Context context, String sku, boolean value) {
        String key = "sku_" + sku;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("static_preference", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).apply();
    }
}
