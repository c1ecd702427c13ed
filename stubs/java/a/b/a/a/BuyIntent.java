package a.b.a.a;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;

/**
 * The answer of the stand-in buy-intent requests e0, f0 and k_2: the served billing 4.0.0 client
 * keeps the store's buy-intent call private (its public launchBillingFlow starts the purchase
 * screen itself), so a buy intent is never had here and the flow ends as billing unavailable.
 */
final class BuyIntent {
    private BuyIntent() {
    }

    static Bundle unavailable() {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        response.putString("DEBUG_MESSAGE", "The store's buy intent is not reachable.");
        return response;
    }
}
