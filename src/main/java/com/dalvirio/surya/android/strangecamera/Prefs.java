package com.dalvirio.surya.android.strangecamera;

import android.content.Context;

import app.settings.PreferenceStore;

/**
 * The filter flags StrangeCamera sets at start. They are kept as PreferenceStore's "sku_" flags,
 * which Filter.isAvailable reads, so a filter set here is unlocked.
 */
public class Prefs {

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceStore.setSkuPurchased(context, key, value);
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceStore.isSkuPurchased(context, key);
    }
}
