package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics' entry point (GoogleAnalytics, under the name its callers use):
 * play-services-analytics' implementation is not served here. Hands out one tracker per id.
 */
public class g {

    private static g instance;

    public static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /** newTracker(trackingId) */
    public l a(String trackingId) {
        return new l(trackingId);
    }
}
