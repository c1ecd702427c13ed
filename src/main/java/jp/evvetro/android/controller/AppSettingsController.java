/*
 * Validates and stores app-side settings through one shared instance, and applies server-provided
 * configuration. Setters check their input first and throw IllegalArgumentException before
 * anything is written. The app value, user segment and notification setters then compare with the
 * stored value, and only write, or call UserInputUtil, when it changed. reflectAppConfig walks
 * seven setting keys in a fixed order. It passes each key's ResponseState to checkNullValue for
 * deletion, then saves SET_VALUE values that differ. The two Wi-Fi scan intervals are also
 * range-checked and forwarded to WifiDetector. checkNullValue relies on PREFERENCE_KEYS holding
 * every key reflectAppConfig passes.
 */
package jp.evvetro.android.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.util.UserInputUtil;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.appconfig.UserSegmentsSharedPreferences;
import jp.evvetro.android.wifi.WifiDetector;

public final class AppSettingsController {
    /**
     * Created eagerly when the class loads; the private constructor makes this and its alias the
     * only instance, so all callers share it.
     */
    public static final AppSettingsController instance = new AppSettingsController();
    /** PPSettingsManager's name for the instance. */
    public static final AppSettingsController Companion = instance;

    /**
     * The server's setting keys and the names SettingsSharedPreferences stores their values
     * under, so that a server "null" removes the stored value.
     */
    private static final Map<String, String> PREFERENCE_KEYS = new HashMap<>();
    static {
        // Map keys must match the literals reflectAppConfig passes to checkNullValue; a key
        // missing here would make the lookup there return null.
        PREFERENCE_KEYS.put("beacon_arrive_rssi_threshold", SettingsSharedPreferences.ThresholdKey.PP_ARRIVE_RSSI.name());
        PREFERENCE_KEYS.put("beacon_depart_rssi_threshold", SettingsSharedPreferences.ThresholdKey.PP_DEPART_RSSI.name());
        PREFERENCE_KEYS.put("beacon_depart_decision", SettingsSharedPreferences.ThresholdKey.PP_DECISION_TIME.name());
        PREFERENCE_KEYS.put("wifi_low_scan_interval", SettingsSharedPreferences.WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name());
        PREFERENCE_KEYS.put("wifi_high_scan_interval", SettingsSharedPreferences.WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name());
        PREFERENCE_KEYS.put("beacon_sighting_log_create_interval", SettingsSharedPreferences.CounterKey.PP_CREATE_VISIT.name());
        PREFERENCE_KEYS.put("wifi_sighting_log_create_interval", SettingsSharedPreferences.CounterKey.PP_CREATE_WIFI_VISIT.name());
    }

    private AppSettingsController() {
    }

    public final void setCustomId(Context context, String customId) {
        // A null id passes and is stored as is; only length is checked, so 160 characters is
        // accepted and 161 throws before anything is written.
        if (customId != null && 160 < customId.length()) {
            throw new IllegalArgumentException("CustomId is longer than 160.");
        }

        SettingsSharedPreferences.instance.setCustomId(context, customId);
    }

    public final void setAppValue(Context context, String value) {
        // A null value skips validation and can be used to clear the stored value below.
        if (value != null) {
            // 英数字のみ許可
            Pattern pattern = Pattern.compile("^[0-9A-Za-z]*$");
            if (!pattern.matcher(value).matches()) {
                throw new IllegalArgumentException("Value can only use alphanumeric character.");
            }
            // Checked after the character test, so a long value containing a symbol fails with the
            // alphanumeric message; exactly 128 characters is allowed, and the empty string passes
            // both checks.
            if (value.length() > 128) {
                throw new IllegalArgumentException("Value is longer than 128.");
            }
        }

        String oldValue = SettingsSharedPreferences.instance.getAppValue(context);

        Logger.instance.logDebug("[setAppValueControl] value:" + value + ", oldValue:" + oldValue);
        // Writes only on a real change: both null skips; old null and new "abc" saves; old "abc"
        // and new null saves null; old "abc" and new "abc" skips. The oldValue == null test means
        // areEqual only runs with a non-null old value.
        if ((value != null || oldValue != null) && (oldValue == null || !Intrinsics.areEqual(oldValue, value))) {
            SettingsSharedPreferences.instance.setAppValue(context, value);

            // The request only follows a stored change; an unchanged value sends none.
            UserInputUtil.instance.requestUserInput(context, false);
        } else {
            Logger.instance.logDebug("[setAppValueControl] value is null. or same value. , value: " + value + ", oldValue: " + oldValue);
        }
    }

    public final void setAppIntValue(Context context, int value) {
        // Despite the method name, the int is stored as the notification small icon, with no
        // validation or change check.
        SettingsSharedPreferences.instance.setNotificationSmallIcon(context, value);
    }

    public final void setNotificationLargeIcon(Context context, int value) {
        SettingsSharedPreferences.instance.setNotificationLargeIcon(context, value);
    }

    /** PPSettingsManager's name for setNotificationLargeIcon. */
    public final void setAppIntValue2(Context context, int value) {
        setNotificationLargeIcon(context, value);
    }

    public final void setAppStringValue(Context context, String value) {
        // Stored as the notification channel name without any check, whatever string or null is
        // given.
        SettingsSharedPreferences.instance.setNotificationChannelName(context, value);
    }

    public final void setIsActiveNotification(Context context, boolean isActive) {
        Logger logger = Logger.instance;
        logger.logDebug("[PPSettingsController][setIsActiveNotificationControl] isActive: " + isActive);

        boolean isActiveNotification = SettingsSharedPreferences.instance.isActiveNotification(context);
        // Equal to the stored flag means nothing is written and no token request is made, so
        // repeated calls with the same value only log.
        if (isActiveNotification == isActive) {
            logger.logDebug("[PPSettingsController][setIsActiveNotificationControl] 同じ設定が設定済みのため何も処理をしない : " + isActive);
            return;
        }

        SettingsSharedPreferences.instance.setActiveNotification(context, isActive);

        // Runs only after an actual flag change has been stored.
        UserInputUtil.instance.requestUserInputForToken(context);
    }

    public final void setUserSegment(Context context, String key, String value) {
        // TextUtils.isEmpty treats null and "" alike, so past this point the key is non-null; with
        // the checks below it is 1 to 9 alphanumeric characters.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("User segment key is null or empty.");
        } else {
            // 英数字のみ許可
            Pattern pattern = Pattern.compile("^[0-9A-Za-z]*$");
            if (!pattern.matcher(key).matches()) {
                throw new IllegalArgumentException("User segment key can only use alphanumeric character.");
            }
            if (key.length() > 9) {
                throw new IllegalArgumentException("The length of user segment key is longer than 9.");
            }
            // A null value is allowed and means delete; an empty string passes both checks and is
            // stored as "".
            if (value != null) {
                // 英数字のみ許可
                pattern = Pattern.compile("^[0-9A-Za-z]*$");
                if (!pattern.matcher(value).matches()) {
                    throw new IllegalArgumentException("User segment value can only use alphanumeric character.");
                }

                if (value.length() > 9) {
                    throw new IllegalArgumentException("The length of user segment value is longer than 9.");
                }
            }
        }

        UserSegmentsSharedPreferences prefs = UserSegmentsSharedPreferences.instance;
        String oldValue = prefs.getUserSegment(context, key);
        // Same change test as setAppValue, e.g. old "A1" with new null removes the key instead of
        // storing null, and old "A1" with new "A1" does nothing.
        if ((value != null || oldValue != null) && (oldValue == null || !Intrinsics.areEqual(oldValue, value))) {
            if (value == null) {
                prefs.deleteUserSegment(context, key);
            } else {
                prefs.setUserSegment(context, key, value);
            }

            UserInputUtil.instance.requestUserInput(context, false);
        }
    }

    public final void resetUserSegments(Context context) {
        // Clears and sends the request on every call, even when no segments were stored.
        UserSegmentsSharedPreferences.instance.clearUserSegments(context);

        UserInputUtil.instance.requestUserInput(context, false);
    }

    public final void setOpenLocationPermissionSettings(Context context, boolean isOpen) {
        Logger.instance.logDebug("[PPSettingsController][setOpenLocationPermissionSettingControl] isOpen: " + isOpen);

        // Written on every call without comparing to the stored flag, and no request is sent.
        SettingsSharedPreferences.instance.setOpenLocationPermission(context, isOpen);
    }

    /**
     * Applies seven server settings. For each key the ResponseState decides: NULL_VALUE deletes
     * the stored preference, SET_VALUE saves the new value only if it differs, and any other state
     * leaves storage untouched. That includes a key absent from the map, where get returns null.
     */
    public final void reflectAppConfig(Context context, AppConfig config) {
        // レスポンス設定状態のMAPを取得
        Map<String, AppConfig.ResponseState> responseStateMap = config.getResponseStateMap();

        // ==============================================
        // ビーコン到着RSSI閾値 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState arriveRssiThresholdState = responseStateMap.get("beacon_arrive_rssi_threshold");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "beacon_arrive_rssi_threshold", arriveRssiThresholdState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == arriveRssiThresholdState) {
            // 直接SharedPreferencesから値を取得
            int oldValue = SettingsSharedPreferences.instance.getArriveRssiThreshold(context);
            int newValue = config.getBeaconArriveRssiThreshold();
            // The comparison is against the stored value, so a SET_VALUE equal to it leaves
            // storage alone and only logs.
            if (oldValue != newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold を保存: " + newValue);
                SettingsSharedPreferences.instance.setArriveRssiThreshold(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold が同じなので保存はしない: " + newValue);
            }
        } else {
            // This branch also covers NULL_VALUE, so it logs what the getter returns right after
            // checkNullValue deleted the key.
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_arrive_rssi_threshold は保存しない. : "
                    + SettingsSharedPreferences.instance.getArriveRssiThreshold(context));
        }


        // ==============================================
        // ビーコン離脱RSSI閾値 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState departRssiThresholdState = responseStateMap.get("beacon_depart_rssi_threshold");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "beacon_depart_rssi_threshold", departRssiThresholdState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == departRssiThresholdState) {
            int oldValue = SettingsSharedPreferences.instance.getDepartRssiThreshold(context);
            int newValue = config.getBeaconDepartRssiThreshold();
            if (oldValue != newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold を保存: " + newValue);
                SettingsSharedPreferences.instance.setDepartRssiThreshold(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold が同じなので保存はしない: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_rssi_threshold は保存しない. : "
                    + SettingsSharedPreferences.instance.getDepartRssiThreshold(context));
        }

        // ==============================================
        // 離脱と判定する時間 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState departDecisionState = responseStateMap.get("beacon_depart_decision");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "beacon_depart_decision", departDecisionState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == departDecisionState) {

            int oldValue = SettingsSharedPreferences.instance.getDecisionTime(context);
            int newValue = config.getBeaconDepartDecision();
            if (oldValue != newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_decision を保存: " + newValue);
                SettingsSharedPreferences.instance.setBeaconDepartDecisionTime(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_decision が同じなので保存はしない: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_depart_decision は保存しない. : "
                    + SettingsSharedPreferences.instance.getDecisionTime(context));
        }

        // ==============================================
        // Wi-Fi低頻度スキャン周期 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState wifiLowScanIntervalState = responseStateMap.get("wifi_low_scan_interval");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "wifi_low_scan_interval", wifiLowScanIntervalState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == wifiLowScanIntervalState) {
            int oldValue = SettingsSharedPreferences.instance.getWifiLowScanInterval(context);
            int newValue = config.getWifiLowScanInterval();
            // Only values from 60 to 86400 inclusive are saved; e.g. 30 or 90000 fall to the else
            // branch and are logged with old and new, leaving storage unchanged. A value equal to
            // the stored one is skipped the same way.
            if (oldValue != newValue && 60 <= newValue && 86400 >= newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval を保存: " + newValue);
                SettingsSharedPreferences.instance.setWifiLowScanInterval(context, newValue);

                // Wi-Fi検知の時間更新
                WifiDetector.Companion.getInstance().updateArriveTime(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval を保存はしない. old: " + oldValue + ", new: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_low_scan_interval は保存しない. : "
                    + SettingsSharedPreferences.instance.getWifiLowScanInterval(context));
        }

        // ==============================================
        // Wi-Fi高頻度スキャン周期 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState wifiHighScanIntervalState = responseStateMap.get("wifi_high_scan_interval");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "wifi_high_scan_interval", wifiHighScanIntervalState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == wifiHighScanIntervalState) {
            int oldValue = SettingsSharedPreferences.instance.getWifiHighScanInterval(context);
            int newValue = config.getWifiHighScanInterval();
            // A narrower range than the low interval: 10 to 3600 inclusive, so 5 or 7200 are
            // logged and dropped.
            if (oldValue != newValue && 10 <= newValue && 3600 >= newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval を保存: " + newValue);
                SettingsSharedPreferences.instance.setWifiHighScanInterval(context, newValue);

                // Wi-Fi検知の時間更新
                WifiDetector.Companion.getInstance().updateDepartTime(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval を保存はしない. old: " + oldValue + ", new: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_high_scan_interval は保存しない. : "
                    + SettingsSharedPreferences.instance.getWifiHighScanInterval(context));
        }

        // ==============================================
        // 滞在ログ作成間隔 変更
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState beaconSightingIntervalState = responseStateMap.get("beacon_sighting_log_create_interval");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "beacon_sighting_log_create_interval", beaconSightingIntervalState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == beaconSightingIntervalState) {
            // The stored value is read with getCreateVisitLogLimit and written with
            // setCreateVisitLogInterval; neither sighting interval has a range check.
            int oldValue = SettingsSharedPreferences.instance.getCreateVisitLogLimit(context);
            int newValue = config.getBeaconSightingLogCreateInterval();
            if (oldValue != newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval を保存: " + newValue);
                SettingsSharedPreferences.instance.setCreateVisitLogInterval(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval が同じなので保存はしない: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] beacon_sighting_log_create_interval は保存しない. : "
                    + SettingsSharedPreferences.instance.getCreateVisitLogLimit(context));
        }

        // ==============================================
        // 滞在ログ作成間隔 変更 Wi-Fi
        // ==============================================

        // レスポンス取得
        AppConfig.ResponseState wifiSightingIntervalState = responseStateMap.get("wifi_sighting_log_create_interval");
        // null値の場合はシェアードの値を削除
        this.checkNullValue(context, "wifi_sighting_log_create_interval", wifiSightingIntervalState);

        // 値設定された場合かつ、新しい値が設定されている場合のみ比較して保存
        if (AppConfig.ResponseState.SET_VALUE == wifiSightingIntervalState) {
            // Same pattern as the beacon sighting interval, read through
            // getCreateWifiVisitLogLimit and written through setCreateWifiVisitLogInterval.
            int oldValue = SettingsSharedPreferences.instance.getCreateWifiVisitLogLimit(context);
            int newValue = config.getWifiSightingLogCreateInterval();
            if (oldValue != newValue) {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval を保存: " + newValue);
                SettingsSharedPreferences.instance.setCreateWifiVisitLogInterval(context, newValue);
            } else {
                Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval が同じなので保存はしない: " + newValue);
            }
        } else {
            Logger.instance.logDebug("[PPSettingsController][reflectAppConfig] wifi_sighting_log_create_interval は保存しない. : "
                    + SettingsSharedPreferences.instance.getCreateWifiVisitLogLimit(context));
        }
    }

    /**
     * APIレスポンスがnullの場合にValueを削除する
     */
    /** AppConfigRequest's name for reflectAppConfig. */
    public final void setAppConfig(Context context, AppConfig config) {
        // Pure delegation, so both names follow the same per-key rules.
        reflectAppConfig(context, config);
    }

    private final void checkNullValue(Context context, String key, AppConfig.ResponseState responseState) {
        // アプリ設定のレスポンスがnullなので、シェアードのデータを削除
        if (AppConfig.ResponseState.NULL_VALUE == responseState) {
            // Only NULL_VALUE triggers deletion. A null state, as for a key absent from the
            // response, keeps the stored value.
            Logger.instance.logDebug("[PPSettingsController][checkNullValue] " + key + " はnullなので削除.");
            // Each key reflectAppConfig passes is one of the seven in PREFERENCE_KEYS, so the
            // lookup yields a stored preference name.
            SettingsSharedPreferences.instance.deletePreferenceKey(context, PREFERENCE_KEYS.get(key));
        }
    }

}
