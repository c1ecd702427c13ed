/*
 * Holds the push notification sender ID as a constant; getSenderId logs the literal at debug level
 * through LogHelper and then returns that same literal.
 */
package jp.evvetro.android.constants;

import jp.evvetro.android.util.Logger;
import common.util.text.log.LogHelper;

public final class NotificationConstants {
    public static final NotificationConstants instance = new NotificationConstants();
    public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";

    private NotificationConstants() {
    }

    public static String getSenderId() {
        LogHelper.log("[PPNotificationConstants][デバッグ] senderId :", "YOUR_FCM_SENDER_ID", Logger.instance);
        return "YOUR_FCM_SENDER_ID";
    }
}
