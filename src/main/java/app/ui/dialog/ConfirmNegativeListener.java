/*
 * Negative-button handler for the three-button choice dialog (dialog_type 3). It calls
 * ButtonCallback.onNegative on the owning fragment, or does nothing when that callback is null.
 */
package app.ui.dialog;

import android.content.DialogInterface;

    public class ConfirmNegativeListener implements DialogInterface.OnClickListener {
        public final MessageDialogFragment owner;
        public ConfirmNegativeListener(MessageDialogFragment messageDialogFragment) {
            owner = messageDialogFragment;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (owner.listener != null) owner.listener.onNegative();
        }
    }
