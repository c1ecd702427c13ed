package a.b.a.a;

import com.android.billingclient.api.AcknowledgePurchaseParams;

import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's acknowledgement request (obfuscated a0), asked of the
 * served billing 4.0.0 client, which answers the listener.
 */
public class a0 implements Callable<Void> {
    private final d_2 client;
    private final a_2 params;
    private final b_2 listener;

    public a0(d_2 client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(params.a).build(), listener);
        return null;
    }
}
