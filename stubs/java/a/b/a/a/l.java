package a.b.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's owned-purchases query (obfuscated l), asked of the
 * served billing 4.0.0 client.
 */
public class l implements Callable<Purchase.a_2> {
    private final d_2 client;
    private final String skuType;

    public l(d_2 client, String skuType) {
        this.client = client;
        this.skuType = skuType;
    }

    @Override
    public Purchase.a_2 call() {
        com.android.billingclient.api.Purchase.PurchasesResult result = client.client.queryPurchases(skuType);
        List<Purchase> purchases = null;
        if (result.getPurchasesList() != null) {
            purchases = new ArrayList<>();
            for (com.android.billingclient.api.Purchase purchase : result.getPurchasesList()) {
                purchases.add(Purchase.of(purchase));
            }
        }
        return new Purchase.a_2(g_2.of(result.getBillingResult()), purchases);
    }
}
