package app.ui.dialog;

import android.content.DialogInterface;

    /**
     * Item handler for the three-button single-choice list (dialog_type 5). Each tap stores the
     * tapped row index in the owning fragment's checkedItem.
     */
    public class SingleChoiceListener implements DialogInterface.OnClickListener {
        public final MessageDialogFragment owner;
        public SingleChoiceListener(MessageDialogFragment messageDialogFragment) {
            owner = messageDialogFragment;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            owner.checkedItem = which;
        }
    }
