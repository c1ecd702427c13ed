package a.b.a.a;

import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the old Play Billing library's BillingResult (obfuscated g; the code reads and sets
 * its code field a): billing 4.0.0 keeps its fields private. Made from the served client's results.
 */
public class g_2 {
    public int a;
    public String b = "";

    public g_2() {
    }

    public g_2(int code, String debugMessage) {
        a = code;
        b = debugMessage;
    }

    public static g_2 of(BillingResult result) {
        return new g_2(result.getResponseCode(), result.getDebugMessage());
    }
}
