package com.dalvirio.surya.android.strangecamera;

/**
 * Build-time settings of the app.
 */
public class AppConfig {

    /** Whether DebugLog writes anything (StrangeCamera passes it to DebugLog.init). */
    public static final boolean LOG_ENABLED = true;
}
