package app.ui.cameraroll;

import app.ui.dialog.ProgressDialogFragment;

import android.os.AsyncTask;

/**
 * The cancel callback of a cancelable ProgressDialogFragment: its Cancel button cancels the task
 * that the dialog stands for.
 */
public class LoadTask implements ProgressDialogFragment.CancelCallback {
    public final AsyncTask<?, ?, ?> outer;

    public LoadTask(AsyncTask<?, ?, ?> outer) {
        this.outer = outer;
    }
}
