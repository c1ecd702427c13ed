/*
 * Handles the result of a consent information update. Only in the EEA or an unknown location does
 * it act: an UNKNOWN status opens the consent form, and the two chosen statuses are just logged. A
 * failed update is logged too.
 */
package app.ads.consent

import android.app.Activity
import app.ui.dialog.DebugLog
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

class ConsentUpdateListener(private val consentFormHelper: ConsentFormHelper, private val consentInfo: ConsentInformation, private val activity: Activity) :
        ConsentInfoUpdateListener {
    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
        if (consentInfo.isRequestLocationInEeaOrUnknown) {
            when (consentStatus) {
                ConsentStatus.UNKNOWN -> {
                    // A null callback means closing this form does not call refreshSettings.
                    this.consentFormHelper.loadConsentForm(activity, null)
                }
                ConsentStatus.NON_PERSONALIZED -> {
                    DebugLog.debug("consent - non personalized")
                }
                ConsentStatus.PERSONALIZED -> {
                    DebugLog.debug("consent - personalized")
                }
            }
        }
    }

    override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
        DebugLog.debug("Failed consentInfoUpdate $errorDescription")
    }
}
