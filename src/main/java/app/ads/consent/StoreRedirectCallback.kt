/*
 * Handles a message dialog's buttons. Positive opens a store details page through an ACTION_VIEW
 * intent. Negative and neutral take no action here.
 */
package app.ads.consent

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import app.ui.dialog.MessageDialogFragment.ButtonCallback

class StoreRedirectCallback(private val activity: AppCompatActivity) : ButtonCallback {
    override fun onPositive() {
        val intent = Intent(Intent.ACTION_VIEW)
        // A market: URI, so the intent resolves to an app that handles market links.
        intent.data = Uri.parse("market://details?id=com.example.android.strangecamera")
        activity.startActivity(intent)
    }

    override fun onNegative() {

    }

    override fun onNeutral() {

    }
}
