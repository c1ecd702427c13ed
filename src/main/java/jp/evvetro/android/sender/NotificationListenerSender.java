/*
 * Forwards notification events to an app-supplied PPNotificationListener held in one static field
 * shared by every instance. Building an instance with a listener replaces that shared listener,
 * while the no-argument form leaves it unchanged, so any instance sends to the current one. Each
 * send wraps its data in a runnable posted to a new UiThreadExecutor, and the runnable reads the
 * listener again through getListener() when it runs.
 */
package jp.evvetro.android.sender;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.UiThreadExecutor;
import jp.evvetro.android.util.Logger;

/**
 * NotificationListener コールバック呼び出し用クラス
 */
public final class NotificationListenerSender {

    private static PPNotificationListener listener;

    public NotificationListenerSender(@NonNull PPNotificationListener listener) {
        super();
        // This assigns the static field, so the most recently constructed instance decides the
        // listener for all senders.
        this.listener = listener;
    }

    public NotificationListenerSender() {
    }

    public static PPNotificationListener getListener() {
        return listener;
    }

    /**
     * AppData (Extra) 通知を listener へ送信
     *
     * @param notificationList 通知情報リスト
     */
    public void sendAppDataNotices(@NonNull List<NotificationData> notificationList) {
        Logger.INSTANCE.logDebug("[PPNotificationListenerSender][sendAppDataNotice] notificationList: " + notificationList);

        // Without a listener nothing is converted or posted, whereas notifyFailureNotice always
        // posts.
        if (listener == null) {
            return;
        }

        if (notificationList.isEmpty()) {
            return;
        }

        ArrayList<PPNotification> extraDataNotifications = new ArrayList<>();

        for (NotificationData notificationData : notificationList) {
            // Only APPDATA_ONLY items are forwarded; for example, a list of three with one
            // APPDATA_ONLY item yields a one-item list.
            if (NotificationData.DisplayMode.APPDATA_ONLY != notificationData.getDisplayMode()) {
                continue;
            }

            // AppDataのみの場合、通知を実施
            PPNotification notification = new PPNotification(
                    notificationData.getTag(),
                    notificationData.getTicker(),
                    notificationData.getIconUrl(),
                    notificationData.getImageUrl()
            );
            extraDataNotifications.add(notification);
        }

        // If no item matched, an empty list is still posted to the listener.
        Runnable runnable = new AppDataNoticeRunnable(extraDataNotifications);
        UiThreadExecutor executor = new UiThreadExecutor();
        executor.post(runnable);
    }

    /**
     * Notice 失敗を onFailureNotice()に送信
     *
     * @param errorcode エラーコード
     */
    public void notifyFailureNotice(int errorcode) {
        Logger.INSTANCE.logDebug("[PPNotificationListenerSender][onFailureNoticeCallback]");
        Runnable runnable = new FailureNoticeRunnable(errorcode);
        UiThreadExecutor executor = new UiThreadExecutor();
        executor.post(runnable);
    }


}
