package app.ui.dialog;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable that shows a short toast with a fixed text on the given activity. Toast.makeText must
 * run on a thread with a Looper, such as the main thread.
 */
public final class ToastMessageTask implements Runnable {
    public final Activity activity;
    public final String message;
    public ToastMessageTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }
    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
