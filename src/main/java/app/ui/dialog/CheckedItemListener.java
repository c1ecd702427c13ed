/*
 * Item handler for the single-choice list (dialog_type 4). Each tap writes the tapped row index
 * into the owning fragment's checkedItem field.
 */
package app.ui.dialog;

import android.content.DialogInterface;

    public class CheckedItemListener implements DialogInterface.OnClickListener {
        public final MessageDialogFragment owner;
        public CheckedItemListener(MessageDialogFragment messageDialogFragment) {
            owner = messageDialogFragment;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            owner.checkedItem = which;
        }
    }
