/*
 * Delivers a prepared list of app-data notifications to the listener shared through
 * NotificationListenerSender, logging the list first. The listener is read when run() executes,
 * not when the object is built, so the call goes to whichever listener is registered at that
 * moment; if none is, it logs and returns.
 */
package jp.evvetro.android.sender;

import java.util.ArrayList;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * NotificationListener AppData Notice 呼び出しクラス
 */
final class AppDataNoticeRunnable implements Runnable {

    private final ArrayList<PPNotification> notifications;

    /**
     * コンストラクタ
     *
     * @param notifications 通知一覧
     */
    public AppDataNoticeRunnable(ArrayList<PPNotification> notifications) {
        this.notifications = notifications;
    }


    /**
     * didReceiveExtraDataNotifications() runnable 実装
     */
    @Override
    public void run() {
        try {
            Logger.INSTANCE.logDebug("[PPNotificationListenerSender][sendAppDataNotice][Runnable] " +
                    "extraDataNotifications: " + notifications);

            // Returning here drops the notifications; nothing keeps them for a later attempt.
            if (NotificationListenerSender.getListener() == null) {
                Logger.INSTANCE.logDebug("[PPNotificationListenerSender][sendAppDataNotice] NotificationListener is null.");
                return;
            }

            NotificationListenerSender.getListener().didReceiveExtraDataNotifications(notifications);
        } catch (Exception e) {
            // Any exception thrown by the listener is logged here instead of escaping run() into
            // the executor.
            LogHelper.logException(e, LogHelper.newMessage("[PPNotificationListenerSender][sendAppDataNotice] run : "), Logger.INSTANCE, e);
        }
    }


}
