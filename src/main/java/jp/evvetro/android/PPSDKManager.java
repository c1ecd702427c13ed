/*
 * Exposes the SDK's public entry points as static methods that forward to PPSDKController,
 * FcmTaskManager, Logger and the preference holders PermissionPrefs, CommonPreferences and
 * SettingsSharedPreferences. Each method runs its delegate call inside a try/catch on Exception
 * and logs the message and throwable through Logger.logError. On failure, getters fall back to
 * null or false and void methods just return. The FCM callbacks either go to FcmTaskManager or are
 * only logged, and the is...Started queries read stored flags. The service start methods first
 * create the FcmTaskManager instance from the application context and only then let the controller
 * start the service.
 */
package jp.evvetro.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.controller.PPSDKController;
import jp.evvetro.android.tasks.FcmTaskManager;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;

/**
 * Provide SDK APIs.
 * 各APIで発生した例外はログ出力のみ行い、呼び出し元には伝搬しません。
 */
public final class PPSDKManager {

    /**
     * Private, so the class is reached only through its static methods and the single INSTANCE
     * below.
     */
    private PPSDKManager() {
    }

    /**
     * Public request-code constants; no method in this class reads them, and
     * onRequestPermissionsResult passes its requestCode to PPSDKController unchanged.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 62301;
    public static final int PERMISSION_STORAGE_REQUEST_CODE = 62302;
    /**
     * The class has no instance fields, so this instance carries no state; every API is static and
     * can be called without it.
     */
    public static final PPSDKManager INSTANCE = new PPSDKManager();

    /**
     * BSSIDに対応するWifiの通知処理を呼び出します。
     *
     * @param context  コンテキスト
     * @param bssid    BSSID
     * @param listener 結果受け取りlistener。
     */
    public static void callNotificationForWifi(@NonNull final Context context,
                                               @NonNull final String bssid,
                                               @NonNull final PPSDKManagerListener listener) {
        // The listener is handed straight to the controller; if the controller call throws, the
        // exception is only logged and nothing in this method calls the listener.
        try {
            PPSDKController.Companion.getInstance().callNotificationForWifi(context, bssid, listener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][callNotificationForWifi]: " + e.getMessage(), e);
        }
    }

    /**
     * ユーザに向けたアプリ通知のクリックを通知するメソッド。
     *
     * @param context コンテキスト
     * @param noticeId 通知ID
     * @param listener 結果受け取りlistener。
     */
    public static void didClickUserAppNotification(@NonNull final Context context,
                                               @NonNull final String noticeId,
                                               @NonNull final PPSDKClickUserAppNotificationListener listener) {
        // Same pattern as callNotificationForWifi: the notice ID and listener go to the
        // controller, and a thrown exception is logged without the listener being called here.
        try {
            PPSDKController.Companion.getInstance().didClickUserAppNotification(context, noticeId, listener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][didClickUserAppNotification]: " + e.getMessage(), e);
        }
    }

    /**
     * デバイストークンを取得します。
     *
     * @param context コンテキスト
     * @return デバイストークン、失敗時はnull
     */
    @Nullable
    public static String getDeviceToken(@NonNull final Context context) {
        // Stays null when the read from CommonPreferences throws, so a null return may mean a
        // failed read, and the caller cannot tell that apart from a null stored value.
        String token = null;
        try {
            token = CommonPreferences.Companion.getFcmRegistrationId(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][getDeviceToken]: " + e.getMessage(), e);
        }
        return token;
    }

    /**
     * PPUUIDを取得します。
     *
     * @param context コンテキスト
     * @return PPUUID、失敗時はnull
     */
    @Nullable
    public static String getPPUUID(@NonNull final Context context) {
        String ppuuid = null;
        try {
            // Unlike getDeviceToken, the value comes from the controller rather than straight from
            // a preference store.
            ppuuid = PPSDKController.Companion.getInstance().getPpuuid(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][getPPUUID]: " + e.getMessage(), e);
        }
        return ppuuid;
    }

    /**
     * プッシュ通知設定を取得します。
     *
     * @param context コンテキスト
     * @return プッシュ通知設定、失敗時はfalse
     */
    public static boolean isActiveNotification(@NonNull final Context context) {
        // Defaults to false, so a failed read reports notifications as off rather than on.
        boolean active = false;
        try {
            active = SettingsSharedPreferences.INSTANCE.isActiveNotification(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][isActiveNotification]: " + e.getMessage(), e);
        }
        return active;
    }

    /**
     * {@link PPBeacon} 解析を開始中であるかを取得します。
     *
     * @param context コンテキスト
     * @return {@link PPBeacon}を開始中ならtrue、それ以外false
     */
    public static boolean isBeaconStarted(@NonNull final Context context) {
        // The four is...Started queries share this shape: each reads one stored flag from
        // PermissionPrefs, here the beacon start flag, and reports false if that read throws.
        boolean started = false;
        try {
            started = PermissionPrefs.INSTANCE.isBeaconStartFlag(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][isBeaconStarted]: " + e.getMessage(), e);
        }
        return started;
    }

    /**
     * {@link PPGeoArea} 解析を開始中であるかを取得します。
     *
     * @param context コンテキスト
     * @return {@link PPGeoArea}を開始中ならtrue、それ以外false
     */
    public static boolean isGeoAreaStarted(@NonNull final Context context) {
        boolean started = false;
        try {
            // Reads the geoarea start flag; a failed read reports false, the same as "not
            // started".
            started = PermissionPrefs.INSTANCE.isGeoareaStartFlag(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][isGeoAreaStarted]: " + e.getMessage(), e);
        }
        return started;
    }

    /**
     * PPSDK解析を開始中であるかを取得します。
     *
     * @param context コンテキスト
     * @return PPSDK解析が開始されている場合はtrue、それ以外false
     */
    public static boolean isServiceStarted(@NonNull final Context context) {
        boolean started = false;
        try {
            // Reads the overall service start flag, which is a separate flag from the per-feature
            // ones read by the neighbouring queries.
            started = PermissionPrefs.INSTANCE.isServiceStartFlag(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][isServiceStarted]: " + e.getMessage(), e);
        }
        return started;
    }

    /**
     * {@link PPWifi} 解析を開始中であるかを取得します。
     *
     * @param context コンテキスト
     * @return {@link PPWifi}を開始中ならtrue、それ以外false
     */
    public static boolean isWifiStarted(@NonNull final Context context) {
        boolean started = false;
        try {
            // There is no SDK-version check here, unlike startWifiDetection and stopWifiDetection,
            // so on Android 8.0 and later this still returns whatever the stored Wifi flag holds.
            started = PermissionPrefs.INSTANCE.isWifiStartFlag(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][isWifiStarted]: " + e.getMessage(), e);
        }
        return started;
    }

    /**
     * メッセージ削除通知を受けた際のイベントです。
     * SDK側ではログ出力のみ行います。
     */
    public static void onDeletedMessages() {
        try {
            // Only writes a debug log; the try/catch guards the logging call itself.
            Logger.INSTANCE.logDebug("[PPSDKManager][onDeletedMessages]");
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][onDeletedMessages]: " + e.getMessage(), e);
        }
    }

    /**
     * リモートメッセージを受信時の処理を行います。
     *
     * @param context      コンテキスト
     * @param remoteMessage 受信データ
     */
    public static void onMessageReceived(@NonNull final Context context,
                                         @NonNull final RemoteMessage remoteMessage) {
        try {
            // The whole RemoteMessage goes to the FcmTaskManager instance obtained for this
            // context; all handling of its payload is done by handleMessage.
            FcmTaskManager.Companion.getInstance(context).handleMessage(remoteMessage);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][onMessageReceived]: " + e.getMessage(), e);
        }
    }

    /**
     * メッセージ送信時のイベントです。
     * SDK側ではログ出力のみ行います。
     *
     * @param s メッセージID
     */
    public static void onMessageSent(@NonNull final String s) {
        try {
            // The message ID is appended to a debug log and otherwise ignored.
            Logger.INSTANCE.logDebug("[PPSDKManager][onMessageSent]:" + s);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][onMessageSent]: " + e.getMessage(), e);
        }
    }

    /**
     * 権限リクエストに対する結果を受け取ります。
     *
     * @param requestCode  リクエストコード
     * @param permissions  要求された権限
     * @param grantResults 要求された権限に対する付与結果
     */
    public static void onRequestPermissionsResult(final int requestCode,
                                                  @NonNull final String[] permissions,
                                                  @NonNull final int[] grantResults) {
        try {
            // Forwards requestCode and both arrays unchanged; matching a request code to a feature
            // is left to PPSDKController.
            PPSDKController.Companion.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][onRequestPermissionsResult]: {" + e.getMessage(), e);
        }
    }

    /**
     * メッセージ送信エラー時のイベントです。
     * SDK側ではログ出力のみ行います。
     *
     * @param s メッセージID
     * @param e 例外
     */
    public static void onSendError(@NonNull final String s,
                                   @NonNull final Exception e) {
        try {
            // Logs the send failure with the caller's exception as the throwable; the catch
            // variable is named ex because e is already taken by the parameter.
            Logger.INSTANCE.logError("[PPSDKManager][onSendError]:" + s + ", e:" + e.getMessage(), e);
        } catch (Exception ex) {
            Logger.INSTANCE.logError("[PPSDKManager][onSendError]: " + ex.getMessage(), ex);
        }
    }

    /**
     * トークン更新時の処理を行います。
     *
     * @param context コンテキスト
     */
    public static void onTokenRefresh(@NonNull final Context context) {
        try {
            // Token refresh is handled entirely by FcmTaskManager; nothing is stored by this
            // method.
            FcmTaskManager.Companion.getInstance(context).onTokenRefresh();
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][onTokenRefresh]: " + e.getMessage(), e);
        }
    }

    /**
     * タグ通知を送信します。
     *
     * @param context             コンテキスト
     * @param ppTagInf              通知対象のタグ
     * @param ppNotificationListener 結果を受け取るListener
     */
    public static void sendTagNotification(@NonNull final Context context,
                                           @NonNull final PPTagInf ppTagInf,
                                           @NonNull final PPNotificationListener ppNotificationListener) {
        try {
            // Logged before delegating, so the entry shows in debug output even if the controller
            // then throws.
            Logger.INSTANCE.logDebug("[PPSDKManager][sendTagNotification]");
            PPSDKController.Companion.getInstance().sendTagNotification(context, ppTagInf, ppNotificationListener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][sendTagNotification]: " + e.getMessage(), e);
        }
    }

    /**
     * アクティビティを指定してサービスを開始します。
     * @param activity アクティビティコンテキスト
     */
    private static void serviceStart(@NonNull final Activity activity,
                                     @NonNull final String appId,
                                     @NonNull final PPSDKManagerListener listener) {
        try {
            // Prepares FcmTaskManager with the application context, then asks the controller to
            // start through serviceStart rather than serviceStartWithAppId.
            final FcmTaskManager.Companion taskManagerCompanion = FcmTaskManager.Companion;
            // アプリケーションコンテキストでインスタンスを用意しておく
            taskManagerCompanion.getInstance(activity.getApplicationContext());
            PPSDKController.Companion.getInstance().serviceStart(activity, appId, listener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][serviceStartWithAppId(Context)]: {" + e.getMessage(), e);
        }
    }

    /**
     * 対応する<code>appId</code>で解析管理サービスを開始します。
     *
     * @param activity アクティビティコンテキスト
     */
    public static void serviceStartWithAppId(@NonNull final Activity activity,
                            @NonNull final String appId,
                            @NonNull final PPSDKManagerListener ppSDKManagerListener) {
        try {
            final FcmTaskManager.Companion taskManagerCompanion = FcmTaskManager.Companion;
            // The returned instance is discarded; the call is made so FcmTaskManager is set up
            // with the application context, not the Activity, before the controller starts the
            // service.
            taskManagerCompanion.getInstance(activity.getApplicationContext());
            // The Activity itself is passed on, so the controller receives the Activity while
            // FcmTaskManager only got its application context.
            PPSDKController.Companion.getInstance().serviceStartWithAppId(activity, appId, ppSDKManagerListener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][serviceStartWithAppId(Activity)]: " + e.getMessage(), e);
        }
    }

    /**
     * 対応する<code>appId</code>で解析管理サービスを開始します。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void serviceStartWithAppId(@NonNull final Context context,
                                             @NonNull final String appId,
                                             @NonNull final PPSDKManagerListener ppSDKManagerListener) {
        try {
            final FcmTaskManager.Companion taskManagerCompanion = FcmTaskManager.Companion;
            // Overload for callers that have only a Context: the same FcmTaskManager setup runs
            // first, and the context is passed to the controller as given.
            taskManagerCompanion.getInstance(context.getApplicationContext());
            PPSDKController.Companion.getInstance().serviceStartWithAppId(context, appId, ppSDKManagerListener);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][serviceStartWithAppId(Context)]: " + e.getMessage(), e);
        }
    }

    /**
     * 解析管理サービスを停止します。
     */
    public static void serviceStop(@NonNull final Context context) {
        try {
            // Only the controller is told to stop; no flag in PermissionPrefs is touched in this
            // method.
            PPSDKController.Companion.getInstance().serviceStop(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][serviceStop]: " + e.getMessage(), e);
        }
    }

    /**
     * {@link PPBeacon} 解析を開始します。
     */
    public static void startBeaconDetection(@NonNull final Context context) {
        try {
            // Delegates without any permission or OS-version check here; compare
            // startGeofenceMonitoring and startWifiDetection.
            PPSDKController.Companion.getInstance().startBeaconDetection(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][startBeaconDetection]: " + e.getMessage(), e);
        }
    }

    /**
     * {@link PPGeoArea} 解析を開始します。
     *
     * <p>PPSDKサービスの起動許可がない場合は何もしません。</p>
     */
    public static void startGeofenceMonitoring(@NonNull final Context context) {
        try {
            // Guard: without the PPSDK start permission flag, the method logs and returns before
            // it records geoarea permission or calls the controller.
            if (!PermissionPrefs.INSTANCE.isStartPermissionsPpsdk(context)) {
                Logger.INSTANCE.logDebug("[PPSDKManager][startGeofenceMonitoring] " +
                        "PPSDKサービス起動許可がないため、外部検知開始を停止: ジオエリア");
                return;
            }
            // Recorded before the controller call, so the flag stays true even if
            // startGeofenceMonitoring then throws, since that exception is only logged.
            PermissionPrefs.INSTANCE.setStartPermissionsGeoarea(context, true);
            PPSDKController.Companion.getInstance().startGeofenceMonitoring(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][startGeofenceMonitoring]: " + e.getMessage(), e);
        }
    }

    /**
     * {@link PPWifi} 解析を開始します。
     *
     * <p>「Android8.0」以上では {@link PPWifi} 検知機能は使用できないため何もしません。</p>
     */
    public static void startWifiDetection(@NonNull final Context context) {
        try {
            // Build.VERSION_CODES.O is API 26 (Android 8.0): for example, SDK_INT 28 logs and
            // returns here, while SDK_INT 23 goes on to the controller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.INSTANCE.logDebug("[PPSDKManager][stopWifiDetection] "
                        + "Android8.0以上ではWifi検知機能は使用できないため起動不可.");
                return;
            }
            PPSDKController.Companion.getInstance().startWifiDetection(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][startWifiDetection]: " + e.getMessage(), e);
        }
    }

    /**
     * 実行されている {@link PPBeacon} 解析を停止します。
     *
     * @param context コンテキスト
     */
    public static void stopBeaconDetection(@NonNull final Context context) {
        try {
            // There is no version or permission guard on stopping beacons; what happens if
            // detection was never started is up to the controller.
            PPSDKController.Companion.getInstance().stopBeaconDetection(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][stopBeaconDetection]: " + e.getMessage(), e);
        }
    }

    /**
     *  実行されている {@link PPGeoArea} 解析を停止します。
     */
    public static void stopGeofenceMonitoring(@NonNull final Context context) {
        try {
            // Unlike startGeofenceMonitoring, this neither checks nor changes any PermissionPrefs
            // flag before delegating.
            PPSDKController.Companion.getInstance().stopGeofenceMonitoring(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][stopGeofenceMonitoring]: " + e.getMessage(), e);
        }
    }

    /**
     * 実行されている {@link PPWifi} 解析を停止します。
     *
     * <p>「Android8.0」以上では {@link PPWifi} 検知機能は使用できないため何もしません。</p>
     */
    public static void stopWifiDetection(@NonNull final Context context) {
        try {
            // Same API 26 cut-off as startWifiDetection, so on those devices the controller's
            // stopWifiDetection is never reached from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.INSTANCE.logDebug("[PPSDKManager][stopWifiDetection] "
                        + "Android8.0以上ではWifi検知機能は使用できないため何もしない.");
                return;
            }
            PPSDKController.Companion.getInstance().stopWifiDetection(context);
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPSDKManager][stopWifiDetection]: " + e.getMessage(), e);
        }
    }
}
