/*
 * Holds on/off flags in the "pp_permission_data" preference group through SharedPrefsHelper, one
 * key per flag, written by setters or enable/disable pairs and read by matching is-methods. Flags
 * cover service start, error log, background permission requests, start flags for beacon, geoarea
 * and wifi, remote-stop flags for ppsdk, beacon, geoarea, wifi and time push, and start-permission
 * flags for ppsdk, beacon, geoarea and wifi. A reader and its writer are tied only by repeating
 * the same key string, and the class stores each flag without checking how they relate to each
 * other.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionPrefs {
    /**
     * The final instance methods are called through this object and the static ones through the
     * class, so one flag can need both styles of call.
     */
    public static final PermissionPrefs INSTANCE = new PermissionPrefs();

    private PermissionPrefs() { }

    /**
     * Writer of the service start flag; isServiceStartFlag reads the same key.
     */
    public final void setServiceStartFlag(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_service_start_flag", flag);
    }

    /**
     * Static reader of the service start flag written by the instance method above.
     */
    public static boolean isServiceStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_service_start_flag");
    }

    /**
     * Instance setter paired with the static isRemoteStopPpsdk below; both use
     * "pp_remote_stop_ppsdk_flag".
     */
    public final void setRemoteStopPpsdk(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag", flag);
    }

    /**
     * Reads the key setRemoteStopPpsdk writes.
     */
    public static boolean isRemoteStopPpsdk(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag");
    }

    /**
     * Error log flag; isErrorLog reads the same key.
     */
    public final void setErrorLog(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_error_log", flag);
    }

    public static boolean isErrorLog(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_error_log");
    }

    /**
     * Both accessors of the background permission request flag are static.
     */
    public static void setBackgroundPermissionRequest(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_background_permission_request_flag", flag);
    }

    /**
     * Reads the key setBackgroundPermissionRequest writes.
     */
    public static boolean isBackgroundPermissionRequest(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_background_permission_request_flag");
    }

    /**
     * enableBeaconStart and disableBeaconStart write fixed true and false to
     * "pp_beacon_start_flag", the key isBeaconStartFlag reads; there is no setter taking a boolean
     * for it.
     */
    public final void enableBeaconStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_beacon_start_flag", true);
    }

    public final void disableBeaconStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_beacon_start_flag", false);
    }

    /**
     * Reads the value last written by enable or disable; before either runs, the result is
     * whatever getBoolean2 gives for a missing key.
     */
    public static boolean isBeaconStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_beacon_start_flag");
    }

    /**
     * Remote stop of beacon uses its own key, independent of the start flag, so both can be true
     * at once; it is read by isRemoteStopBeacon further down.
     */
    public final void setRemoteStopBeacon(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag", flag);
    }

    /**
     * Same enable/disable pattern as the beacon start flag, on "pp_geoarea_start_flag".
     */
    public final void enableGeoareaStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", true);
    }

    public final void disableGeoareaStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", false);
    }

    public static boolean isGeoareaStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_geoarea_start_flag");
    }

    /**
     * Geoarea remote stop, read by isRemoteStopGeoarea.
     */
    public final void setRemoteStopGeoarea(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag", flag);
    }

    /**
     * Same enable/disable pattern on "pp_wifi_start_flag".
     */
    public final void enableWifiStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_wifi_start_flag", true);
    }

    public final void disableWifiStart(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_wifi_start_flag", false);
    }

    public static boolean isWifiStartFlag(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_wifi_start_flag");
    }

    /**
     * Wifi remote stop, read by isRemoteStopWifi.
     */
    public final void setRemoteStopWifi(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag", flag);
    }

    /**
     * Time push has a remote-stop flag but no start flag or start-permission flag here.
     */
    public final void setRemoteStopTimePush(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_remote_stop_time_push_flag", flag);
    }

    /**
     * The four start-permission setters are static and write one key each; their readers are the
     * isStartPermissions methods at the end.
     */
    public static void setStartPermissionsPpsdk(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag", flag);
    }

    public static void setStartPermissionsBeacon(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_start_permissions_beacon_flag", flag);
    }

    public static void setStartPermissionsGeoarea(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_start_permissions_geoarea_flag", flag);
    }

    public static void setStartPermissionsWifi(Context context, boolean flag) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPrefsHelper.instance.setBoolean(context, "pp_permission_data", "pp_start_permissions_wifi_flag", flag);
    }

    /**
     * All remote-stop readers here are static while every remote-stop setter is an instance
     * method, so writes go through INSTANCE and reads through the class.
     */
    public static boolean isRemoteStopBeacon(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_remote_stop_beacon_flag");
    }

    public static boolean isRemoteStopGeoarea(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_remote_stop_geoarea_flag");
    }

    public static boolean isRemoteStopWifi(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_remote_stop_wifi_flag");
    }

    /**
     * Reads the time push remote-stop key written by setRemoteStopTimePush.
     */
    public static boolean isRemoteStopTimePush(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_remote_stop_time_push_flag");
    }

    /**
     * Readers for the start-permission flags, one key each, matching the static setters above.
     */
    public static boolean isStartPermissionsPpsdk(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_start_permissions_ppsdk_flag");
    }

    public static boolean isStartPermissionsBeacon(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_start_permissions_beacon_flag");
    }

    public static boolean isStartPermissionsGeoarea(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_start_permissions_geoarea_flag");
    }

    public static boolean isStartPermissionsWifi(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefsHelper.instance.getBoolean2(context, "pp_permission_data", "pp_start_permissions_wifi_flag");
    }
}
