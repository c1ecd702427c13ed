/*
 * Turns a time-triggered remote message, delivered as a string map, into a notification.
 * handleTimeRemoteMessage checks the stored notification setting and verifies that the map has the
 * notice id, title, message and url keys. It then builds NotificationData from those keys and
 * passes it to NotificationCreator under the "time" type. Failures inside the try are logged
 * rather than thrown.
 */
package jp.evvetro.android.notification.time;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import jp.evvetro.android.notification.NotificationCreator;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.util.Logger;
import jp.evvetro.android.appconfig.SettingsSharedPreferences;

public final class TimeNotificationTask {
    /**
     * Only the presence of each key is checked, so a key mapped to null still counts as complete.
     */
    private final boolean isComplete(Map<String, String> map) {
        if (!map.containsKey("pp2_asns_notice_id") || !map.containsKey("title") || !map.containsKey("message") || !map.containsKey("url")) {
            Logger.INSTANCE.logDebug("通知情報不全");
            return false;
        }
        Logger.INSTANCE.logDebug("通知情報完全");
        return true;
    }

    /**
     * A null notice id throws inside the try and is logged, so the caller still gets a
     * NotificationData with no fields set.
     */
    private final NotificationData createNotification(Map<String, String> map) {
        NotificationData notificationData = new NotificationData();
        try {
            String noticeId = map.get("pp2_asns_notice_id");
            if (noticeId != null) {
                notificationData.setTag(noticeId);
                notificationData.setTitle(map.get("title"));
                notificationData.setMessage(map.get("message"));
                notificationData.setUrl(map.get("url"));
            } else {
                throw new IllegalStateException("".toString());
            }
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPTimeNotificationTask][createNotification] : " + e.getMessage(), e);
        }
        return notificationData;
    }

    public final void handleTimeRemoteMessage(Context context, Map<String, String> topicData) {
        // These null checks sit outside the try, so a null argument throws to the caller instead
        // of being logged.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(topicData, "topicData");
        Logger.INSTANCE.logDebug("[PPTimeNotificationTask][handleTimeRemoteMessage]");
        if (!SettingsSharedPreferences.INSTANCE.isActiveNotification(context)) {
            Logger.INSTANCE.logDebug("[PPTimeNotificationTask][handleTimeRemoteMessage] PPSDK Notification is not active.");
            return;
        }
        try {
            Logger.INSTANCE.logDebug("[PPTimeNotificationTask][handleTimeRemoteMessage] topicData:" + topicData);
            if (!topicData.isEmpty() && isComplete(topicData)) {
                NotificationCreator.Companion.issueNotification(context, createNotification(topicData), "time", null, null);
            }
        } catch (Exception e) {
            Logger.INSTANCE.logError("[PPTimeNotificationTask][handleTimeRemoteMessage] : " + e.getMessage(), e);
        }
    }
}
