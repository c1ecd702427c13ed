package a.b.a.a;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Stand-in for the old Play Billing library's table of fixed results (obfuscated s), with the
 * response codes of the served billing 4.0.0 client.
 */
public final class s {
    public static final g_2 f = new g_2(BillingResponseCode.DEVELOPER_ERROR, "Invalid SKU type or parameters.");
    public static final g_2 g = new g_2(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Extra params for the buy intent are not supported.");
    public static final g_2 h = new g_2(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Offer id tokens are not supported.");
    public static final g_2 j = new g_2(BillingResponseCode.ERROR, "An internal error occurred.");
    public static final g_2 k = new g_2(BillingResponseCode.OK, "");
    public static final g_2 l = new g_2(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    public static final g_2 m = new g_2(BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.");
    public static final g_2 n = new g_2(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscriptions are not supported.");
    public static final g_2 o = new g_2(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Subscription updates are not supported.");
    public static final g_2 p = new g_2(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Multi-item purchases are not supported.");

    private s() {
    }
}
