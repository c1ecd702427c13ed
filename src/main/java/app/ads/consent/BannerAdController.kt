/*
 * Builds at most one anchored adaptive banner per controller, sized to the width of its container,
 * and passes pause and destroy through to that view. The first loadBanner call creates the AdView,
 * attaches it to the container and starts loading it. Later calls skip that work and only resume
 * the existing view. For requests whose location is in the EEA or unknown, a consent status of
 * NON_PERSONALIZED or UNKNOWN adds the AdMob extra for non-personalized ads. A PERSONALIZED status
 * leaves the request plain.
 */
package app.ads.consent

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.FrameLayout
import app.ui.dialog.DebugLog
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class BannerAdController {
    /**
     * Assigned only on the first loadBanner call; once it is non-null, loadBanner skips the build
     * branch.
     */
    var adView: AdView? = null
        private set

    fun destroy() {
        adView?.destroy()
    }

    fun pause() {
        adView?.pause()
    }

    fun loadBanner(activity: Activity, adContainer: FrameLayout) {
        // This guard keeps repeated calls from stacking new AdViews in the same container.
        if (adView == null) {
            val wm = activity.windowManager
            val display = wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density: Float = outMetrics.density

            var adWidthPixels: Float = adContainer!!.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels.compareTo(0f) == 0) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            // Converts pixels to dp for the adaptive size API. For example, 1080 px at density
            // 2.625 gives 411.43, which truncates to 411.
            val adWidth = (adWidthPixels / density).toInt()
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
            DebugLog.debug("adSize:$adSize")


            val adView = AdView(activity)

            this.adView = adView

            adContainer.addView(adView)

            val context = activity.applicationContext

            adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView.adSize = adSize

            adView.let {
                val adRequestBuilder = AdRequest.Builder()
                val consentInfo = ConsentInformation.getInstance(context)
                // Consent extras are applied only in this region; outside it the request carries
                // no extras at all.
                if (consentInfo.isRequestLocationInEeaOrUnknown) {
                    when (ConsentInformation.getInstance(context).consentStatus) {
                        ConsentStatus.NON_PERSONALIZED -> {
                            val extras = Bundle()
                            extras.putString("npa", "1")
                            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        }
                        // UNKNOWN is handled like NON_PERSONALIZED, so ads stay non-personalized
                        // until the user has chosen.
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

                it.loadAd(adRequest)
            }

        }

        // Runs on every call, including the first, so a freshly loaded banner is resumed as well.
        adView?.resume()
    }
}
