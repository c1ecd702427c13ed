package com.google.ads.consent;

/** Stand-in for the old Consent SDK's update listener (com.google.ads.consent is not served). */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
