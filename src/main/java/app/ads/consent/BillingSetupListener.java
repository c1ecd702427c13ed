/*
 * Handles the answer to the connection started by startSetup. Code 0 restores purchases through
 * the shared manager and stores the "filters" result; any other code only logs.
 */
package app.ads.consent;

import a.b.a.a.e_2;
import a.b.a.a.g_2;
import app.settings.PreferenceStore;
import app.ui.dialog.DebugLog;

import java.util.Objects;

public class BillingSetupListener implements e_2 {
    public final BillingManager.SetupCallback callback;
    public BillingSetupListener(BillingManager manager, BillingManager.SetupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(g_2 result) {
        if (result.a == 0) {
            BillingManager.IabSetupCallback cb = (BillingManager.IabSetupCallback) this.callback;
            Objects.requireNonNull(cb);
            DebugLog.debug("IabSetupCallback # onSetupSuccess");
            // The flag is overwritten with the result, so a false return, e.g. after a timed-out
            // query, clears an earlier true.
            boolean restored = BillingManager.getInstance().restorePurchases(cb.outer, "filters");
            PreferenceStore.setSkuPurchased(cb.outer, "filters", restored);
        } else {
            BillingManager.IabSetupCallback cb = (BillingManager.IabSetupCallback) this.callback;
            Objects.requireNonNull(cb);
            DebugLog.error("IabSetupCallback # onSetupFailure");
        }
    }
}
