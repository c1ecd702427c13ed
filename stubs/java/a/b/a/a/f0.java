package a.b.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's buy-intent request that replaces an old SKU
 * (obfuscated f0): answers billing unavailable (see BuyIntent).
 */
public class f0 implements Callable<Bundle> {
    public f0(d_2 client, f_2 params, SkuDetails details) {
    }

    @Override
    public Bundle call() {
        return BuyIntent.unavailable();
    }
}
