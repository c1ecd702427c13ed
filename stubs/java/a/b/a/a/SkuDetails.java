package a.b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Play Billing library's SkuDetails members that the code calls (a the
 * original JSON, b the parsed JSON, a() SKU, b() type, c() package name): billing 4.0.0 keeps them
 * private or renamed. A served SkuDetails made from the same JSON.
 */
public class SkuDetails extends com.android.billingclient.api.SkuDetails {
    public final String a;
    public final JSONObject b;

    public SkuDetails(String originalJson) throws JSONException {
        super(originalJson);
        a = originalJson;
        b = new JSONObject(originalJson);
    }

    public static SkuDetails of(com.android.billingclient.api.SkuDetails details) {
        try {
            return new SkuDetails(details.getOriginalJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String a() {
        return getSku();
    }

    public String b() {
        return getType();
    }

    public String c() {
        return zzc();
    }
}
