package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the old Consent SDK's consent information (com.google.ads.consent is not served).
 * The SDK asks Google's ad server where the user is; with no server to ask the location stays
 * unknown, and an update answers the status the user chose in the consent form, kept in the app's
 * preferences; until then it is UNKNOWN.
 */
public class ConsentInformation {
    private final SharedPreferences preferences;
    private final boolean requestLocationInEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("consent_status", consentStatus.name()).apply();
    }
}
