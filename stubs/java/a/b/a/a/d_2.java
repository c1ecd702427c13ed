package a.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the old Play Billing library's client implementation (obfuscated d), whose internals
 * the code calls: a() ready, b() the result of a request that could not start, d(result) hands a
 * result to the purchases listener (d.b.a), e(task, timeout, onTimeout) runs a request, e the
 * context, b the library version, h..q what the connected store supports. It hands on to the
 * served billing 4.0.0 client; without a Play Store that client never connects.
 */
public class d_2 extends c_2 {
    public final BillingClient client;
    public final Context e;
    public final String b = "4.0.0";
    public final Broadcasts d;
    /** h subscriptions, i subscription updates, l acknowledgement; the others are buy-intent
     * versions of the store's private service, which the public client does not report. */
    public boolean h, i, k, l, n, o, p, q;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public d_2(Context context, i_2 purchasesListener) {
        e = context;
        d = new Broadcasts(new Receiver(purchasesListener));
        client = BillingClient.newBuilder(context).setListener(purchasesListener).enablePendingPurchases().build();
    }

    public void startConnection(final e_2 listener) {
        client.startConnection(new e_2() {
            @Override
            public void a(g_2 result) {
                if (result.a == BillingClient.BillingResponseCode.OK) {
                    h = supports(BillingClient.FeatureType.SUBSCRIPTIONS);
                    i = supports(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
                    l = true;
                }
                listener.a(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                listener.onBillingServiceDisconnected();
            }
        });
    }

    private boolean supports(String feature) {
        BillingResult result = client.isFeatureSupported(feature);
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public boolean a() {
        return client.isReady();
    }

    public g_2 b() {
        return client.getConnectionState() == BillingClient.ConnectionState.CONNECTED ? s.j : s.l;
    }

    public void d(g_2 result) {
        d.b.a.a(result, null);
    }

    /** Runs task off the main thread; onTimeout runs if it has not finished after timeoutMillis. */
    public Future<?> e(Callable<?> task, long timeoutMillis, final Runnable onTimeout) {
        try {
            final Future<?> future = executor.submit(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                        if (onTimeout != null) {
                            onTimeout.run();
                        }
                    }
                }
            }, timeoutMillis);
            return future;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The purchases broadcast manager, holding its receiver b. */
    public static class Broadcasts {
        public final Receiver b;

        Broadcasts(Receiver receiver) {
            b = receiver;
        }
    }

    /** The purchases receiver, holding the app's purchases listener a. */
    public static class Receiver {
        public final i_2 a;

        Receiver(i_2 listener) {
            a = listener;
        }
    }
}
