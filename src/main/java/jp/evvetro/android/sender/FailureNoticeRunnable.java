/*
 * Carries a notice failure error code to the onFailureNotice method of the listener shared through
 * NotificationListenerSender when run; notifyFailureNotice creates one per failure and posts it to
 * a UiThreadExecutor.
 */
package jp.evvetro.android.sender;

import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * NotificationListener 失敗通知呼び出しクラス
 */

final class FailureNoticeRunnable implements Runnable {

    private final int errorCode;

    /**
     * コンストラクタ
     *
     * @param errorCode エラーコード
     */
    public FailureNoticeRunnable(int errorCode) {
        this.errorCode = errorCode;
    }


    /**
     * onFailureNotice() runnable 実装
     */
    @Override
    public void run() {
        try {
            Logger.INSTANCE.logDebug("[PPNotificationListenerSender][onFailureNoticeCallback] runnable run.");

            // The static listener is read when run() executes, so a listener registered after
            // posting still receives the code; with none set, the code is logged and dropped.
            if (NotificationListenerSender.getListener() == null) {
                Logger.INSTANCE.logDebug("[PPNotificationListenerSender][onFailureNoticeCallback] null.");
                return;
            }

            NotificationListenerSender.getListener().onFailureNotice(errorCode);
        } catch (Exception e) {
            // Listener exceptions are logged here rather than thrown from run().
            LogHelper.logException(e, LogHelper.newMessage("[PPNotificationListenerSender][onFailureNoticeCallback] run : "), Logger.INSTANCE, e);
        }
    }

}
