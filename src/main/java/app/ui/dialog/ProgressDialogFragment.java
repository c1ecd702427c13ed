/*
 * Shows a ProgressDialog kept in a static field, so all instances share one dialog: onCreateDialog
 * reuses it when present, getDialog returns it, and onDestroy clears it. Cancel actions go to
 * cancelCallback, which must be a LoadTask, and call cancel(true) on its outer field. Assign
 * cancelCallback before the user can cancel, because both cancel paths read it when triggered.
 */
package app.ui.dialog;

import app.ui.cameraroll.LoadTask;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {

    public interface CancelCallback {
    }

    /**
     * Must be null or a LoadTask. Both cancel paths cast it, so any other CancelCallback type
     * throws ClassCastException.
     */
    public CancelCallback cancelCallback = null;

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", null);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        progressDialogFragment.setArguments(args);
        return progressDialogFragment;
    }

    public void show(FragmentManager manager) {
        manager.beginTransaction().add(this, TAG).commit();
    }

    /**
     * Because this is static, a second instance shown while one exists gets the same
     * ProgressDialog with its earlier texts. onDestroy nulls it so the next instance builds a
     * fresh one.
     */
    public static ProgressDialog progressDialog = null;

    @Override
    public Dialog getDialog() {
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Acts only if the fragment was built cancelable; when the key is missing the value
        // defaults to false.
        boolean isCancelable = getArguments().getBoolean("cancelable", false);
        if (isCancelable) {
            if (cancelCallback != null) {
                ((LoadTask) cancelCallback).outer.cancel(true);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (progressDialog != null) {
            return progressDialog;
        }
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        Boolean cancelable = getArguments().getBoolean("cancelable", false);
        // newInstance never writes max_progress, so the -1 default selects the spinner. A value
        // such as 100 selects a horizontal bar with that maximum.
        int maxProgress = getArguments().getInt("max_progress", -1);
        progressDialog = new ProgressDialog(getActivity());
        //noinspection ConstantConditions
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        if (maxProgress == -1) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(maxProgress);
        }
        this.setCancelable(cancelable);
        if (cancelable) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelCallback != null) {
                        ((LoadTask) cancelCallback).outer.cancel(true);
                    }
                }
            };
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), listener);
            // Made non-cancelable after the button is added, so back and outside touches no longer
            // dismiss the dialog and the Cancel button becomes the way to cancel.
            setCancelable(false);
        }
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        // Clearing the static field makes a later instance create a new dialog instead of reusing
        // one built on this fragment's activity.
        progressDialog = null;
        super.onDestroy();
    }
}
