/*
 * Invokes onSuccessServiceStart on the listener shared through SDKManagerListenerSender when run,
 * skipping the call when none is set; since it holds no state, one instance is reused for every
 * post.
 */
package jp.evvetro.android.sender;

import jp.evvetro.android.util.Logger;

import common.util.text.log.LogHelper;

/**
 * サービス開始成功処理呼び出しクラス
 */

final class ServiceStartSuccessRunnable implements Runnable {


    public static final ServiceStartSuccessRunnable INSTANCE = new ServiceStartSuccessRunnable();

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private ServiceStartSuccessRunnable() {
    }


    /**
     * onSuccessServiceStart() runnable 実装
     */
    @Override
    public void run() {
        try {
            if (SDKManagerListenerSender.getListener() == null) {
                return;
            }

            SDKManagerListenerSender.getListener().onSuccessServiceStart();
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.newMessage("[PPSDKManagerListenerSender][onSuccessStartedCallback] : "), Logger.INSTANCE, e);
        }
    }

}
