package app.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

import com.dalvirio.surya.android.strangecamera.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Terms of service dialog: shows the asset tos.html and tells listener when the user agrees.
 */
public class TosDialog extends DialogFragment {

    public interface AgreementListener {
        void onTosAgreed();
    }

    public AgreementListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_tos)
                .setMessage(Html.fromHtml(readTerms()))
                .setPositiveButton(R.string.tos_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onTosAgreed();
                    }
                })
                .create();
    }

    private String readTerms() {
        try (InputStream in = requireContext().getAssets().open("tos.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("tos.html", e);
        }
    }
}
