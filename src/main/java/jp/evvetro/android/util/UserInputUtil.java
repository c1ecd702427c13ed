/*
 * Entry points that wrap the two registration tasks and post them to MainHandlerThreadTask's
 * notification thread, so the checks and the registration run there later rather than inside the
 * caller. Each call first sets the app context on that shared task object, then posts a new
 * Runnable.
 */
package jp.evvetro.android.util;

import android.content.Context;

import jp.evvetro.android.tasks.MainHandlerThreadTask;

public final class UserInputUtil {

    public static final UserInputUtil INSTANCE = new UserInputUtil();
    /**
     * This is a second name for the same object as INSTANCE.
     */
    public static final UserInputUtil instance = INSTANCE;

    private UserInputUtil() {

    }

    /**
     * ユーザ登録処理を開始.
     *
     * @param context コンテキスト.
     */
    public void requestUserInputForToken(Context context) {
        RequestUserInputForTokenTask task = new RequestUserInputForTokenTask(context);
        MainHandlerThreadTask
                .INSTANCE.setAppContext(context).postNotificationThread(task);
    }

    /**
     * ユーザ登録処理を開始.
     *
     * @param context           コンテキスト.
     * @param isServiceStopFlag SDK停止コマンドドリブンかどうか
     */
    public void requestUserInput(Context context, boolean isServiceStopFlag) {
        Logger.INSTANCE.logDebug("[PPUserInputUtil][requestUserInput]処理開始.");
        // isServiceStopFlag becomes the task's sdkStopFlag, which lets the registration run even
        // while the service is not started.
        RequestUserInputTask task = new RequestUserInputTask(isServiceStopFlag, context);
        MainHandlerThreadTask
                .INSTANCE.setAppContext(context).postNotificationThread(task);
    }
}
