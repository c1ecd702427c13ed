package app.ui.dialog;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable that shows a short toast from a string resource. The id is resolved only when run
 * executes, so an invalid id throws at that point.
 */
public final class ToastResourceTask implements Runnable {
    public final Activity activity;
    public final int messageId;
    public ToastResourceTask(Activity activity, int id) {
        this.activity = activity;
        this.messageId = id;
    }
    @Override
    public void run() {
        Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_SHORT).show();
    }
}
