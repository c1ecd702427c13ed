package a.b.a.a;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Play Billing library's PurchasesUpdatedListener (obfuscated i), answered by
 * the served billing 4.0.0 client.
 */
public interface i_2 extends PurchasesUpdatedListener {
    void a(g_2 result, List<Purchase> purchases);

    @Override
    default void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        List<Purchase> list = null;
        if (purchases != null) {
            list = new ArrayList<>();
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                list.add(Purchase.of(purchase));
            }
        }
        a(g_2.of(result), list);
    }
}
