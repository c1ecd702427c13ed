/*
 * Holds the Wi-Fi detection settings in memory: the enabled flag, arrive and depart times, and a
 * Wi-Fi availability flag. The constructor reads all four values once from PermissionPrefs and
 * SettingsSharedPreferences. After that, the setters only change fields and write nothing back.
 * wifiAvailable has no setter, so it keeps its constructor value for the object's lifetime.
 */
package jp.evvetro.android.wifi;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;

public final class WifiSettings {
    public static final WifiSettings.Companion Companion = new WifiSettings.Companion(null);
    /**
     * Filled from getWifiLowScanInterval, while departTime comes from getWifiHighScanInterval.
     */
    private long arriveTime;
    private boolean enabled;
    private long departTime;
    private boolean wifiAvailable;

    public final void setArriveTime(long arriveTime){
        this.arriveTime = arriveTime;
    }

    public final void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public final boolean getEnabled(){
        return this.enabled;
    }

    public final long getArriveTime(){
        return this.arriveTime;
    }

    public final void setDepartTime(long departTime){
        this.departTime = departTime;
    }

    public final long getDepartTime(){
        return this.departTime;
    }

    public final boolean getWifiAvailable(){
        return this.wifiAvailable;
    }

    // Initial values are read from the stored preferences.
    public WifiSettings(Context context){
        Intrinsics.checkParameterIsNotNull(context, "context");
        PermissionPrefs permissionPrefs = PermissionPrefs.INSTANCE;
        // This stored flag lets WifiDetector.restartIfEnabled restart the service after the object
        // is rebuilt.
        this.enabled = permissionPrefs.isWifiStartFlag(context);
        SettingsSharedPreferences settingsPrefs = SettingsSharedPreferences.INSTANCE;
        this.arriveTime = settingsPrefs.getWifiLowScanInterval(context);
        this.departTime = settingsPrefs.getWifiHighScanInterval(context);
        // The only source of wifiAvailable, because no setter exists.
        this.wifiAvailable = settingsPrefs.isWifiCreateSendDetectLog(context);
    }

    public static final class Companion {
        private Companion(){}

        public Companion(DefaultConstructorMarker marker){
            this();
        }
    }
}
