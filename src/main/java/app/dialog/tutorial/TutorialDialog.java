package app.dialog.tutorial;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows one tutorial picture, the drawable given as the argument "image_rid"; a tap on it closes
 * the dialog.
 */
public class TutorialDialog extends DialogFragment {
    public static final String TAG = TutorialDialog.class.getSimpleName();

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView imageView = new ImageView(requireContext());
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(requireArguments().getInt("image_rid"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(imageView);
        return dialog;
    }
}
