package a.b.a.a;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the old Play Billing library's AcknowledgePurchaseResponseListener (obfuscated b),
 * answered by the served billing 4.0.0 client. The code's own listener overrides nothing.
 */
public interface b_2 extends AcknowledgePurchaseResponseListener {
    default void a(g_2 result) {
    }

    @Override
    default void onAcknowledgePurchaseResponse(BillingResult result) {
        a(g_2.of(result));
    }
}
