/*
 * Persists server-supplied app configuration in the SharedPreferences file "pp_app_config" and
 * reads it back with fixed defaults. saveAppConfigData walks one AppConfig and consults its
 * response state map for each key. It hands each field in turn to a typed save helper, which
 * writes, removes or leaves the key according to that state and a caller-computed range check.
 * Getters read the same keys, return a built-in default when a key is absent, and several turn
 * second-based intervals into milliseconds. transferExistingAppConfig moves values stored under
 * older pp_ key names to the current names, and a few helpers keep local counters, the raw config
 * text and request metadata in the same file.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import common.util.text.log.LogHelper;
import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.Logger;

public final class AppConfigSharedPreferences {

    /**
     * Single shared instance. The constructor is private, so instance methods are reached through
     * INSTANCE, while the static getters need no instance at all.
     */
    public static final AppConfigSharedPreferences INSTANCE = new AppConfigSharedPreferences();
    private AppConfigSharedPreferences() {
        super();
    }

    /**
     * Maps the two legacy key names accepted by getLongConfigParam to the keys saveAppConfigData
     * writes. Any other name, including the current names themselves such as
     * "vl_area_get_interval", yields null.
     */
    private static String convertLegacyKey(String key) {
        switch (key) {
            case "send_log_task_interval": return "vl_log_send_interval";
            case "vl_area_interval": return "vl_area_get_interval";
            default: return null;
        }
    }

    /**
     * Writes an int only when its response state is SET_VALUE and isValueValid holds. NULL_VALUE
     * removes the key so getters return their defaults. NO_KEY and an absent map entry keep
     * whatever was stored before.
     */
    private void saveIntConfigParam(
            Context context, Map<String, AppConfig.ResponseState> responseStateMap, String key, int value, boolean isValueValid) {
        AppConfig.ResponseState responseState = responseStateMap.get(key);
        // Returning here is required: switching on a null enum reference throws
        // NullPointerException, so a key missing from the map must be filtered out before the
        // switch.
        if (responseState == null) {
            Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
            return;
        }

        switch (responseState) {
            case SET_VALUE:
                // The caller computes isValueValid from the raw server value, while value may
                // already have been adjusted upward. A false flag leaves the previously stored
                // value untouched rather than removing it.
                if (isValueValid) {
                    SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", key, value);
                    Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(" を保存.").toString());
                } else {
                    Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(": 設定値範囲以外のため保存しない.").toString());
                }
                break;
            case NULL_VALUE:
                SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", key);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(" はnullなので削除. : ").toString());
                break;
            case NO_KEY:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(" は存在しないので保存も削除もしない.").toString());
                break;
            // Any state other than the three named ones is logged and ignored, leaving the stored
            // key as it was.
            default:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveIntConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
                break;
        }
    }

    /**
     * Same state handling as saveIntConfigParam, but stores a long. saveAppConfigData uses it for
     * the two intervals it converts from seconds to minutes before saving.
     */
    private void saveLongConfigParam(
            Context context, Map<String, AppConfig.ResponseState> responseStateMap, String key, long value, boolean isValueValid) {
        AppConfig.ResponseState responseState = responseStateMap.get(key);
        if (responseState == null) {
            Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
            return;
        }

        switch (responseState) {
            case SET_VALUE:
                if (isValueValid) {
                    SharedPrefsHelper.INSTANCE.setLong(context, "pp_app_config", key, value);
                    Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(" を保存.").toString());
                } else {
                    Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(": 設定値範囲以外のため保存しない.").toString());
                }
                break;
            case NULL_VALUE:
                SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", key);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(" はnullなので削除.").toString());
                break;
            case NO_KEY:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(" は存在しないので保存も削除もしない.").toString());
                break;
            default:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveLongConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
                break;
        }
    }

    /**
     * No range check applies to strings. A SET_VALUE state stores the value as given, including an
     * empty string.
     */
    private void saveStringConfigParam(
            Context context, Map<String, AppConfig.ResponseState> responseStateMap, String key, String value) {
        AppConfig.ResponseState responseState = responseStateMap.get(key);
        if (responseState == null) {
            Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveStringConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
            return;
        }

        switch (responseState) {
            case SET_VALUE:
                SharedPrefsHelper.INSTANCE.setString(context, "pp_app_config", key, value);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveStringConfigParam] ", key).append(" を保存.").toString());
                break;
            case NULL_VALUE:
                SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", key);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveStringConfigParam] ", key).append(" はnullなので削除.").toString());
                break;
            case NO_KEY:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveStringConfigParam] ", key).append(" は存在しないので保存も削除もしない.").toString());
                break;
            default:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveStringConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
                break;
        }
    }

    /**
     * Looks up the response state under listKey but writes the boolean under key, so a derived
     * flag follows the fate of the field it came from. saveAppConfigData passes a detect-limit key
     * as listKey and its pp_*_enable flag as key. Log lines name key, not listKey.
     */
    private void saveBooleanConfigParam(
            Context context, Map<String, AppConfig.ResponseState> responseStateMap, String listKey, String key, boolean value) {
        AppConfig.ResponseState responseState = responseStateMap.get(listKey);
        if (responseState == null) {
            Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
            return;
        }

        switch (responseState) {
            case SET_VALUE:
                SharedPrefsHelper.INSTANCE.setBoolean(context, "pp_app_config", key, value);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" を保存.").toString());
                break;
            // NULL_VALUE on the source field removes the derived flag, so its enable getter falls
            // back to false.
            case NULL_VALUE:
                SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", key);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" はnullなので削除.").toString());
                break;
            case NO_KEY:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は存在しないので保存も削除もしない.").toString());
                break;
            default:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
                break;
        }
    }

    /**
     * Common case where the response state and the stored value share one key.
     */
    private void saveBooleanConfigParam(
            Context context, Map<String, AppConfig.ResponseState> responseStateMap, String key, boolean value) {
        AppConfig.ResponseState responseState = responseStateMap.get(key);
        if (responseState == null) {
            Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
            return;
        }

        switch (responseState) {
            case SET_VALUE:
                SharedPrefsHelper.INSTANCE.setBoolean(context, "pp_app_config", key, value);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" を保存.").toString());
                break;
            case NULL_VALUE:
                SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", key);
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" はnullなので削除.").toString());
                break;
            case NO_KEY:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は存在しないので保存も削除もしない.").toString());
                break;
            default:
                Logger.INSTANCE.logDebug(LogHelper.buildLogMessage("[PPAppConfigSharedPreferences][saveBooleanConfigParam] ", key).append(" は状態Mapにないのでなにもしない.").toString());
                break;
        }
    }

    public static long getS3ListUpdateInterval(Context context) {
        // Stored in seconds and multiplied by 1000 to return milliseconds. With nothing stored,
        // the default 10800 s gives 10,800,000 ms.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "s3_list_update_interval", 10800) * 1000;
    }

    public boolean isStop(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "stop", false);
    }

    public boolean isBeaconStop(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "beacon_stop", false);
    }

    public boolean isGeoareaStop(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "geoarea_stop", false);
    }

    public boolean isWifiStop(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "wifi_stop", false);
    }

    public boolean isTimePushStop(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "time_push_stop", false);
    }

    public boolean isPpm2Error(Context context) {
        // Unlike the stop flags above, ppm2_error defaults to true when absent, so removing the
        // key through NULL_VALUE turns it on.
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_error", true);
    }

    public int getGeoareaDetectLimit(Context context) {
        // Returns 0 when absent. saveAppConfigData stores the server limit with no range check.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "geoarea_detect_limit", 0);
    }

    public static boolean isPolygonEnable(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "polygon_enable", true);
    }

    public boolean isGeoareaDetectLimitEnable(Context context) {
        // Derived flag that saveAppConfigData writes as geoarea_detect_limit > 0, so a limit of 0
        // or a negative limit reads as disabled.
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "pp_geoarea_detect_limit_enable", false);
    }

    public int getGeoareaDetectCount(Context context) {
        // Local counter: saveAppConfigData never writes this key; only the increment and reset
        // methods below do.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "pp_geoarea_detect_count", 0);
    }

    public void incrementGeoareaDetectCount(Context context) {
        // Read-modify-write. An absent count reads as 0, so the first call stores 1.
        int count = INSTANCE.getGeoareaDetectCount(context) + 1;
        SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", "pp_geoarea_detect_count", count);
    }

    public void resetGeoareaDetectCount(Context context) {
        // Stores 0 explicitly rather than removing the key; either way getGeoareaDetectCount then
        // returns 0.
        SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", "pp_geoarea_detect_count", 0);
    }

    public int getBeaconDetectLimit(Context context) {
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "beacon_detect_limit", 0);
    }

    public boolean isBeaconDetectLimitEnable(Context context) {
        // Mirrors the geoarea flag: saveAppConfigData sets it from beacon_detect_limit > 0.
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "pp_beacon_detect_limit_enable", false);
    }

    public int getBeaconDetectCount(Context context) {
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "pp_beacon_detect_count", 0);
    }

    public void incrementBeaconDetectCount(Context context) {
        // An absent count reads as 0, so the first call stores 1.
        int count = INSTANCE.getBeaconDetectCount(context) + 1;
        SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", "pp_beacon_detect_count", count);
    }

    public void resetBeaconDetectCount(Context context) {
        SharedPrefsHelper.INSTANCE.setInt(context, "pp_app_config", "pp_beacon_detect_count", 0);
    }

    public static boolean isPpm2IbeaconVisit(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_visit", true);
    }

    public static boolean isPpm2IbeaconTagVisit(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_ibeacon_tag_visit", true);
    }

    public static boolean isPpm2PpbeaconVisit(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_visit", true);
    }

    public static boolean isPpm2PpbeaconTagVisit(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_ppbeacon_tag_visit", true);
    }

    public static boolean isPpm2WifiVisit(Context context) {
        // The three wifi visit and detect flags default to false, while the beacon and location
        // flags around them default to true.
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_visit", false);
    }

    public static boolean isPpm2WifiTagVisit(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_tag_visit", false);
    }

    public static boolean isPpm2WifiDetect(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_wifi_detect", false);
    }

    public static boolean isPpm2Location(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppm2_location", true);
    }

    public static boolean isToBeLocation(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "to_be_location", true);
    }

    public int getToBeLocationLogWifiRssiThreshold(Context context) {
        // The default -85 lies inside the -100..0 range that saveAppConfigData accepts for this
        // key.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "to_be_location_log_wifi_rssi_threshold", -85);
    }

    /**
     * The user-and-area log is made once a day (PPServiceController.createUserAndAreaLogOnceDay);
     * no server key sets this interval.
     */
    public long getUserAndAreaLogInterval(Context context) {
        // 86,400,000 ms is 24 × 60 × 60 × 1000. The context argument is not used.
        return 86400000L;
    }

    public static long getSendLogInterval(Context context) {
        // Casts to long before multiplying by 1000. The default 86400 s returns 86,400,000 ms, and
        // a stored 900 returns 900,000 ms.
        return (long)SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "send_log_interval", 86400) * 1000;
    }

    public long getCacheLogLifetime(Context context) {
        // The long cast matters here: the default 2,592,000 s times 1000 is 2,592,000,000, above
        // Integer.MAX_VALUE (2,147,483,647), so int arithmetic would overflow.
        return (long)SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "cache_log_lifetime", 2592000) * 1000;
    }

    public static boolean isVlLogKeyEnabled(Context context, String vlLogKeys) {
        // Generic reader for the vl_user, vl_area and vl_error flags saved by saveAppConfigData.
        // Any key that is absent reads as true.
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", vlLogKeys, true);
    }

    // 旧キー名を現在のキー名に変換して読み出す. 変換できないキーは既定値を返す.
    public static long getLongConfigParam(Context context, String key, long defaultValue){
        String keyVlArea = convertLegacyKey(key);
        // Values under vl_area_get_interval and vl_log_send_interval are stored in minutes
        // (seconds / 60), so defaultValue must be given in minutes too.
        if (keyVlArea != null) {
            return SharedPrefsHelper.INSTANCE.getLongOrDefault(context, "pp_app_config", keyVlArea, defaultValue);
        }
        return defaultValue;
    }

    public static boolean isVlAreaUpdate(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "vl_area_update", false);
    }

    public int getLocAccuracy(Context context) {
        // Returned as stored, with no unit conversion; the default is 60.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "loc_accuracy", 60);
    }

    public long getLocTimestamp(Context context) {
        // Converts seconds to milliseconds: the default 60 returns 60,000.
        return (long)SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "loc_timestamp", 60) * 1000;
    }

    public static boolean isAppendDataNoSendFlag(Context context) {
        return SharedPrefsHelper.INSTANCE.getBooleanOrDefault(context, "pp_app_config", "ppsdk1-24_appenddata_no_send_flag", true);
    }

    public static int getStatusCode(Context context) {
        // Returns -1 when the key was never stored or was removed by a NULL_VALUE state.
        return SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "status_code", -1);
    }

    public static long getPermissionRequestInterval(Context context) {
        // The default 2,592,000 s returns 2,592,000,000 ms, which again needs the long cast to
        // stay correct.
        return (long)SharedPrefsHelper.INSTANCE.getInt2(context, "pp_app_config", "permission_request_interval", 2592000) * 1000;
    }

    public long getConfigLimitResetDateTime(Context context) {
        // getLong2 is called without a default. This key is written only by
        // setConfigLimitResetDateTime, not by saveAppConfigData.
        return SharedPrefsHelper.INSTANCE.getLong2(context, "pp_app_config", "pp_config_limit_reset_date_time");
    }

    public void setConfigLimitResetDateTime(Context context, long dateTime) {
        SharedPrefsHelper.INSTANCE.setLong(context, "pp_app_config", "pp_config_limit_reset_date_time", dateTime);
    }

    public static void clearRawAppConfig(Context context) {
        // Failures are logged and swallowed, so callers get no signal that the raw data may still
        // be present.
        try {
            SharedPrefsHelper.INSTANCE.remove(context, "pp_app_config", "pp_config_raw_data");
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.startLogMessage("[PPAppConfigSharedPreferences][clearRawAppConfig] : "), Logger.INSTANCE, e);
        }
    }

    public static void saveAppConfigRequestInfo(Context context, String path, String lastModified) {
        // If any write throws, the later writes in this block are skipped, and the exception is
        // logged, not rethrown.
        try {
            SharedPrefsHelper.INSTANCE.setString(context, "pp_app_config", "pp_config_request_time",
                    DateUtil.INSTANCE.formatMillis(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss.SSS"));
            SharedPrefsHelper.INSTANCE.setString(context, "pp_app_config", "pp_config_request_path", path);
            SharedPrefsHelper.INSTANCE.setString(context, "pp_app_config", "pp_config_request_last_modified", lastModified);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.startLogMessage("[PPAppConfigSharedPreferences][saveAppConfigRequestInfo] : "), Logger.INSTANCE, e);
        }
    }

    public void saveRawAppConfig(Context context, String rawAppConfig) {
        try {
            // Overwrites the previous text under pp_config_raw_data, the same key that
            // clearRawAppConfig removes.
            SharedPrefsHelper.INSTANCE.setString(context, "pp_app_config", "pp_config_raw_data", rawAppConfig);
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.startLogMessage("[PPAppConfigSharedPreferences][saveRawAppConfig] : "), Logger.INSTANCE, e);
        }
    }

    public void transferExistingAppConfig(Context context) {
        // 旧キー(pp_*)に保存された値を現在のキーへ移し、旧キーを削除する.

        SharedPreferences appConfigPref = SharedPrefsHelper.INSTANCE.getPreferences(context, "pp_app_config");
        // With no preferences object, nothing is migrated and no old key is removed.
        if (appConfigPref == null) {
            Logger.INSTANCE.logDebug("[transferExistingAppConfig] appConfigPref is null.");
            return;
        }

        // One editor collects every move. Reads below still go to appConfigPref, which does not
        // see pending editor changes, so removing the old key after the put never affects the
        // value being copied.
        SharedPreferences.Editor editor = appConfigPref.edit();

        // contains guards each move, so fallback values such as -1 are written only if the stored
        // type lets the read fall through. When both the old and the new key exist, the old value
        // overwrites the new one.
        if (appConfigPref.contains("pp_status_code")) {
            editor.putInt("status_code", appConfigPref.getInt("pp_status_code", -1));
            editor.remove("pp_status_code");
        }
        if (appConfigPref.contains("pp_created")) {
            editor.putString("created", appConfigPref.getString("pp_created", null));
            editor.remove("pp_created");
        }
        if (appConfigPref.contains("pp_geoarea_detect_limit")) {
            editor.putInt("geoarea_detect_limit", appConfigPref.getInt("pp_geoarea_detect_limit", -1));
            editor.remove("pp_geoarea_detect_limit");
        }
        // The old polygon flag lands under polygon_enable, the key that isPolygonEnable reads.
        if (appConfigPref.contains("pp_geoarea_polygon_enable")) {
            editor.putBoolean("polygon_enable", appConfigPref.getBoolean("pp_geoarea_polygon_enable", true));
            editor.remove("pp_geoarea_polygon_enable");
        }
        // Only the limits move. The pp_*_detect_limit_enable flags are not derived here, so they
        // stay as they were until saveAppConfigData runs.
        if (appConfigPref.contains("pp_beacon_detect_limit")) {
            editor.putInt("beacon_detect_limit", appConfigPref.getInt("pp_beacon_detect_limit", -1));
            editor.remove("pp_beacon_detect_limit");
        }

        // apply commits the collected puts and removes together, writing to disk asynchronously.
        editor.apply();
    }

    /**
     * Every field passes through the response state map, so a value from appConfig is used only
     * when its state is SET_VALUE. Missing or null entries either keep or remove the stored key
     * instead of writing a getter default.
     */
    public void saveAppConfigData(Context context, AppConfig appConfig) {
        // allows case: null value is explicitly set | parameter does not exist
        Map<String, AppConfig.ResponseState> responseStateMap = appConfig.getResponseStateMap();

        // status_code is always accepted when SET_VALUE, with no range check. getStatusCode returns -1
        // when it was never stored or was removed.
        saveIntConfigParam(context, responseStateMap, "status_code", appConfig.getStatusCode(), true);
        // created is stored as text with no check; under SET_VALUE an empty string is stored as
        // well.
        saveStringConfigParam(context, responseStateMap, "created", appConfig.getCreated());

        // 範囲判定は補正前の値で行い、保存する値は下限900に補正する
        int s3ListUpdateInterval = appConfig.getS3ListUpdateInterval();
        // Example: 120 passes the 60..604800 check and is stored as 900. 30 fails the check, so
        // nothing is written even though it is raised to 900. 604801 fails, and the old value
        // stays.
        final boolean isValidValue = (60 <= s3ListUpdateInterval &&
                604800 >= s3ListUpdateInterval);
        if (900 > s3ListUpdateInterval) {
            s3ListUpdateInterval = 900;
        }
        saveIntConfigParam(context, responseStateMap, "s3_list_update_interval",
                s3ListUpdateInterval, isValidValue);

        // Any non-negative number of seconds is accepted, including 0, which
        // getPermissionRequestInterval then returns as 0 ms.
        int permissionRequestInterval = appConfig.getPermissionRequestInterval();
        saveIntConfigParam(context, responseStateMap, "permission_request_interval", permissionRequestInterval, permissionRequestInterval >= 0);
        // Boolean flags carry no range check; only their response state decides whether the key is
        // written, removed or kept.
        saveBooleanConfigParam(context, responseStateMap, "stop", appConfig.isStop());
        saveBooleanConfigParam(context, responseStateMap, "beacon_stop", appConfig.isBeaconStop());
        saveBooleanConfigParam(context, responseStateMap, "geoarea_stop", appConfig.isGeoareaStop());
        saveBooleanConfigParam(context, responseStateMap, "wifi_stop", appConfig.isWifiStop());
        saveBooleanConfigParam(context, responseStateMap, "time_push_stop", appConfig.isTimePushStop());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_error", appConfig.isPpm2Error());
        // The limit is stored with no range check, and its enable flag is then derived from the
        // same value under the limit's state. Limit 5 stores 5 and true, limit 0 stores 0 and
        // false, NULL_VALUE removes both keys, and NO_KEY leaves both as they were.
        saveIntConfigParam(context, responseStateMap, "geoarea_detect_limit", appConfig.getGeoareaDetectLimit(), true);
        saveBooleanConfigParam(context, responseStateMap, "geoarea_detect_limit", "pp_geoarea_detect_limit_enable", appConfig.getGeoareaDetectLimit() > 0);
        saveBooleanConfigParam(context, responseStateMap, "polygon_enable", appConfig.isPolygonEnabled());
        // Same limit-and-flag pairing as the geoarea limit above, using the beacon keys.
        saveIntConfigParam(context, responseStateMap, "beacon_detect_limit", appConfig.getBeaconDetectLimit(), true);
        saveBooleanConfigParam(context, responseStateMap, "beacon_detect_limit", "pp_beacon_detect_limit_enable", appConfig.getBeaconDetectLimit() > 0);
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ibeacon_visit", appConfig.isPpm2IbeaconVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ibeacon_tag_visit", appConfig.isPpm2IbeaconTagVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ppbeacon_visit", appConfig.isPpm2PpbeaconVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_ppbeacon_tag_visit", appConfig.isPpm2PpbeaconTagVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_location", appConfig.isPpm2Location());
        saveBooleanConfigParam(context, responseStateMap, "to_be_location", appConfig.isToBeLocation());

        int toBeLocationWifiRssiThreshold = appConfig.getToBeLocationLogWifiRssiThreshold();
        // The accepted range is -100 to 0 inclusive, with no clamping. -60 is stored, while -101
        // or 1 is skipped and the old value stays.
        final boolean isValidWifiRssiThreshold = (-100 <= toBeLocationWifiRssiThreshold &&
                0 >= toBeLocationWifiRssiThreshold);
        saveIntConfigParam(context, responseStateMap, "to_be_location_log_wifi_rssi_threshold",
                toBeLocationWifiRssiThreshold, isValidWifiRssiThreshold);

        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_visit", appConfig.isPpm2WifiVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_tag_visit", appConfig.isPpm2WifiTagVisit());
        saveBooleanConfigParam(context, responseStateMap, "ppm2_wifi_detect", appConfig.isPpm2WifiDetect());

        int sendLogInterval = appConfig.getSendLogInterval();
        // The raw value must be 0..86400, then anything under 900 is raised to 900. 0 stores 900,
        // 3600 stores 3600, and 90000 is rejected.
        final boolean isValidSendLogInterval = (sendLogInterval >= 0 &&
                sendLogInterval <= 86400);
        if (900 > sendLogInterval) {
            sendLogInterval = 900;
        }
        saveIntConfigParam(context, responseStateMap, "send_log_interval",
                sendLogInterval, isValidSendLogInterval);

        int cacheLogLifetime = appConfig.getCacheLogLifetime();
        // 86400..7776000 seconds is 1 to 90 days. There is no clamping, and out-of-range values
        // keep the old setting.
        final boolean isValidCacheLogLifetime = (86400 <= cacheLogLifetime &&
                7776000 >= cacheLogLifetime);
        saveIntConfigParam(context, responseStateMap, "cache_log_lifetime", cacheLogLifetime, isValidCacheLogLifetime);

        // These flags are read back through isVlLogKeyEnabled, which defaults to true.
        saveBooleanConfigParam(context, responseStateMap, "vl_user", appConfig.isVlUser());
        saveBooleanConfigParam(context, responseStateMap, "vl_area", appConfig.isVlArea());
        saveBooleanConfigParam(context, responseStateMap, "vl_error", appConfig.isVlError());

        {
            // Block scope lets the name isValid be reused below. The range 60..86400 is checked
            // before raising to 900, then integer division turns seconds into minutes: 3600 stores
            // 60, 1000 stores 16, and 120 stores 15.
            int vlAreaGetInterval = appConfig.getVlAreaGetInterval();
            final boolean isValid = (60 <= vlAreaGetInterval &&
                    86400 >= vlAreaGetInterval);
            if (vlAreaGetInterval < 900) {
                vlAreaGetInterval = 900;
            }
            // 秒で受け取った値を分にして保存する
            saveLongConfigParam(context, responseStateMap, "vl_area_get_interval",
                    (long)(vlAreaGetInterval / 60), isValid);
        }

        {
            // Same conversion, but with a lower bound of 0: 0 stores 15 minutes, and 86400 stores
            // 1440.
            int vlLogSendInterval = appConfig.getVlLogSendInterval();
            final boolean isValid = (0 <= vlLogSendInterval &&
                    86400 >= vlLogSendInterval);
            if (vlLogSendInterval < 900) {
                vlLogSendInterval = 900;
            }
            saveLongConfigParam(context, responseStateMap, "vl_log_send_interval",
                    (long)(vlLogSendInterval / 60), isValid);
        }

        saveBooleanConfigParam(context, responseStateMap, "vl_area_update", appConfig.isVlAreaUpdate());
        int locAccuracy = appConfig.getLocAccuracy();
        // Any non-negative accuracy is kept; negative values are skipped.
        saveIntConfigParam(context, responseStateMap, "loc_accuracy", locAccuracy, locAccuracy >= 0);
        int locTimestamp = appConfig.getLocTimestamp();
        // loc_timestamp is stored in seconds and read back as milliseconds by getLocTimestamp.
        saveIntConfigParam(context, responseStateMap, "loc_timestamp", locTimestamp, locTimestamp >= 0);
        saveBooleanConfigParam(context, responseStateMap, "ppsdk1-24_appenddata_no_send_flag", appConfig.isPpsdk124AppendDataNoSendFlag());

        // debug
        Logger.INSTANCE.logDebug(LogHelper.startLogMessage("[PPAppConfigSharedPreferences][saveAppConfigData] s3_list_update_interval:").append(getS3ListUpdateInterval(context)).toString());
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] stop:" + isStop(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] beacon_stop:" + isBeaconStop(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] geoarea_stop:" + isGeoareaStop(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] wifi_stop:" + isWifiStop(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] time_push_stop:" + isTimePushStop(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_error:" + isPpm2Error(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] geoarea_detect_limit:" + getGeoareaDetectLimit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] polygon_enable:" + isPolygonEnable(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] beacon_detect_limit:" + getBeaconDetectLimit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ibeacon_visit:" + isPpm2IbeaconVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ibeacon_tag_visit:" + isPpm2IbeaconTagVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ppbeacon_visit:" + isPpm2PpbeaconVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_ppbeacon_tag_visit:" + isPpm2PpbeaconTagVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_location:" + isPpm2Location(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] to_be_location:" + isToBeLocation(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] to_be_location_log_wifi_rssi_threshold:" + getToBeLocationLogWifiRssiThreshold(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_visit:" + isPpm2WifiVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_tag_visit:" + isPpm2WifiTagVisit(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppm2_wifi_detect:" + isPpm2WifiDetect(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] send_log_interval:" + getSendLogInterval(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] cache_log_lifetime:" + getCacheLogLifetime(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_user:" + isVlLogKeyEnabled(context, "vl_user"));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area:" + isVlLogKeyEnabled(context, "vl_area"));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_error:" + isVlLogKeyEnabled(context, "vl_error"));
        // Legacy names pass through convertLegacyKey. The defaults 15 and 1440 are minutes,
        // matching 900 / 60 and 86400 / 60.
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area_get_interval:" + getLongConfigParam(context, "vl_area_interval", 15L));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_log_send_interval:" + getLongConfigParam(context, "send_log_task_interval", 1440));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] vl_area_update:" + isVlAreaUpdate(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] ppsdk1-24_appenddata_no_send_flag:" + isAppendDataNoSendFlag(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] loc_accuracy:" + getLocAccuracy(context));
        Logger.INSTANCE.logDebug("[PPAppConfigSharedPreferences][saveAppConfigData] loc_timestamp:" + getLocTimestamp(context));
    }
}
