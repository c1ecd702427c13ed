package a.b.a.a;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Play Billing library's Purchase members that the code calls (a() the SKU,
 * c the JSON, a_2 the query result): billing 4.0.0 keeps them private or renamed. A served
 * Purchase made from the same JSON and signature.
 */
public class Purchase extends com.android.billingclient.api.Purchase {
    public final JSONObject c;

    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson, signature);
        c = new JSONObject(originalJson);
    }

    public static Purchase of(com.android.billingclient.api.Purchase purchase) {
        try {
            return new Purchase(purchase.getOriginalJson(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first SKU of the purchase. */
    public String a() {
        List<String> skus = getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    /** PurchasesResult: the owned purchases (a), null when the query failed. */
    public static class a_2 {
        public final g_2 b;
        public final List<Purchase> a;

        public a_2(g_2 result, List<Purchase> purchases) {
            b = result;
            a = purchases;
        }
    }
}
