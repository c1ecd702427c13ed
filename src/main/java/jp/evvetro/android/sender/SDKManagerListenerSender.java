/*
 * Reports service start success or failure to an app-supplied PPSDKManagerListener kept in a
 * static field shared by all instances; constructing with a listener replaces it. Each notify
 * method posts a runnable to a new UiThreadExecutor, and that runnable fetches the listener
 * through getListener() when it runs and skips the call if none is set.
 */
package jp.evvetro.android.sender;

import androidx.annotation.NonNull;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.tasks.UiThreadExecutor;

/**
 * SDKManagerListener コールバック呼び出し用クラス
 */
public final class SDKManagerListenerSender {

    private static PPSDKManagerListener listener;

    /**
     * コンストラクタ
     *
     * @param listener リスナコールバック
     */
    public SDKManagerListenerSender(@NonNull PPSDKManagerListener listener) {
        super();
        this.listener = listener;
    }

    public SDKManagerListenerSender() {
    }

    public static PPSDKManagerListener getListener() {
        return listener;
    }

    /**
     * サービス開始成功を onSuccessServiceStart()に送信
     */
    public void notifyServiceStarted() {
        // The success runnable holds no data, so one shared instance is posted every time;
        // failures need a new runnable per error code.
        Runnable runnable = ServiceStartSuccessRunnable.INSTANCE;
        UiThreadExecutor executor = new UiThreadExecutor();
        executor.post(runnable);
    }

    /**
     * サービス開始失敗を onFailureServiceStart()に送信
     *
     * @param errorCode エラーコード
     */
    public void notifyServiceStartFailure(int errorCode) {
        Runnable runnable = new ServiceStartFailureRunnable(errorCode);
        UiThreadExecutor executor = new UiThreadExecutor();
        executor.post(runnable);
    }
}
