package a.b.a.a;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Play Billing library's SkuDetailsResponseListener (obfuscated j), answered
 * by the served billing 4.0.0 client.
 */
public interface j_2 extends SkuDetailsResponseListener {
    void a(g_2 result, List<SkuDetails> skuDetailsList);

    @Override
    default void onSkuDetailsResponse(BillingResult result, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
        List<SkuDetails> list = null;
        if (skuDetailsList != null) {
            list = new ArrayList<>();
            for (com.android.billingclient.api.SkuDetails details : skuDetailsList) {
                list.add(SkuDetails.of(details));
            }
        }
        a(g_2.of(result), list);
    }
}
