package app.ads.consent

import android.content.Intent
import android.net.Uri
import app.ui.dialog.ButtonCallback
import c.b.c.h_2

class StoreRedirectCallback(private val activity: h_2) : ButtonCallback {
    override fun onPositive() {
        // Positive opens this app's store page through the market scheme; negative and neutral do
        // nothing.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=com.example.android.strangecamera")
        activity.startActivity(intent)
    }

    override fun onNegative() {

    }

    override fun onNeutral() {

    }
}
