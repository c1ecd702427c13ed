/*
 * Builds the query parameters for an "ibeacon_act" log entry on top of QueryBuilder, which
 * supplies the context, the URI builder, the app id, the OS name and the terminal name.
 * appendParams writes fixed identity fields, an optional custom id and the advertising id pair. It
 * then calls appendPermissions, which turns notification, geo, beacon and Wi-Fi start state into
 * "1"/"0" flags. The location flag comes from getLocationPermission, which combines the geo start
 * flag from PermissionPrefs with runtime or manifest location permissions depending on the OS
 * level.
 */
package jp.evvetro.android.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.PackageUtil;

public final class IbeaconActLogEntity extends QueryBuilder {

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public IbeaconActLogEntity(Context context) {
        super(context);
    }

    // Location permission state for cp_loc_pm: "0" not requested or error, "2" not granted or geo detection stopped,
    // "3" granted, "4" background location not granted.
    private final String getLocationPermission(Context context) {
        // permissionState stays "0" except on the pre-6.0 path, where it becomes "2" once the
        // manifest requests a location permission. The outer catch returns it, so an exception on
        // the 6.0+ path reports "0".
        String permissionState = "0";
        // This default "2" is what the 6.0+ path returns when the geo start flag is off or the
        // fine location check is not PERMISSION_GRANTED (0).
        String result = "2";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系以上.");
                if (!PermissionPrefs.INSTANCE.isGeoareaStartFlag(context) || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] ジオ検知起動していない or ACCESS_FINE_LOCATION : 許可しない.");
                } else {
                    Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] ジオ検知起動中 & ACCESS_FINE_LOCATION : 許可.");
                    // Only Android 10+ also checks background location: denied gives "4" and
                    // granted gives "3". On 6.0 through 9 a granted fine location with geo running
                    // falls through to "3".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] Android 10系以上.");
                        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                            Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] ACCESS_BACKGROUND_LOCATION : 許可しない.");
                            return "4";
                        }
                        Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] ACCESS_BACKGROUND_LOCATION : 許可.");
                        return "3";
                    }
                    result = "3";
                }
            } else {
                Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系未満.");
                // Before 6.0 the code cannot check a runtime grant, so it asks whether the
                // manifest requests the permission. Flag 4096 is PackageManager.GET_PERMISSIONS,
                // which fills requestedPermissions, and either fine or coarse location counts.
                PackageManager packageManager = context.getPackageManager();
                try {
                    for (String permission : packageManager.getPackageInfo(context.getPackageName(), 4096).requestedPermissions) {
                        if (Intrinsics.areEqual("android.permission.ACCESS_FINE_LOCATION", permission) || Intrinsics.areEqual("android.permission.ACCESS_COARSE_LOCATION", permission)) {
                            permissionState = "2";
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger logger = Logger.instance;
                    logger.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] error : " + e.getLocalizedMessage());
                }
                if (Intrinsics.areEqual("0", permissionState)) {
                    Logger.instance.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] Android 6系未満で位置情報パーミッション存在しない or 何らかのエラー発生.");
                    return permissionState;
                } else if (!PermissionPrefs.INSTANCE.isGeoareaStartFlag(context)) {
                    return "2";
                }
                result = "3";
            }
        } catch (Exception e) {
            Logger logger = Logger.instance;
            logger.logDebug("[PPUserStatisticsLogEntity][getLocationPermission] error : " + e.getLocalizedMessage());
            result = permissionState;
        }
        return result;
    }

    private final String getExId() {
        return SettingsSharedPreferences.instance.getCustomId(getContext());
    }

    private final void appendPermissions() {
        String pushPermission;
        String bluetoothPermission;
        // Location is computed first, but the four flags are always appended in the fixed order
        // cp_rmt_pm, cp_loc_pm, cp_bl_pm, cp_wf_pm.
        String locationPermission = getLocationPermission(getContext());
        if (SettingsSharedPreferences.instance.isActiveNotification(getContext())) {
            pushPermission = "1";
        } else {
            pushPermission = "0";
        }
        if (PermissionPrefs.INSTANCE.isBeaconStartFlag(getContext())) {
            bluetoothPermission = "1";
        } else {
            bluetoothPermission = "0";
        }
        // Written as a default-then-override, yet it yields the same "1"/"0" mapping as the push
        // and Bluetooth flags.
        String wifiPermission = "1";
        if (!PermissionPrefs.INSTANCE.isWifiStartFlag(getContext())) {
            wifiPermission = "0";
        }
        getUriBuilder().appendQueryParameter("cp_rmt_pm", pushPermission);
        getUriBuilder().appendQueryParameter("cp_loc_pm", locationPermission);
        getUriBuilder().appendQueryParameter("cp_bl_pm", bluetoothPermission);
        getUriBuilder().appendQueryParameter("cp_wf_pm", wifiPermission);
        Logger logger = Logger.instance;
        logger.logDebug("[PPUserStatisticsLogEntity][appendPushAndQup] PushPermission：" + pushPermission + ", LocationPremission：" + locationPermission + ", BluetoothPermission：" + bluetoothPermission + ", WiFiPermission：" + wifiPermission);
    }

    @Override
    public String getTypeName() {
        return "ibeacon_act";
    }

    @Override
    public void appendParams() {
        getUriBuilder().appendQueryParameter("cp_tccm", getAppId());
        getUriBuilder().appendQueryParameter("cp_act", "USER");
        getUriBuilder().appendQueryParameter("cp_os", getOsName());
        getUriBuilder().appendQueryParameter("cp_ter", getTerminalName());
        String exId = getExId();
        // TextUtils.isEmpty treats null and "" alike, so ex_id is left out whenever no custom id
        // is stored.
        if (!TextUtils.isEmpty(exId)) {
            getUriBuilder().appendQueryParameter("ex_id", exId);
        }
        // The pair's first value goes to adid and its second to ad_tracking_limit, both appended
        // even if empty.
        StringHolder googleAdInfo = PackageUtil.INSTANCE.getGoogleAdInfo(getContext());
        getUriBuilder().appendQueryParameter("adid", googleAdInfo.getFirst());
        getUriBuilder().appendQueryParameter("ad_tracking_limit", googleAdInfo.getSecond());
        // Permission flags are appended after all identity and ad parameters.
        appendPermissions();
    }
}
