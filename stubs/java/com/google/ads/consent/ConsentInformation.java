package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the old Consent SDK's consent information (com.google.ads.consent is not served).
 * The SDK asks Google's ad server where the user is; with no server to ask every update fails, the
 * location stays unknown and no consent has been given.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    private final ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private final boolean requestLocationInEeaOrUnknown = true;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("Could not reach the consent server.");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }
}
