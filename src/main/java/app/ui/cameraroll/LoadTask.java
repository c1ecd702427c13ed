package app.ui.cameraroll;

import android.os.AsyncTask;

import app.ui.dialog.ProgressDialogFragment;

/**
 * Cancel callback of a ProgressDialogFragment: cancelling the dialog cancels the task it shows.
 */
public class LoadTask implements ProgressDialogFragment.CancelCallback {

    public final AsyncTask<?, ?, ?> outer;

    public LoadTask(AsyncTask<?, ?, ?> outer) {
        this.outer = outer;
    }
}
