/*
 * A transparent full-screen dialog that shows a medium-rectangle ad above two buttons. The finish
 * button closes the whole hosting activity, and the cancel button dismisses only the dialog. The
 * ad view is created, attached and loaded in onCreateDialog, using the same EEA consent extras as
 * the banner. It is destroyed and cleared in onDestroyView.
 */
package app.ads.consent

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.dalvirio.surya.android.strangecamera.R

class ExitAdDialog : DialogFragment() {
    private var adView: AdView? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val activity = requireActivity()
        val dialog = Dialog(activity)
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the layout call.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        dialog.setContentView(R.layout.exitad)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The int selects the action in ExitAdClickListener: 0 finishes the activity and 1
        // dismisses the dialog.
        dialog.findViewById<View>(R.id.button_finish)!!.setOnClickListener(ExitAdClickListener(0, this))
        dialog.findViewById<Button>(R.id.button_cancel)!!.setOnClickListener(ExitAdClickListener(1, this))

        // The ad view is added to this container from the exitad layout, so the layout must
        // provide the adContainer id.
        val adContainer = dialog.findViewById<FrameLayout>(R.id.adContainer)!!
        val context = context!!
        val adView = AdView(context)
        this.adView = adView

        adContainer.addView(adView)

        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = AdSize.MEDIUM_RECTANGLE

        val adRequestBuilder = AdRequest.Builder()

        val consentInfo = ConsentInformation.getInstance(context)
        // Mirrors BannerAdController: NON_PERSONALIZED and UNKNOWN both request non-personalized
        // ads, and PERSONALIZED adds nothing.
        if (consentInfo.isRequestLocationInEeaOrUnknown) {
            when (ConsentInformation.getInstance(context).consentStatus) {
                ConsentStatus.NON_PERSONALIZED -> {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }
                ConsentStatus.UNKNOWN -> {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }
                else -> {
                }
            }
        }
        val adRequest = adRequestBuilder.build()

        adView.loadAd(adRequest)

        return dialog
    }

    /**
     * The ad is destroyed before super runs, and the field is nulled so a later dialog creates its
     * own view instead of reusing this one.
     */
    override fun onDestroyView() {
        adView?.destroy()
        adView = null
        super.onDestroyView()
    }

    /**
     * owner is typed Any and cast to ExitAdDialog only at click time. kind picks between finishing
     * the activity and dismissing the dialog.
     */
    class ExitAdClickListener(private val kind: Int, private val owner: Any) : View.OnClickListener {
        override fun onClick(v: View) {
            when (kind) {
                0 -> (owner as ExitAdDialog).requireActivity().finish()
                1 -> (owner as ExitAdDialog).dismiss()
                else -> throw NullPointerException()
            }
        }
    }
}
