package com.dalvirio.surya.android.strangecamera;

/**
 * Build flavour switches.
 */
public class DebugFlags {

    /** A premium build leaves out the settings rows that promote the app (share, app list, ...). */
    public static final boolean isPremium = false;
}
