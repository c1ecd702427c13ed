/*
 * Reads and writes the SDK's app-side settings: setters forward to AppSettingsController, and
 * getters read SettingsSharedPreferences or UserSegmentsSharedPreferences directly. Most methods
 * wrap their one call in try/catch, log failures through Logger and return null or an empty map.
 * setAppValue, setCustomId and setUserDataWithKey have no such wrapper, so exceptions from
 * AppSettingsController reach their callers. User data is a string-to-string map of segments that
 * can be read whole or by key, set per key, and cleared as a whole.
 */
package jp.evvetro.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import jp.evvetro.android.controller.AppSettingsController;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;
import jp.evvetro.android.appconfig.UserSegmentsSharedPreferences;

/**
 * Provide SDK APIs
 * APIs related to manager the SDK settings.
 */
public final class PPSettingsManager {
    /**
     * The class has no fields, so this instance holds no state; every method is static.
     */
    public static final PPSettingsManager INSTANCE = new PPSettingsManager();

    private PPSettingsManager() {
    }

    // アプリ値を設定します。
    public static void setAppValue(@NonNull final Context context,
                                   @Nullable final String appValue) {
        // A null appValue is accepted and passed on unchanged; what null means for the stored
        // value is decided by AppSettingsController.
        AppSettingsController.Companion.setAppValue(context, appValue);
    }

    /***
     * ユーザ独自IDを設定します。<br>
     *
     * @param customId ユーザ独自ID
     */
    public static void setCustomId(@NonNull final Context context,
                                   @Nullable final String customId) {
        // customId may be null and is passed as is; getCustomId below reads through
        // SettingsSharedPreferences.getCustomId.
        AppSettingsController.Companion.setCustomId(context, customId);
    }

    /**
     * プッシュ通知のチャンネル名を設定します。
     *
     * @param context アプリケーションコンテキスト
     * @param channelName チャンネル名
     */
    public static void setNotificationChannelName(@NonNull final Context context,
                                                  @Nullable final String channelName) {
        try {
            // The channel name is written through the generic setAppStringValue, while
            // getNotificationChannelName reads
            // SettingsSharedPreferences.getNotificationChannelName.
            AppSettingsController.Companion.setAppStringValue(context, channelName);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][setNotificationChannelName]: " + e.getMessage(), e);
        }
    }

    /***
     * プッシュ通知のチャンネル名を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @return チャンネル名、失敗時はnull
     */
    @Nullable
    public static String getNotificationChannelName(@NonNull final Context context) {
        // Stays null when the read throws, which a caller cannot tell apart from a null stored
        // name.
        String value = null;
        try {
            value = SettingsSharedPreferences.INSTANCE.getNotificationChannelName(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][getNotificationChannelName]: " + e.getMessage(), e);
        }
        return value;
    }
    /***
     * プッシュ通知を有効にするかを設定します。
     *
     * @param context アプリケーションコンテキスト
     * @param isActive　プッシュ通知をするかどうかのBoolean
     */
    public static void setIsActiveNotification(@NonNull final Context context,
                                                  final boolean isActive) {
        try {
            // Writes go through the controller, while PPSDKManager.isActiveNotification reads
            // SettingsSharedPreferences directly.
            AppSettingsController.Companion.setIsActiveNotification(context, isActive);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][setIsActiveNotification]: " + e.getMessage(), e);
        }
    }

	/***
     * プッシュ通知に表示するスモールアイコンを設定します。
     *
     * @param context アプリケーションコンテキスト
     * @param drawableId iconのdrawable Id
     */
    public static void setNotificationSmallIcon(@NonNull final Context context,
                                           final int drawableId) {
        try {
            // The small icon goes through setAppIntValue and the large icon below through
            // setAppIntValue2; the drawable ID is not validated here, so any int, including 0, is
            // forwarded.
            AppSettingsController.Companion.setAppIntValue(context, drawableId);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][setNotificationSmallIcon]: " + e.getMessage(), e);
        }
    }

    /***
     * プッシュ通知に表示するラージアイコンを設定します。
     *
     * @param context アプリケーションコンテキスト
     * @param drawableId iconのdrawable Id
     */
    public static void setNotificationLargeIcon(@NonNull final Context context,
                                                final int drawableId) {
        try {
            AppSettingsController.Companion.setAppIntValue2(context, drawableId);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][setNotificationLargeIcon]: " + e.getMessage(), e);
        }
    }

    /***
     * 位置情報のパーミッション設定を開くかどうかを設定します。
     *
     * @param context アプリケーションコンテキスト
     * @param isOpenLocationSetting 位置情報のパーミッション設定を開くか否かのBoolean
     */
    public static void setOpenLocationPermissionSetting(@NonNull final Context context,
                                                final boolean isOpenLocationSetting) {
        try {
            // Logs the flag before delegating, so the requested value appears in debug output even
            // if the controller call throws.
            Logger.INSTANCE.logDebug("[PPSettingsManager][setOpenLocationPermissionSetting]"
                    + "isOpenLocationSetting: " + isOpenLocationSetting);
            AppSettingsController.Companion.setOpenLocationPermissionSettings(context, isOpenLocationSetting);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][setOpenLocationPermissionSetting]: " + e.getMessage(), e);
        }
    }
    // Getter:

    /**
     * get App Value
     */
    @Nullable
    public static String getAppValue(@NonNull final Context context) {
        String value = null;
        try {
            // A failed read leaves value null, and null is what the caller gets back.
            value = SettingsSharedPreferences.INSTANCE.getAppValue(context);
        } catch(Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][getAppValue]: " + e.getMessage(), e);
        }
        return value;
    }
    /***
     * ユーザ独自IDを取得します。<br>
     *
     */
    @Nullable
    public static String getCustomId(@NonNull final Context context) {
        String value = null;
        try {
            value = SettingsSharedPreferences.INSTANCE.getCustomId(context);
        } catch(Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][getCustomId]: " + e.getMessage(), e);
        }
        return value;
    }
    /**
     * 通知チャンネルIDを取得します。
     *
     * @return NotificationChannelId
     */
    @NonNull
    public static String getNotificationChannelId() {
        // A fixed string that depends on no context or stored setting, so it cannot fail and needs
        // no try/catch.
        return "jp.evvetro.android.NotificationChannelId";
    }


    /**
     * ユーザデータを&key value&のMapで取得します。
     *
     * @return &key value&のMap、失敗時は空のMap
     */
    @NonNull
    public static HashMap<String, String> getUserDataHash(@NonNull final Context context) {
        // Starts as an empty map so that if getUserSegments throws, the assignment never happens
        // and the caller still gets a non-null empty map.
        HashMap<String, String> segments = new HashMap<>();
        try {
            segments = UserSegmentsSharedPreferences.INSTANCE.getUserSegments(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][getUserDataHash]: " + e.getMessage(), e);
        }

        // On success the map from UserSegmentsSharedPreferences is returned as is; this method
        // makes no copy.
        return segments;
    }

    /**
     * 該当 Key のユーザデータのValueを返します。
     *
     * @param context アプリケーションコンテキスト
     * @param key     取得するデータのKey
     * @return キーに対応するValue、ない場合または失敗時はnull
     */
    @Nullable
    public static String getUserDataWithKey(@NonNull final Context context,
                                            @NonNull final String key) {
        String segment = null;
        try {
            // Looks up a single key; a null result covers both a missing key and a thrown
            // exception.
            segment = UserSegmentsSharedPreferences.INSTANCE.getUserSegment(context, key);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][getUserDataWithKey]: " + e.getMessage(), e);
        }
        return segment;
    }

    /**
     * ユーザーの任意プロファイルデータを設定します<br>
     *
     * @param context アプリケーションコンテキスト
     * @param key     プロファイルに対応するKeyを設定する。
     * @param value   プロファイルに対応するValueを設定する。
     */
    public static void setUserDataWithKey(@NonNull final Context context,
                                          @NonNull final String key,
                                          @Nullable final String value) {
        // value may be null and is passed unchanged to setUserSegment together with the key.
        AppSettingsController.Companion.setUserSegment(context, key, value);
    }

    /**
     * ユーザデータをクリアします。<br>
     */
    public static void clearUserData(@NonNull final Context context) {
        try {
            // Resets all user segments in one call; a failure is logged and the method returns
            // normally.
            AppSettingsController.Companion.resetUserSegments(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSettingsManager][clearUserData]: " + e.getMessage(), e);
        }
    }
}
