/*
 * Builds one of six AlertDialog shapes from the fragment's argument Bundle. Static factories write
 * a dialog_type and the texts, and onCreateDialog reads them back and attaches a small
 * OnClickListener class to each button. Button listeners hold this fragment and forward clicks to
 * the public ButtonCallback field; for the choice lists they write the picked index into
 * checkedItem instead. The framework keeps the arguments across recreation, but listener is a
 * plain field and is null again on a recreated instance.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class MessageDialogFragment extends DialogFragment {

    public interface ButtonCallback {
        void onPositive();
        void onNegative();
        void onNeutral();
    }

    /**
     * Receives the button clicks. Every forwarding listener checks this field for null first, so
     * when it is left unset the buttons only dismiss the dialog.
     */
    public ButtonCallback listener = null;

    /**
     * Fragment tag that show uses; callers can also pass it to findFragmentByTag to find the
     * dialog.
     */
    public static final String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * Creates a one-button alert (dialog_type 1). Pass -1 as iconRid for no icon, because
     * onCreateDialog only calls setIcon for other values.
     */
    public static MessageDialogFragment newInstanceWithIcon(int iconRid, String title, String message, String positiveButtonText, boolean cancelable) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", 1);
        args.putInt("icon_rid", iconRid);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive_button_text", positiveButtonText);
        args.putBoolean("cancelable", cancelable);
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Alert with no icon and no title: delegates with iconRid -1 and a null title.
     */
    public static MessageDialogFragment newInstance(String message, String positiveButtonText, boolean cancelable) {
        return newInstanceWithIcon(-1, null, message, positiveButtonText, cancelable);
    }

    /**
     * Creates a two-button confirm dialog (dialog_type 2). The positive button reaches
     * listener.onPositive and the negative button reaches listener.onNegative.
     */
    public static MessageDialogFragment newConfirmInstance(int iconRid, String title, String message, String positiveButtonText, String negativeText, boolean cancelable) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", 2);
        args.putInt("icon_rid", iconRid);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive_button_text", positiveButtonText);
        args.putString("negative_button_text", negativeText);
        args.putBoolean("cancelable", cancelable);
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * An IllegalStateException from the transaction is printed and swallowed, so the dialog may
     * silently not appear.
     */
    public void show(FragmentManager manager) {
        try {
            // commit schedules the transaction. The Dialog itself is built later, in
            // onCreateDialog, when the fragment is created.
            manager.beginTransaction().add(this, TAG).commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the selected row for dialog types 4 and 5. onCreateDialog seeds it from
     * checked_item_index, and CheckedItemListener or SingleChoiceListener overwrites it on each
     * tap.
     */
    public int checkedItem;

    /** The activity this dialog is attached to. */
    public FragmentActivity getLifecycleActivity() {
        // getActivity returns null while the fragment is detached, so the builders below depend on
        // being run from lifecycle callbacks such as onCreateDialog.
        return getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // dialog_type picks the branch. getArguments must be non-null, so the fragment has to come
        // from a factory. A missing key reads as 0 and ends in the IllegalArgumentException at the
        // bottom.
        int dialogType = getArguments().getInt("dialog_type");
        if (dialogType == 1) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String positiveButtonText = getArguments().getString("positive_button_text");
            boolean cancelable = getArguments().getBoolean("cancelable");
            // The cancelable flag (back key, touch outside) is set on the DialogFragment, not on
            // the AlertDialog, because DialogFragment applies its own flag to the dialog it shows.
            this.setCancelable(cancelable);
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText, new AlertPositiveListener(this));
            // -1 is the no-icon sentinel that newInstance passes; any other value goes to setIcon
            // as a drawable resource id.
            if (iconRid != -1) builder.setIcon(iconRid);
            return builder.create();
        } else
        if (dialogType == 2) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String positiveButtonText = getArguments().getString("positive_button_text");
            String negativeButtonText = getArguments().getString("negative_button_text");
            boolean cancelable = getArguments().getBoolean("cancelable");
            this.setCancelable(cancelable);
            // Both buttons end in ButtonCallback: the positive one through
            // ConfirmPositiveListener, the negative one through AlertNegativeListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText, new ConfirmPositiveListener(this))
                    .setNegativeButton(negativeButtonText, new AlertNegativeListener(this));
            if (iconRid != -1) builder.setIcon(iconRid);
            return builder.create();
        } else
        if (dialogType == 3) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String positiveButtonText = getArguments().getString("positive_button_text");
            String negativeButtonText = getArguments().getString("negative_button_text");
            // The three-button variant also needs neutral_button_text, and that button is mapped
            // to listener.onNeutral.
            String neutralButtonText = getArguments().getString("neutral_button_text");
            boolean cancelable = getArguments().getBoolean("cancelable");
            this.setCancelable(cancelable);
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText, new ChoicePositiveListener(this))
                    .setNegativeButton(negativeButtonText, new ConfirmNegativeListener(this))
                    .setNeutralButton(neutralButtonText, new ConfirmNeutralListener(this));
            if (iconRid != -1) builder.setIcon(iconRid);
            return builder.create();
        } else
        // single choice
        if (dialogType == 4) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String[] items = getArguments().getStringArray("items");
            // Seeding the field means it already holds the preselected index if OK is pressed
            // without a tap. Bundle.getInt returns 0 for a missing key, so the first row is
            // preselected by default. Example: checked_item_index 2 with items {a, b, c}
            // preselects c, and tapping a then sets checkedItem to 0.
            checkedItem = getArguments().getInt("checked_item_index");
            // This local shadows the field; the builder receives only the starting index.
            int checkedItem = this.checkedItem;
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                    .setTitle(title);
            //noinspection ConstantConditions
            builder.setSingleChoiceItems(items, checkedItem, new CheckedItemListener(this));
            if (iconRid != -1) builder.setIcon(iconRid);
            // OK and Cancel use platform strings rather than argument texts. Unlike types 1 to 3,
            // this branch never calls setCancelable, so the fragment's existing cancelable setting
            // applies.
            builder.setNegativeButton(android.R.string.cancel, new CancelButtonListener(this));
            builder.setPositiveButton(android.R.string.ok, new OkButtonListener(this));
            return builder.create();
        } else
        // single choice
        if (dialogType == 5) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String positiveButtonText = getArguments().getString("positive_button_text");
            String negativeButtonText = getArguments().getString("negative_button_text");
            String neutralButtonText = getArguments().getString("neutral_button_text");
            String[] items = getArguments().getStringArray("items");
            // Same seeding of checkedItem as type 4; here the texts of all three buttons come from
            // the arguments.
            checkedItem = getArguments().getInt("checked_item_index");
            int checkedItem = this.checkedItem;
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity())
                    .setTitle(title);
            //noinspection ConstantConditions
            builder.setSingleChoiceItems(items, checkedItem, new SingleChoiceListener(this));
            if (iconRid != -1) builder.setIcon(iconRid);
            builder.setNegativeButton(negativeButtonText, new NegativeButtonListener(this));
            builder.setPositiveButton(positiveButtonText, new PositiveButtonListener(this));
            builder.setNeutralButton(neutralButtonText, new NeutralButtonListener(this));
            return builder.create();
        } else

        if (dialogType == 6) {
            int iconRid = getArguments().getInt("icon_rid");
            String title = getArguments().getString("title");
            String hint = getArguments().getString("hint");
            int maxSize = getArguments().getInt("max_size");
            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            EditText editText = new EditText(getLifecycleActivity());
            editText.setSingleLine();
            // LengthFilter caps the input at max_size characters; for example, 20 stops typing at
            // the twentieth character. A missing max_size reads as 0, which blocks all input.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxSize)});
            editText.setHint(hint);
            builder.setView(editText);
            builder.setTitle(title);
            // The EditText is a local of this method, so it is handed to the listener directly.
            builder.setPositiveButton(android.R.string.ok, new InputConfirmListener(this, editText));
            if (iconRid != -1) builder.setIcon(iconRid);
            return builder.create();
        }
        else {
            // Any other value, including 0 from a missing dialog_type, fails here.
            throw new IllegalArgumentException("unknown dialogType : " + dialogType);
        }
    }
}
