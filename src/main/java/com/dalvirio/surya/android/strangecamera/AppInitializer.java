package com.dalvirio.surya.android.strangecamera;

import android.content.Context;

import app.ads.consent.BillingManager;
import app.ads.consent.ConfigFetchListener;
import app.ads.consent.InterstitialManager;
import app.ads.consent.RemoteConfigHolder;

/**
 * What the app sets up once at start, from StrangeCamera.onCreate, after logging and the free
 * filters: the billing client (every screen restores purchases on resume), the remote config
 * fetch (force-update version) and the interstitial ad.
 */
public class AppInitializer {

    public static void init(Context context) {
        BillingManager.getInstance().startSetup(context);
        RemoteConfigHolder.INSTANCE.getRemoteConfig().fetch().addOnCompleteListener(new ConfigFetchListener(RemoteConfigHolder.INSTANCE));
        InterstitialManager.start(context);
    }
}
