/*
 * Positive-button handler for the three-button single-choice list (dialog_type 5). The click only
 * checks that the owner reference is non-null, and no ButtonCallback method runs.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import java.util.Objects;

    public class PositiveButtonListener implements DialogInterface.OnClickListener {
        public final MessageDialogFragment owner;
        public PositiveButtonListener(MessageDialogFragment messageDialogFragment) {
            owner = messageDialogFragment;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Objects.requireNonNull(owner);
        }
    }
