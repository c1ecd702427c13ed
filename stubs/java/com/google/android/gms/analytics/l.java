package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: keeps the screen name and logs each hit instead of
 * sending it (no analytics service here).
 */
public class l {

    public final String trackingId;
    public String screenName;

    l(String trackingId) {
        this.trackingId = trackingId;
    }

    /** setScreenName */
    public void b(String screenName) {
        this.screenName = screenName;
    }

    /** send */
    public void a(Map<String, String> hit) {
        Log.d("Analytics", trackingId + " " + screenName + " " + hit);
    }
}
