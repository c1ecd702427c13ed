/*
 * Runnable that always overwrites the stored FCM registration id with the current token and then
 * registers the user. The only early exit is for a normal run (sdkStopFlag false) while the
 * service is not started. A run made for an SDK stop bypasses that check and still registers. The
 * three flags logged before registration are for diagnosis only and do not change the flow.
 */
package jp.evvetro.android.util;

import android.content.Context;

import jp.evvetro.android.request.UserInputRequest;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;

/**
 * ユーザー登録処理実行タスク.
 */
public final class RequestUserInputTask implements Runnable {

    public final boolean sdkStopFlag;
    public final Context context;

    public RequestUserInputTask(boolean sdkStopFlag, Context context) {
        super();
        this.sdkStopFlag = sdkStopFlag;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Logger.INSTANCE.logDebug("[PPUserInputUtil][requestUserInput]" +
                    "runnable. SDK停止処理フラグ:" + sdkStopFlag);
            // This returns only when sdkStopFlag is false and the service has not been started;
            // every other combination goes on to register.
            if (!sdkStopFlag && !PermissionPrefs.INSTANCE.isServiceStartFlag(context)) {
                // SDK停止処理を除く
                Logger.INSTANCE.logDebug(
                        "[PPUserInputUtil][requestUserInput] (SDK停止処理を除く)"
                                + "SDK停止中の場合、ユーザー登録しない.");
                return;
            }
            Logger.INSTANCE.logDebug("[PPNotificationUtil][getFCMToken]" +
                    " FCM未使用フラグ:" + AppMeta.INSTANCE.isDisuseFcmFlag(context));
            Logger.INSTANCE.logDebug("[PPNotificationUtil][getFCMToken]" +
                    " リモート時間停止フラグ:"
                    + PermissionPrefs.INSTANCE.isRemoteStopTimePush(context));
            Logger.INSTANCE.logDebug("[PPNotificationUtil][getFCMToken]" +
                    " PPSDK通知フラグ:"
                    + SettingsSharedPreferences.INSTANCE.isActiveNotification(context));

            // Unlike RequestUserInputForTokenTask, there is no comparison with the stored value
            // here; the stored id is overwritten and registration runs even when the token is
            // unchanged.
            CommonPreferences
                    .INSTANCE.setFcmRegistrationId(context, NotificationUtil.
                            INSTANCE.getFcmToken(context));

            // ユーザ登録
            new UserInputRequest(context).register();

        } catch (Exception e) {
            // Failures from the token lookup or register are swallowed and logged at debug level
            // only.
            Logger.INSTANCE.logDebug(
                            "[PPUserInputUtil][requestUserInput]run : " + e.getMessage());
        }
    }
}
