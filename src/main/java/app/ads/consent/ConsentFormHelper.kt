/*
 * Shows the consent form, with personalized and non-personalized choices, only when the request
 * location is in the EEA or unknown. Anywhere else, loadConsentForm returns without doing
 * anything. loadConsentForm builds the form, stores it in the ConsentFormAdapter and then starts
 * loading it. The adapter shows the form once it has loaded. When the form closes with a chosen
 * status, the adapter calls refreshSettings on the callback, which may be null.
 */
package app.ads.consent

import android.app.Activity
import android.util.Log
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.net.URL

class ConsentFormHelper {
    fun loadConsentForm(activity: Activity, callback: ConsentFormCallback?) {
        val consentInfo = ConsentInformation.getInstance(activity)
        if (!consentInfo.isRequestLocationInEeaOrUnknown) {
            return
        }
        val privacyUrl = URL("https://app-maker.example/homepage/privacypolicy_en.html")
        val formAdapter = ConsentFormAdapter(callback)
        val consentForm: ConsentForm? = ConsentForm.Builder(activity, privacyUrl)
                .withListener(formAdapter)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()

        // The form must be stored before load(), because onConsentFormLoaded shows it through this
        // field.
        formAdapter.form = consentForm
        consentForm?.load()
    }

    /**
     * Drives the form's lifecycle: loaded leads to show, closed leads to refreshSettings, and
     * errors are only logged.
     */
    class ConsentFormAdapter(private val callback: ConsentFormCallback?) : ConsentFormListener() {
        var form: ConsentForm? = null

        override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
            super.onConsentFormClosed(consentStatus, userPrefersAdFree)
            when (consentStatus) {
                ConsentStatus.UNKNOWN -> {
                    throw RuntimeException("consent status unknown")
                }
                // Both chosen statuses trigger the same refresh. When ConsentUpdateListener opens
                // the form, the callback is null, so nothing is refreshed.
                ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED -> {
                    callback?.refreshSettings()
                }
            }
        }

        override fun onConsentFormError(errorDescription: String?) {
            super.onConsentFormError(errorDescription)
            // A load or display error is logged and no form is shown.
            Log.w("ConsentFormHelper", "onConsentFormError $errorDescription")
        }

        override fun onConsentFormLoaded() {
            super.onConsentFormLoaded()
            form?.show()
        }
    }

    /**
     * Told when the form closes with a chosen status, e.g. to show the new setting.
     */
    interface ConsentFormCallback {
        fun refreshSettings()
    }
}
