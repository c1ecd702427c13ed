package a.b.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's buy-intent request with extra params (obfuscated
 * e0): answers billing unavailable (see BuyIntent).
 */
public class e0 implements Callable<Bundle> {
    public e0(d_2 client, int apiVersion, SkuDetails details, String skuType, f_2 params, Bundle extraParams) {
    }

    @Override
    public Bundle call() {
        return BuyIntent.unavailable();
    }
}
