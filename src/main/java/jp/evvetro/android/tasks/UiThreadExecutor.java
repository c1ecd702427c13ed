package jp.evvetro.android.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the senders' listener callbacks on the app's main (UI) thread.
 */
public final class UiThreadExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
