package com.google.ads.consent;

/** Stand-in for the old Consent SDK's form listener (com.google.ads.consent is not served). */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, boolean userPrefersAdFree) {
    }
}
