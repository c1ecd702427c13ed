package app.ads.consent;

import android.content.Context;

import app.ui.dialog.DebugLog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds the one interstitial ad: loaded ahead, shown by SaveImageTask after the first three saves,
 * dropped once shown and loaded again when dismissed (AdContentCallback).
 */
public class InterstitialManager {
    public static InterstitialManager instance = null;

    public final Listener listener;
    public Context context = null;
    public int showCount = 0;
    public InterstitialAd interstitialAd = null;

    public InterstitialManager(Listener listener) {
        this.listener = listener;
    }

    /** Called once by the app's start: makes the manager and loads the first interstitial. */
    public static void start(Context context) {
        if (instance == null) {
            instance = new InterstitialManager(null);
        }
        instance.context = context.getApplicationContext();
        instance.loadInterstitial(new AdRequest.Builder().build());
    }

    public void loadInterstitial(AdRequest request) {
        if (context == null) {
            DebugLog.debug("interstitial not started");
            return;
        }
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", request, new AdLoadCallback(this, request));
    }

    public interface Listener {
    }

    /** Keeps a loaded interstitial and has it reload through AdContentCallback once dismissed. */
    public static class AdLoadCallback extends InterstitialAdLoadCallback {
        public final InterstitialManager outer;
        public final AdRequest request;

        public AdLoadCallback(InterstitialManager outer, AdRequest request) {
            this.outer = outer;
            this.request = request;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            outer.interstitialAd = interstitialAd;
            interstitialAd.setFullScreenContentCallback(new AdContentCallback(this));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            DebugLog.debug("interstitial failed to load: " + loadAdError.getMessage());
            outer.interstitialAd = null;
        }
    }
}
