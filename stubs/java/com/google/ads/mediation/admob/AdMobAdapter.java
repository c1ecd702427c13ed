package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (play-services-ads is not served): only its class names
 * the network extras of an ad request.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
