/*
 * Reads and writes app settings in the private "pp_settings_data" preferences file. The keys are
 * the name() of enum constants plus one raw string key. Getters supply a fixed default when a key
 * is unset, and the setters that have a range check drop out-of-range values with only a debug
 * log. Some methods are static and others are instance methods reached through instance or
 * INSTANCE, which hold the same object. A few calls do more than one step: getDecisionTime may
 * write while reading, setCustomId also forwards the id to PPLogger, and the channel name falls
 * back to text built from the app label.
 */
package jp.evvetro.android.appconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.util.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * 設定値を保存・取得するSharedPreferencesManagerクラス
 *
 */
public final class SettingsSharedPreferences {
    public static final SettingsSharedPreferences instance = new SettingsSharedPreferences();
    public static final SettingsSharedPreferences INSTANCE = instance;

    private SettingsSharedPreferences() {}

    /**
     * Looks the file up on every call rather than caching it; the Kotlin intrinsic throws at once
     * if the platform returns null.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pp_settings_data", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(prefs, "context.getSharedPrefere…ME, Context.MODE_PRIVATE)");
        return prefs;
    }

    private final String getAppName(Context context) {
        String appName;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label is not a string resource, so the plain label text is used;
        // otherwise the localized resource string is read.
        if (stringId == 0) {
            appName = applicationInfo.nonLocalizedLabel.toString();
        } else {
            appName = context.getString(stringId);
            Intrinsics.checkExpressionValueIsNotNull(appName, "context.getString(stringId)");
        }
        return appName;
    }

    /**
     * Constant names become the stored keys through name(), so renaming a constant in any of these
     * enums orphans its saved value.
     */
    public enum SettingKey {
        PP_OPEN_LOCATION_PERMISSION_SETTING,
        PP_ACTIVE_NOTIFICATION,
        PP_NOTIFICATION_SMALL_ICON,
        PP_NOTIFICATION_LARGE_ICON,
        PP_CUSTOM_ID,
        PP_APP_VALUE,
        PP_NOTIFICATION_CHANNEL_NAME,
        PP_DETAIL_LOC_VALUE;
    }

    public enum CounterKey {
        PP_CREATE_VISIT,
        PP_SEND_BEACONSTART,
        PP_SEND_ARRIVE,
        PP_SEND_VISIT,
        PP_SEND_DEPART,
        PP_SEND_IMP,
        PP_SEND_CLICK,
        PP_SEND_GEOAREASTART,
        PP_SEND_GEO_AT,
        PP_SEND_GEO_LEFT,
        PP_CREATE_WIFI_VISIT,
        PP_SEND_WIFISTART,
        PP_SEND_WIFI_ARRIVE,
        PP_SEND_WIFI_VISIT,
        PP_SEND_WIFI_DEPART,
        PP_SEND_ERROR;
    }

    public enum ThresholdKey {
        PP_ARRIVE_RSSI,
        PP_DEPART_RSSI,
        PP_EXECUTION_TIME,
        PP_INTERVAL_TIME,
        PP_DECISION_TIME;
    }

    public enum WifiScanKey {
        PP_WIFI_LOW_SCAN_INTERVAL,
        PP_WIFI_HIGH_SCAN_INTERVAL,
        PP_WIFI_CREATE_SEND_DETECT_LOG;
    }

    public static int getSendBeaconStartInterval(@NotNull Context context) {
        // Interval getters in this block default to 86400 when unset; the impression and click
        // count getters below default to 0.
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_BEACONSTART.name(), 86400);
    }

    public static int getSendArriveInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_ARRIVE.name(), 86400);
    }

    public static int getSendVisitInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_VISIT.name(), 86400);
    }

    public static int getSendDepartInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_DEPART.name(), 86400);
    }

    public static int getSendImpCount(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_IMP.name(), 0);
    }

    public static int getSendClickCount(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_CLICK.name(), 0);
    }

    public static int getSendGeoAreaStartInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_GEOAREASTART.name(), 86400);
    }

    /** The geo-area start log's send interval in seconds, as LogCreateHandler's throttle takes it. */
    public static long getGeoAreaStartIntervalOrZero(@NotNull Context context) {
        // Only widens the stored int to long, so an unset key gives 86400.
        return getSendGeoAreaStartInterval(context);
    }

    public static int getSendGeoAtInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_GEO_AT.name(), 86400);
    }

    public static int getSendGeoLeftInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_GEO_LEFT.name(), 86400);
    }

    public static int getSendWifiStartInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_WIFISTART.name(), 86400);
    }

    public static int getWifiArriveSendInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_WIFI_ARRIVE.name(), 86400);
    }

    public static int getWifiVisitSendInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_WIFI_VISIT.name(), 86400);
    }

    public static int getWifiDepartSendInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_WIFI_DEPART.name(), 86400);
    }

    public final int getSendErrorInterval(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_SEND_ERROR.name(), 86400);
    }

    public static int getCreateVisitLogLimit(@NotNull Context context) {
        // Reads the same PP_CREATE_VISIT key that setCreateVisitLogInterval writes; unset gives
        // 10.
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_CREATE_VISIT.name(), 10);
    }

    public final int getArriveRssiThreshold(@NotNull Context context) {
        // The default 1 lies outside the -100..0 range the RSSI setters accept, so 1 comes back
        // only while nothing has been stored; the depart threshold behaves the same.
        return getPrefs(context).getInt(SettingsSharedPreferences.ThresholdKey.PP_ARRIVE_RSSI.name(), 1);
    }

    public final int getDepartRssiThreshold(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.ThresholdKey.PP_DEPART_RSSI.name(), 1);
    }

    public final int getExecutionTime(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.ThresholdKey.PP_EXECUTION_TIME.name(), 5);
    }

    public final int getIntervalTime(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.ThresholdKey.PP_INTERVAL_TIME.name(), 5);
    }

    public final int getDecisionTime(@NotNull Context context) {
        // Default is 60 when unset.
        int value = getPrefs(context).getInt(SettingsSharedPreferences.ThresholdKey.PP_DECISION_TIME.name(), 60);
        int min = 60;
        // 最小値未満の保存値は最小値で上書きする
        if (min > value) {
            // This getter writes: a stored 30 is replaced by 60 and 60 is returned. Since the
            // setter accepts 1..1800, values 1 to 59 can be stored but are never read back as is.
            setBeaconDepartDecisionTime(context, min);
            value = min;
        }
        return value;
    }

    public final void setCreateVisitLogInterval(@NotNull Context context, int interval) {
        // Bounds are inclusive: 0 and 86400 are stored, while -1 and 86401 are ignored with only a
        // debug log, and the caller gets no error.
        if (0 > interval || 86400 < interval) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setCreateLogBeaconSighting] beacon_sighting_log_create_interval 設定範囲外.");
            return;
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later get in this process already sees the new value.
        getPrefs(context).edit().putInt(SettingsSharedPreferences.CounterKey.PP_CREATE_VISIT.name(), interval).apply();

    }

    public final void setArriveRssiThreshold(@NotNull Context context, int threshold) {
        // Accepts -100 to 0 inclusive; any positive value is rejected.
        if (-100 > threshold || 0 < threshold) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setArriveRSSIThreshold] beacon_arrive_rssi_threshold 設定範囲外.");
            return;
        }
        getPrefs(context).edit().putInt(SettingsSharedPreferences.ThresholdKey.PP_ARRIVE_RSSI.name(), threshold).apply();
    }

    public final void setDepartRssiThreshold(@NotNull Context context, int threshold) {
        if (-100 > threshold || 0 < threshold) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setDepartRSSIThreshold] beacon_depart_rssi_threshold 設定範囲外.");
            return;
        }
        getPrefs(context).edit().putInt(SettingsSharedPreferences.ThresholdKey.PP_DEPART_RSSI.name(), threshold).apply();
    }

    public final void setBeaconDepartDecisionTime(@NotNull Context context, int decision) {
        // Accepts 1 to 1800, a wider range than the floor of 60 that getDecisionTime applies.
        if (1 > decision || 1800 < decision) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setBeaconDepartDecision] beacon_depart_decision 設定範囲外.");
            return;
        }
        getPrefs(context).edit().putInt(SettingsSharedPreferences.ThresholdKey.PP_DECISION_TIME.name(), decision).apply();
    }

    public static int getCreateWifiVisitLogLimit(@NotNull Context context) {
        // Unset gives 10; this key is the one setCreateWifiVisitLogInterval writes.
        return getPrefs(context).getInt(SettingsSharedPreferences.CounterKey.PP_CREATE_WIFI_VISIT.name(), 10);
    }

    public final void setCreateWifiVisitLogInterval(@NotNull Context context, int interval) {
        if (0 > interval || 86400 < interval) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setCreateLogWifiSighting] wifi_sighting_log_create_interval 設定範囲外.");
            return;
        }
        getPrefs(context).edit().putInt(SettingsSharedPreferences.CounterKey.PP_CREATE_WIFI_VISIT.name(), interval).apply();

    }

    public final void setNotificationSmallIcon(@NotNull Context context, int resourceId) {
        // No validation: any int is stored, and 0 is also what the getter returns when unset.
        getPrefs(context).edit().putInt(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_SMALL_ICON.name(), resourceId).apply();
    }

    public static int getNotificationSmallIcon(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_SMALL_ICON.name(), 0);
    }

    public final void setNotificationLargeIcon(@NotNull Context context, int resourceId) {
        getPrefs(context).edit().putInt(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_LARGE_ICON.name(), resourceId).apply();
    }

    public static int getNotificationLargeIcon(@NotNull Context context) {
        return getPrefs(context).getInt(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_LARGE_ICON.name(), 0);
    }

    public final void setCustomId(@NotNull Context context, String customId) {
        // The branch below is chosen by comparing against what is stored now, with null meaning
        // unset.
        String oldValue = getCustomId(context);

        Logger.instance.logDebug("[PPSettingsSharedPreferences][setCustomId] customId:" + customId + ", oldValue:" + oldValue);
        PPLogger logger;
        // customIdがnull、かつoldValueが設定済みの場合は保存値をクリアする
        if (customId == null && oldValue != null) {
            // 保存値をクリア
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setCustomId] Nullクリア.");
            getPrefs(context).edit().remove(SettingsSharedPreferences.SettingKey.PP_CUSTOM_ID.name()).apply();
            logger = PPLogger.Companion.getInstance(context);
            // PPLogger receives an empty string rather than null when the id is cleared.
            customId = "";
        } else if (customId == null || Intrinsics.areEqual(customId, oldValue)) {
            // Null with nothing stored, or an id equal to the stored one, returns early without
            // touching the file or PPLogger.
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setCustomId] 処理しない.");
            return;
        } else {
            // SharedPrefsに外部IDを更新
            Logger.instance.logDebug("[PPSettingsSharedPreferences][setCustomId] 外部IDを更新.");
            // Any other value, including an empty string, is stored and forwarded: with "A"
            // stored, passing "B" stores "B" and sends exid "B".
            getPrefs(context).edit().putString(SettingsSharedPreferences.SettingKey.PP_CUSTOM_ID.name(), customId).apply();
            logger = PPLogger.Companion.getInstance(context);
        }

        // PPLoggerに外部IDを通知
        logger.setUserData("exid", customId);
    }

    public final String getCustomId(@NotNull Context context) {
        // Returns null when unset, which setCustomId uses to tell whether anything is stored.
        return getPrefs(context).getString(SettingsSharedPreferences.SettingKey.PP_CUSTOM_ID.name(), null);
    }

    public final void setAppValue(@NotNull Context context, String value) {
        getPrefs(context).edit().putString(SettingsSharedPreferences.SettingKey.PP_APP_VALUE.name(), value).apply();
    }

    public final String getAppValue(@NotNull Context context) {
        return getPrefs(context).getString(SettingsSharedPreferences.SettingKey.PP_APP_VALUE.name(), null);
    }

    public final void setActiveNotification(@NotNull Context context, boolean mode) {
        getPrefs(context).edit().putBoolean(SettingsSharedPreferences.SettingKey.PP_ACTIVE_NOTIFICATION.name(), mode).apply();
    }

    public static boolean isActiveNotification(@NotNull Context context) {
        // Defaults to true when unset.
        return getPrefs(context).getBoolean(SettingsSharedPreferences.SettingKey.PP_ACTIVE_NOTIFICATION.name(), true);
    }

    public final void setOpenLocationPermission(@NotNull Context context, boolean mode) {
        getPrefs(context).edit().putBoolean(SettingsSharedPreferences.SettingKey.PP_OPEN_LOCATION_PERMISSION_SETTING.name(), mode).apply();
    }

    public static boolean isOpenLocationPermissionEnabled(@NotNull Context context) {
        // On API 29 and lower this returns true without reading the stored flag, so
        // setOpenLocationPermission has no effect there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][getOpenLocationPermissionSetting]Android10以下ではダイアログでBG権限を要求する.");
            return true;
        }
        return getPrefs(context).getBoolean(SettingsSharedPreferences.SettingKey.PP_OPEN_LOCATION_PERMISSION_SETTING.name(), true);
    }

    public final String getNotificationChannelName(@NotNull Context context) {
        // The default is rebuilt from the app label on every call, even when a name is stored, so
        // getAppName runs each time.
        String channelName = getPrefs(context).getString(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_CHANNEL_NAME.name(), (getAppName(context) + "からのお知らせ"));
        if (channelName == null) {
            Intrinsics.throwNpe();
        }
        return channelName;
    }

    public final void setNotificationChannelName(@NotNull Context context, String channelName) {
        // current includes the default, so passing exactly the default text while unset stores
        // nothing: with label "Foo", passing "Fooからのお知らせ" leaves the key absent and the name keeps
        // following the label.
        String current = getNotificationChannelName(context);
        // Removing the key makes the label-based default apply again.
        if (channelName == null) {
            // null 時は設定値を削除し、初期値に戻す
            getPrefs(context).edit().remove(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_CHANNEL_NAME.name()).apply();
        } else if (Intrinsics.areEqual(channelName, current)) {
            // 変更時のみ保存
        } else {
            getPrefs(context).edit().putString(SettingsSharedPreferences.SettingKey.PP_NOTIFICATION_CHANNEL_NAME.name(), channelName).apply();
        }
    }

    public final int getWifiLowScanInterval(@NotNull Context context) {
        // Scan intervals default to 600 and 60; their setters store any int without a range check.
        return getPrefs(context).getInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), 600);
    }

    public final void setWifiLowScanInterval(@NotNull Context context, int sec) {
        getPrefs(context).edit().putInt(WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), sec).apply();
    }

    public final int getWifiHighScanInterval(@NotNull Context context) {
        return getPrefs(context).getInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), 60);
    }

    public final void setWifiHighScanInterval(@NotNull Context context, int sec) {
        getPrefs(context).edit().putInt(WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), sec).apply();
    }

    public final boolean isWifiCreateSendDetectLog(@NotNull Context context) {
        // Defaults to false, and no method in this class writes this key.
        return getPrefs(context).getBoolean(WifiScanKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), false);
    }

    public static boolean isFcmCommunicationForced(@NotNull Context context) {
        // Uses a raw string key that no enum holds, and no method in this class writes it, so it
        // reads false unless it is stored elsewhere.
        return getPrefs(context).getBoolean("pp_fcm_communication_forced", false);
    }

    public final void deletePreferenceKey(@NotNull Context context, @NotNull String key) {
        // TextUtils.isEmpty rejects null and empty keys; any other key is removed, including the
        // enum names used above.
        if (TextUtils.isEmpty(key)) {
            Logger.instance.logDebug("[PPSettingsSharedPreferences][deletePreferenceKey]validation check error.");
            return;
        }
        getPrefs(context).edit().remove(key).apply();
    }
}
