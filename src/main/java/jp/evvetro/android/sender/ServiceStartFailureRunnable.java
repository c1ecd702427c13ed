/*
 * Passes a stored service-start error code to the onFailureServiceStart method of the listener
 * shared through SDKManagerListenerSender when run, doing nothing if no listener is set at that
 * moment.
 */
package jp.evvetro.android.sender;

import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * サービス開始失敗処理呼び出しクラス
 */

final class ServiceStartFailureRunnable implements Runnable {

    private final int errorCode;

    /**
     * コンストラクタ
     *
     * @param errorCode エラーコード
     */
    public ServiceStartFailureRunnable(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        try {

            if (SDKManagerListenerSender.getListener() == null) {
                return;
            }

            SDKManagerListenerSender.getListener().onFailureServiceStart(errorCode);
        } catch (Exception e) {
            // Exceptions thrown by the listener are logged instead of escaping run().
            LogHelper.logException(e, LogHelper.newMessage("[PPSDKManagerListenerSender][onFailureServiceStart] : "), Logger.INSTANCE, e);
        }
    }

}
