package app.ui.dialog;

/**
 * MessageDialogFragment's button callback under the top-level name some callers use
 * (StoreRedirectCallback); an implementation is a MessageDialogFragment.ButtonCallback and can be
 * set as a dialog's listener.
 */
public interface ButtonCallback extends MessageDialogFragment.ButtonCallback {
}
