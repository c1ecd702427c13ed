/*
 * Reports a click-handling failure to a caller-supplied listener by wrapping the error code and
 * listener in a ClickUserAppNotificationRunnable and posting it to a UiThreadExecutor, so the
 * listener is invoked through that executor rather than directly inside sendFailure.
 */
package jp.evvetro.android.sender;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.tasks.UiThreadExecutor;

/**
 * PPClickUserAppNotificationListener コールバック呼び出し用クラス
 */
public final class ClickUserAppNotificationSender {

    private ClickUserAppNotificationSender() {
    }

    public static final ClickUserAppNotificationSender INSTANCE = new ClickUserAppNotificationSender();

    /**
     * 失敗を onFailure()に送信
     *
     * @param errorcode エラーコード
     * @param clickUserAppNotificationListener クリック時のユーザアプリ通知に対する制御リスナ
     */
    public void sendFailure(int errorcode, PPSDKClickUserAppNotificationListener clickUserAppNotificationListener) {
        // Argument order flips here: the runnable takes the listener first, then the code.
        Runnable runnable = new ClickUserAppNotificationRunnable(clickUserAppNotificationListener, errorcode);
        // A fresh executor is created on every call; none is kept between failures.
        UiThreadExecutor executor = new UiThreadExecutor();
        executor.post(runnable);
    }
}
