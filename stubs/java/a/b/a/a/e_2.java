package a.b.a.a;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the old Play Billing library's BillingClientStateListener (obfuscated e), answered
 * by the served billing 4.0.0 client.
 */
public interface e_2 extends BillingClientStateListener {
    void a(g_2 result);

    @Override
    default void onBillingSetupFinished(BillingResult result) {
        a(g_2.of(result));
    }

    @Override
    default void onBillingServiceDisconnected() {
    }
}
