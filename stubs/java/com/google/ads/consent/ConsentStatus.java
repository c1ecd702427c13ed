package com.google.ads.consent;

/** Stand-in for the old Consent SDK's consent status (com.google.ads.consent is not served). */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
