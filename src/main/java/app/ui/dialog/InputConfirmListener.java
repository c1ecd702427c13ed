/*
 * OK-button handler for the text-input dialog (dialog_type 6). It holds both the owning fragment
 * and the EditText built in onCreateDialog, so the click can reach the typed text.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Objects;

    public class InputConfirmListener implements DialogInterface.OnClickListener {
        public final MessageDialogFragment owner;
        public final EditText inputField;
        public InputConfirmListener(MessageDialogFragment messageDialogFragment, EditText editText) {
            owner = messageDialogFragment;
            inputField = editText;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            inputField.getText().toString().trim();
            Objects.requireNonNull(owner);
        }
    }
