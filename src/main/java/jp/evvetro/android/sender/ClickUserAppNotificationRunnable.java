/*
 * Calls onFailure with a stored error code on the listener given at construction;
 * ClickUserAppNotificationSender builds one per failure and posts it to a UiThreadExecutor.
 */
package jp.evvetro.android.sender;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * クリック時のユーザアプリ通知に対する制御リスナ呼び出しクラス
 */

public final class ClickUserAppNotificationRunnable implements Runnable {

    private final PPSDKClickUserAppNotificationListener listener;
    private final int errorCode;

    /**
     * コンストラクタ
     *
     * @param errorCode エラーコード
     * @param listener  クリック時のユーザアプリ通知に対する制御リスナ
     */
    ClickUserAppNotificationRunnable(PPSDKClickUserAppNotificationListener listener, int errorCode) {
        this.listener = listener;
        this.errorCode = errorCode;
    }

    /**
     * onFailure() runnable 実装
     */
    @Override
    public void run() {
        try {

            // The constructor accepts a null listener, and in that case run does nothing.
            if (listener == null) {
                return;
            }

            listener.onFailure(errorCode);
        } catch (Exception e) {
            // Exceptions from the listener are logged and swallowed so they do not propagate out
            // of run().
            LogHelper.logException(e, LogHelper.newMessage("[PPClickUserAppNotificationListenerSender] run : "), Logger.INSTANCE, e);
        }
    }
}
