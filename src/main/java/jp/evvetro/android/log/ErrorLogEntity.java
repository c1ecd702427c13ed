/*
 * Builds the query for an error log row from an SdkException, an optional extra message and a
 * snapshot of device state. appendParams sends a fixed action name, "1"/"0" flags for location,
 * push, Bluetooth and Wi-Fi state and for which services were started, the network type and
 * storage figures, and then the exception's stack trace, code, name and message. Each probe
 * catches its own exceptions and falls back to "0" (or null for storage), so one failing check
 * does not stop the rest of the row. A null exception makes its four values null before they go
 * through orEmpty.
 */
package jp.evvetro.android.log;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import jp.evvetro.android.config.DiskStats;
import jp.evvetro.android.error.exception.SdkException;
import jp.evvetro.android.util.LocationUtil;
import jp.evvetro.android.util.NetworkInfoUtil;
import jp.evvetro.android.util.PackageUtil;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ErrorLogEntity extends QueryBuilder {
    public static final Companion Companion = new Companion(null);
    private final String additionalMsg;
    /**
     * May be null, and every getter that reads it returns null in that case.
     */
    private final SdkException exception;

    public ErrorLogEntity(Context context, SdkException exception, String additionalMsg) {
        super(context);
        this.exception = exception;
        this.additionalMsg = additionalMsg;
    }

    /**
     * Same as the three-argument form with no extra message, so getErrorMessage returns the
     * exception message alone.
     */
    public ErrorLogEntity(Context context, SdkException exception) {
        super(context);
        this.exception = exception;
        this.additionalMsg = null;
    }

    // LogCreateHandler copies the shared values into the error row under these names.
    public final String getRandom() {
        return getRandomValue();
    }

    public final String getAppKey() {
        return getAppAuthKey();
    }

    public final String getCampaignApp() {
        return getAppName();
    }

    public final String getCampaignTime() {
        return getTime();
    }

    public final String getCampaignDate() {
        return getDate();
    }

    public final String getCampaignTccm() {
        return getAppId();
    }

    /**
     * Fixed action name sent as cp_act for every error row.
     */
    private final String getErrorActionName() {
        return "ppm2_error";
    }

    @Override
    public String getTypeName() {
        return "error";
    }

    /**
     * Only the four values taken from the exception go through orEmpty; the storage values are
     * passed as returned, including null. duplicate_count is always sent as 0 from here.
     */
    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_tccm", getAppId());
        getUriBuilder().appendQueryParameter("cp_act", getErrorActionName());
        getUriBuilder().appendQueryParameter("cp_loc_pm", getLocationPermission());
        getUriBuilder().appendQueryParameter("cp_sdk_push_pm", getSdkPushPermission());
        getUriBuilder().appendQueryParameter("cp_bl_pm", getBluetoothPermission());
        getUriBuilder().appendQueryParameter("cp_wf_pm", getWifiPermission());
        getUriBuilder().appendQueryParameter("sdk_started", getSdkStarted());
        getUriBuilder().appendQueryParameter("beacon_started", getBeaconStarted());
        getUriBuilder().appendQueryParameter("geoarea_started", getGeoareaStarted());
        getUriBuilder().appendQueryParameter("wifi_started", getWifiStarted());
        getUriBuilder().appendQueryParameter("network_state", getNetworkState());
        getUriBuilder().appendQueryParameter("total_storage_capacity", getTotalStorageCapacity());
        getUriBuilder().appendQueryParameter("free_storage_capacity", getFreeStorageCapacity());
        Uri.Builder uriBuilder = getUriBuilder();
        QueryBuilder.Companion companion = QueryBuilder.Companion;
        uriBuilder.appendQueryParameter("stack_trace", companion.orEmpty(getStackTrace()));
        getUriBuilder().appendQueryParameter("error_code", companion.orEmpty(getErrorCode()));
        getUriBuilder().appendQueryParameter("error_name", companion.orEmpty(getErrorName()));
        getUriBuilder().appendQueryParameter("error_message", companion.orEmpty(getErrorMessage()));
        getUriBuilder().appendQueryParameter("duplicate_count", "0");
    }

    /**
     * Either fine or coarse location permission is enough to ask LocationUtil for its status
     * string. With neither permission, or if that call throws, the result is "0".
     */
    public final String getLocationPermission() {
        PackageUtil packageUtil = PackageUtil.INSTANCE;
        if (packageUtil.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") || packageUtil.hasPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")) {
            try {
                return LocationUtil.instance.getLocationStatus(getContext());
            } catch (Exception e) {
            }
        }
        return "0";
    }

    public final String getSdkPushPermission() {
        try {
            if (SettingsSharedPreferences.instance.isActiveNotification(getContext())) {
                return "1";
            }
            return "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Returns "1" only when the build version number is at least 443, both Bluetooth permissions
     * are held, and a default adapter exists and is enabled. The value therefore reflects the
     * adapter being on, not just the grant. Any exception returns "0".
     */
    public final String getBluetoothPermission() {
        String permission = "0";
        try {
            if (PackageUtil.INSTANCE.getBuildVersionNumber() < 443) {
                return permission;
            }
            PackageUtil packageUtil = PackageUtil.INSTANCE;
            if (packageUtil.hasPermission(getContext(), "android.permission.BLUETOOTH") && packageUtil.hasPermission(getContext(), "android.permission.BLUETOOTH_ADMIN")) {
                // getDefaultAdapter returns null on devices without Bluetooth, which is why null
                // is checked before isEnabled.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                    permission = "1";
                }
            }
            return permission;
        } catch (Exception e) {
            return permission;
        }
    }

    /**
     * Needs both Wi-Fi permissions, then returns "1" only if the wifi system service is a
     * WifiManager with Wi-Fi enabled. A service of any other type is treated as absent.
     */
    public final String getWifiPermission() {
        PackageUtil packageUtil = PackageUtil.INSTANCE;
        if (packageUtil.hasPermission(getContext(), "android.permission.ACCESS_WIFI_STATE") && packageUtil.hasPermission(getContext(), "android.permission.CHANGE_WIFI_STATE")) {
            try {
                Object systemService = getContext().getApplicationContext().getSystemService("wifi");
                if (!(systemService instanceof WifiManager)) {
                    systemService = null;
                }
                // By this point the value is a WifiManager or null, so the cast cannot throw.
                WifiManager wifiManager = (WifiManager) systemService;
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    return "1";
                }
            } catch (Exception e) {
            }
        }
        return "0";
    }

    /**
     * The four started flags read PermissionPrefs and map true to "1"; false or any exception
     * gives "0".
     */
    public final String getSdkStarted() {
        try {
            if (PermissionPrefs.INSTANCE.isServiceStartFlag(getContext())) {
                return "1";
            }
            return "0";
        } catch (Exception e) {
            return "0";
        }
    }

    public final String getBeaconStarted() {
        try {
            if (PermissionPrefs.INSTANCE.isBeaconStartFlag(getContext())) {
                return "1";
            }
            return "0";
        } catch (Exception e) {
            return "0";
        }
    }

    public final String getGeoareaStarted() {
        try {
            if (PermissionPrefs.INSTANCE.isGeoareaStartFlag(getContext())) {
                return "1";
            }
            return "0";
        } catch (Exception e) {
            return "0";
        }
    }

    public final String getWifiStarted() {
        try {
            if (PermissionPrefs.INSTANCE.isWifiStartFlag(getContext())) {
                return "1";
            }
            return "0";
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Sends the network type as a decimal string, or "0" if the lookup throws.
     */
    public final String getNetworkState() {
        String state = "0";
        try {
            return String.valueOf(NetworkInfoUtil.INSTANCE.getNetworkType(getContext()));
        } catch (Exception e) {
            return state;
        }
    }

    /**
     * Total size from DiskStats as a decimal string, or null rather than "0" if the lookup throws.
     * getFreeStorageCapacity does the same for available space.
     */
    public final String getTotalStorageCapacity() {
        String capacity = null;
        try {
            return String.valueOf(DiskStats.INSTANCE.getTotalKilobytes());
        } catch (Exception e) {
            return capacity;
        }
    }

    public final String getFreeStorageCapacity() {
        String capacity = null;
        try {
            return String.valueOf(DiskStats.INSTANCE.getAvailableKilobytes());
        } catch (Exception e) {
            return capacity;
        }
    }

    /**
     * Joins the exception name and each non-null frame with the literal text "%2d", which is
     * appended as is and never used as a format. Example: a name with two frames gives
     * name%2dframe1%2dframe2.
     */
    public final String getStackTrace() {
        if (this.exception == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        sb.append(this.exception.getExceptionName());
        for (StackTraceElement stackTraceElement : this.exception.getStackTrace()) {
            if (stackTraceElement != null) {
                sb.append("%2d");
                sb.append(stackTraceElement.toString());
            }
        }
        return sb.toString();
    }

    /**
     * The numeric code as a decimal string, for example "7400" for a network failure.
     */
    public final String getErrorCode() {
        SdkException exception = this.exception;
        return exception == null ? null : String.valueOf(exception.getCode());
    }

    public final String getErrorName() {
        SdkException exception = this.exception;
        return exception == null ? null : exception.getExceptionName();
    }

    /**
     * With an extra message, the two are joined by a newline: "read timed out" and "retry 2" give
     * "read timed out\nretry 2". Without one, the exception message is returned unchanged.
     */
    public final String getErrorMessage() {
        if (this.exception == null) {
            return null;
        }
        String additionalMsg = this.additionalMsg;
        if (additionalMsg != null) {
            StringBuilder sb = new StringBuilder(this.exception.getMessage());
            sb.append("\n");
            sb.append(additionalMsg);
            return sb.toString();
        }
        return this.exception.getMessage();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
