package app.ads.consent

import app.ui.dialog.DebugLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdContentCallback(private val owner: InterstitialManager.AdLoadCallback) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        DebugLog.debug("Ad was dismissed.")
        // The next interstitial is loaded with the same request, so one is ready for the next
        // showing.
        val request = owner.request
        owner.outer.loadInterstitial(request)
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when fullscreen content failed to show.
        DebugLog.debug("Ad failed to show.")
    }

    override fun onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        DebugLog.debug("Ad showed fullscreen content.")
        // An interstitial can be shown only once, so the used one is dropped as soon as it
        // appears.
        owner.outer.interstitialAd = null
    }
}
