/*
 * Ties a billing client to the purchase flags kept in PreferenceStore. startSetup builds the
 * client with purchaseListener and connects it; BillingSetupListener then calls restorePurchases
 * on the shared instance, which queries owned in-app purchases, writes a true flag per owned SKU
 * and builds an acknowledgement request for each purchase whose acknowledged field is false. Later
 * purchase results go through purchaseListener, which casts purchaseCallback to
 * IABActivity.PurchaseHandler, so that field must hold such a handler before any result arrives.
 * startSetup has to run on the getInstance() object, because the setup listener reaches
 * restorePurchases through getInstance() and that method reads billingClient.
 */
package app.ads.consent;

import a.b.a.a.a0;
import a.b.a.a.a_2;
import a.b.a.a.b0;
import a.b.a.a.b_2;
import a.b.a.a.c_2;
import a.b.a.a.d_2;
import a.b.a.a.g_2;
import a.b.a.a.i_2;
import a.b.a.a.s;
import app.settings.PreferenceStore;
import app.ui.dialog.DebugLog;

import android.content.Context;
import android.text.TextUtils;

import a.b.a.a.Purchase;
import a.b.a.a.SkuDetails;
import a.b.a.a.zza;
import com.dalvirio.surya.android.strangecamera.gui.IABActivity;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class BillingManager {
    /**
     * Shared instance created by getInstance(); billingClient and purchaseCallback are read from
     * it.
     */
    public static BillingManager instance = null;
    /**
     * Set by startSetup; restorePurchases casts it to d_2 and calls a() on it, so calling that
     * method before setup fails on null.
     */
    public c_2 billingClient = null;
    /**
     * Filled by SkuDetailsListener when a details query answers with exactly one entry.
     */
    public SkuDetails skuDetails;
    public PurchaseCallback purchaseCallback = null;

    /**
     * Maps a response code to its constant name, e.g. 7 gives "ITEM_ALREADY_OWNED" and -1 gives
     * "SERVICE_DISCONNECTED"; codes outside -2 to 8 throw a RuntimeException, and a null code
     * fails on unboxing.
     */
    public static String errorCodeName(Integer code) {
        String errorCodeName;
        switch (code) {
            case -2:
                errorCodeName = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                errorCodeName = "SERVICE_DISCONNECTED";
                break;
            // Codes 0 to 8 are named by this inner switch; any other value reaches its default and
            // throws.
            default:
                switch (code) {
                    case 0:
                        errorCodeName = "OK";
                        break;
                    case 1:
                        errorCodeName = "USER_CANCELED";
                        break;
                    case 2:
                        errorCodeName = "SERVICE_UNAVAILABLE";
                        break;
                    case 3:
                        errorCodeName = "BILLING_UNAVAILABLE";
                        break;
                    case 4:
                        errorCodeName = "ITEM_UNAVAILABLE";
                        break;
                    case 5:
                        errorCodeName = "DEVELOPER_ERROR";
                        break;
                    case 6:
                        errorCodeName = "ERROR";
                        break;
                    case 7:
                        errorCodeName = "ITEM_ALREADY_OWNED";
                        break;
                    case 8:
                        errorCodeName = "ITEM_NOT_OWNED";
                        break;
                    default:
                        throw new RuntimeException("unknown errorCode");
                }
        }
        return errorCodeName;
    }

    /**
     * Code 0 with a list marks every listed SKU as purchased; code 1 and all other codes go to the
     * handler's onPurchaseFailed with the raw code, the others first logged by name, so a code
     * outside errorCodeName's range throws before the handler is told.
     */
    public final i_2 purchaseListener = new PurchaseUpdateListener() {
        @Override
        public void a(g_2 responseCode, List<Purchase> purchases) {
            // Code 0 with a null list falls to the last branch: it logs "OK" and calls
            // onPurchaseFailed(0).
            if (responseCode.a == 0 &&
                    purchases != null) {
                for (Purchase purchase : purchases) {
                    DebugLog.debug("mPurchaseListenr 購入成功 -> " + purchase.a());
                    PurchaseCallback cb = BillingManager.this.purchaseCallback;
                    String sku = purchase.a();
                    // The cast throws ClassCastException if purchaseCallback holds another
                    // PurchaseCallback type; requireNonNull stops a null callback before the flag
                    // is written.
                    IABActivity.PurchaseHandler handler = (IABActivity.PurchaseHandler) cb;
                    Objects.requireNonNull(handler);
                    DebugLog.debug("onPurchaseSuccess:" + sku);
                    // Written with the handler's application context under the "sku_" key that
                    // PreferenceStore.isSkuPurchased reads.
                    PreferenceStore.setSkuPurchased(handler.outer.getApplicationContext(), sku, true);
                }
            } else if (responseCode.a == 1) {
                DebugLog.debug("mPurchaseListenr 購入キャンセル");
                PurchaseCallback cb = BillingManager.this.purchaseCallback;
                IABActivity.PurchaseHandler handler = (IABActivity.PurchaseHandler) cb;
                handler.onPurchaseFailed(responseCode.a);
            } else {
                DebugLog.error("mPurchaseListenr 他のエラー -> " + errorCodeName(responseCode.a));
                PurchaseCallback cb = BillingManager.this.purchaseCallback;
                IABActivity.PurchaseHandler handler = (IABActivity.PurchaseHandler) cb;
                handler.onPurchaseFailed(responseCode.a);
            }
        }
    };

    /**
     * Empty handler given to each acknowledgement call in restorePurchases.
     */
    public final b_2 acknowledgeListener = new b_2() {
    };

    public interface SetupCallback {
    }

    /** The purchases listener that the client hands its results to (client.d.b.a). */
    public interface PurchaseUpdateListener extends i_2 {
    }

    /** The setup callback of the app's start; outer is the application context. */
    public static class IabSetupCallback implements SetupCallback {
        /**
         * BillingSetupListener passes this to restorePurchases and PreferenceStore after a
         * successful connection.
         */
        public final Context outer;

        public IabSetupCallback(Context outer) {
            this.outer = outer;
        }
    }

    /**
     * Called once by the app's start: creates the billing client and connects it; the answer goes to
     * BillingSetupListener, which restores the purchases when the store is there.
     */
    public void startSetup(Context context) {
        // The client is built with the application context, so it does not keep a passed activity
        // alive.
        Context app = context.getApplicationContext();
        d_2 client = new d_2(app, purchaseListener);
        // Stored before connecting, since the connection answer leads to restorePurchases, which
        // reads this field.
        billingClient = client;
        client.startConnection(new BillingSetupListener(this, new IabSetupCallback(app)));
    }

    /**
     * Returns true when the owned-purchase list holds the given SKU with a purchaseState other
     * than 4; a failed or timed-out query gives no list and so false. Every owned SKU not in state
     * 4 also gets a true flag.
     */
    public boolean restorePurchases(Context context, String sku) {
        boolean isPurchased = false;
        d_2 client = (d_2) billingClient;
        Purchase.a_2 purchasesResult;
        // When client.a() reports false, the query is skipped and a result without a list is used,
        // so the loop below does nothing.
        if (!client.a()) {
            purchasesResult = new Purchase.a_2(s.l, null);
        } else if (TextUtils.isEmpty("inapp")) {
            zza.zzb("BillingClient", "Please provide a valid SKU type.");
            purchasesResult = new Purchase.a_2(s.f, null);
        } else {
            // query the owned in-app purchases, waiting at most 5 seconds
            Future future = client.e(new a.b.a.a.l(client, "inapp"), 5000L, null);
            try {
                // The same 5000 ms bound applies to get, so the caller blocks at most about that
                // long; timeout or cancellation yields s.m, any other failure s.j, both without a
                // list.
                purchasesResult = (Purchase.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                purchasesResult = new Purchase.a_2(s.m, null);
            } catch (Exception e) {
                purchasesResult = new Purchase.a_2(s.j, null);
            }
        }
        List<Purchase> purchases = purchasesResult.a;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A missing purchaseState reads as 1 and counts as owned; only state 4 is
                // excluded, e.g. "filters" in state 1 returns true, in state 4 false.
                if (purchase.a().equals(sku) && purchase.c.optInt("purchaseState", 1) != 4) {
                    isPurchased = true;
                }
                // Flags are only set to true here, so a SKU absent from the list keeps any earlier
                // true flag; BillingSetupListener then overwrites "filters" with the return value.
                if (purchase.c.optInt("purchaseState", 1) != 4) {
                    PreferenceStore.setSkuPurchased(context, purchase.a(), true);
                }

                // A missing "acknowledged" field reads as true, so only an explicit false leads to
                // an acknowledgement.
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    JSONObject json = purchase.c;
                    // The token comes from "token", else from "purchaseToken"; optString gives an
                    // empty string rather than null when both are absent, which the isEmpty check
                    // below catches.
                    String purchaseToken = json.optString("token", json.optString("purchaseToken"));
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    a_2 params = new a_2();
                    params.a = purchaseToken;
                    d_2 ackClient = (d_2) billingClient;
                    // The request is only sent when client.a() is true, the token is non-empty and
                    // l is set; if e returns null, b() is called on the client. Each path logs the
                    // same message.
                    if (!ackClient.a()) {
                        DebugLog.debug("購入が承認された");
                    } else if (TextUtils.isEmpty(params.a)) {
                        zza.zzb("BillingClient", "Please provide a valid purchase token.");
                        DebugLog.debug("購入が承認された");
                    } else if (!ackClient.l) {
                        DebugLog.debug("購入が承認された");
                    } else if (ackClient.e(new a0(ackClient, params, acknowledgeListener), 30000L, new b0(acknowledgeListener)) == null) {
                        ackClient.b();
                        DebugLog.debug("購入が承認された");
                    }
                }
            }
        }
        return isPurchased;
    }

    /**
     * Creates the shared manager on first call and returns that same object on each later call.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public interface SkuCallback {
    }

    /**
     * The object stored in purchaseCallback is cast to IABActivity.PurchaseHandler, whose
     * onPurchaseFailed receives failure codes.
     */
    public interface PurchaseCallback {
        void onPurchaseFailure(Integer reason);
    }
}
