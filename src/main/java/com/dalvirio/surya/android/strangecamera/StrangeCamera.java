/*
 * Application class that prepares the process at startup and offers a shared analytics screen
 * tracker. attachBaseContext installs multidex first. onCreate then starts logging, writes a fixed
 * set of boolean feature flags into Prefs, and passes the application context to
 * AppInitializer.init and com.d.a.c.a. Screens call the static trackScreen, which builds one
 * analytics Tracker per enum key on first use and caches it in a static map shared by all callers.
 */
package com.dalvirio.surya.android.strangecamera;

import android.content.Context;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import app.ui.dialog.DebugLog;

import java.util.HashMap;

/**
 * Application.
 *
 */
public class StrangeCamera extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, lets classes held in secondary dex files load
        // once later startup code reaches them.
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logging is initialized before the feature flags and initializers that follow.
        DebugLog.init("strange_camera", AppConfig.LOG_ENABLED);
        enableFeatures();
        AppInitializer.init(getApplicationContext());
        com.d.a.c.a(getApplicationContext());
        // Any Throwable is swallowed, so failing to load the class never stops application
        // startup.
        try {
            // Forces the AsyncTask class to be loaded here.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ex) {
        }
    }

    /**
     * Writes true for the first group of flags on every launch, overwriting whatever was stored.
     * The second group is written only when the "filters" flag already reads true. Nothing here
     * sets a flag to false.
     */
    private void enableFeatures() {
        Prefs.putBoolean(getApplicationContext(), "titan", true);
        Prefs.putBoolean(getApplicationContext(), "mouth", true);
        Prefs.putBoolean(getApplicationContext(), "cheeks", true);
        Prefs.putBoolean(getApplicationContext(), "square", true);
        Prefs.putBoolean(getApplicationContext(), "pentagon", true);
        Prefs.putBoolean(getApplicationContext(), "dinosaur", true);
        Prefs.putBoolean(getApplicationContext(), "alien", true);
        Prefs.putBoolean(getApplicationContext(), "center", true);
        Prefs.putBoolean(getApplicationContext(), "witch", true);
        Prefs.putBoolean(getApplicationContext(), "fortwo", true);
        Prefs.putBoolean(getApplicationContext(), "forthree", true);
        if (Prefs.getBoolean(getApplicationContext(), "filters")) {
            Prefs.putBoolean(getApplicationContext(), "longer", true);
            Prefs.putBoolean(getApplicationContext(), "nose", true);
            Prefs.putBoolean(getApplicationContext(), "forehead", true);
            Prefs.putBoolean(getApplicationContext(), "droopy", true);
            Prefs.putBoolean(getApplicationContext(), "strong", true);
            Prefs.putBoolean(getApplicationContext(), "fish", true);
            Prefs.putBoolean(getApplicationContext(), "ugly", true);
        }
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum Tracker {
        // Tracker used only in this app.
        APP_TRACKER
    }

    /**
     * Static cache keyed by the enum, so at most one Tracker per key exists for the life of the
     * process.
     */
    private static HashMap<Tracker, com.google.android.gms.analytics.Tracker> trackers = new HashMap<Tracker, com.google.android.gms.analytics.Tracker>();

    /**
     * Synchronized so two threads asking for a missing key at the same time create and store just
     * one Tracker. Later calls return the cached instance.
     */
    synchronized static private com.google.android.gms.analytics.Tracker getTracker(Context context, Tracker trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            com.google.android.gms.analytics.Tracker t = ga.newTracker("UA-00000000-0");
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * Takes the cached APP_TRACKER, sets the screen name on it and sends one screen-view hit per
     * call.
     */
    public static void trackScreen(Context context, String screenName) {
        com.google.android.gms.analytics.Tracker tracker = getTracker(context, Tracker.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
