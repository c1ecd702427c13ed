/*
 * Runnable that registers the user again only when the current FCM token differs from the one
 * stored in CommonPreferences. It exits early while the SDK is remotely stopped or the service has
 * not been started. Otherwise it compares the two tokens, saves the new one and calls
 * UserInputRequest.register. Any exception is caught and logged at debug level, so nothing
 * propagates to the thread that runs it.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;

import jp.evvetro.android.request.UserInputRequest;
import jp.evvetro.android.appconfig.CommonPreferences;
import jp.evvetro.android.appconfig.PermissionPrefs;

/**
 * トークン登録用ユーザー登録処理実行タスク.
 */
public final class RequestUserInputForTokenTask implements Runnable {

    public final Context context;

    public RequestUserInputForTokenTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Logger.INSTANCE.logDebug("[PPUserInputUtil][requestUserInputForToken]処理開始.");

            // リモート全停止/SDK停止中の場合、ユーザー登録しない.
            if (PermissionPrefs.INSTANCE.isRemoteStopPpsdk(context)
                || !PermissionPrefs.INSTANCE.isServiceStartFlag(context)
            ) {
                Logger.INSTANCE.logDebug(
                        "[PPUserInputUtil][requestUserInputForToken] "
                        + "リモート全停止/SDK停止中の場合、ユーザー登録しない.");
                return;
            }

            String token =
                    NotificationUtil.INSTANCE.getFcmToken(context);
            boolean isRegister = false;

            String fcmRegistrationId =
                    CommonPreferences.INSTANCE.getFcmRegistrationId(context);
            // The XOR is true when exactly one token is empty, and the second clause is true when
            // a non-empty token differs from the stored one. For example, stored "a" and current
            // "" registers, while two empty values do not.
            if (TextUtils.isEmpty(token) ^ TextUtils.isEmpty(fcmRegistrationId)
                || (!TextUtils.isEmpty(token) && !token.equals(fcmRegistrationId))
            ) {
                // The new token is stored before register is called, so the next run sees the
                // tokens as equal even if register throws.
                CommonPreferences
                        .INSTANCE.setFcmRegistrationId(context, token);
                isRegister = true;
            }

            // ユーザ登録
            if (isRegister) {
                new UserInputRequest(context).register();
            } else {
                Logger.INSTANCE.logDebug(
                        "[requestUserInputForToken] トークンに変更がないためユーザー登録しない");
            }

        } catch (Exception e) {
            Logger.INSTANCE.logDebug(
                    "[PPUserInputUtil][requestUserInputForToken]run : " + e.getMessage());
        }
    }
}
