package a.b.a.a;

import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's SKU details query (obfuscated n), asked of the
 * served billing 4.0.0 client, which answers the listener.
 */
public class n implements Callable<Void> {
    private final d_2 client;
    private final String skuType;
    private final List<u> skus;
    private final j_2 listener;

    public n(d_2 client, String skuType, List<u> skus, j_2 listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        List<String> names = new ArrayList<>();
        for (u sku : skus) {
            names.add(sku.a);
        }
        client.client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType).setSkusList(names).build(), listener);
        return null;
    }
}
