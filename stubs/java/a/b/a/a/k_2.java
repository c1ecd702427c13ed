package a.b.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

/**
 * Stand-in for the old Play Billing library's plain buy-intent request (obfuscated k): answers
 * billing unavailable (see BuyIntent).
 */
public class k_2 implements Callable<Bundle> {
    public k_2(d_2 client, SkuDetails details, String skuType) {
    }

    @Override
    public Bundle call() {
        return BuyIntent.unavailable();
    }
}
