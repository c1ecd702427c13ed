package com.dalvirio.surya.android.strangecamera;

import android.content.Context;

/**
 * What the app sets up once at start, from StrangeCamera.onCreate, after logging and the free
 * filters.
 */
public class AppInitializer {

    public static void init(Context context) {
        // Billing (BillingManager), remote config (RemoteConfigHolder) and ads are started here
        // once their classes are in the build.
    }
}
