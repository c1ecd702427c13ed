/*
 * Fills the purchase screen from a product details answer. Only code 0 with exactly one detail
 * counts as success: the detail is stored on the manager, its title and price are read from its
 * JSON, and the action bar and purchase button follow the stored "filters" flag. Any other answer,
 * such as two details or a null list, clears the action bar text and shows a toast.
 */
package app.ads.consent;

import a.b.a.a.g_2;
import a.b.a.a.j_2;
import androidx.appcompat.app.ActionBar;
import app.settings.PreferenceStore;
import app.util.DeviceUtils;
import a.b.a.a.SkuDetails;
import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.IABActivity;

import java.util.List;

public class SkuDetailsListener implements j_2 {
    public final BillingManager billingManager;
    public final BillingManager.SkuCallback callback;

    public SkuDetailsListener(BillingManager manager, BillingManager.SkuCallback callback) {
        this.billingManager = manager;
        this.callback = callback;
    }

    @Override
    public void a(g_2 result, List<SkuDetails> skuDetailsList) {
        if (result.a == 0 &&
                skuDetailsList != null && skuDetailsList.size() == 1) {
            billingManager.skuDetails = skuDetailsList.get(0);
            // optString returns an empty string for a missing key, so a detail without title or
            // price shows empty text.
            String title = billingManager.skuDetails.b.optString("title");
            String price = billingManager.skuDetails.b.optString("price");

            IABActivity.SkuDetailsHandler cb = (IABActivity.SkuDetailsHandler) this.callback;
            // When purchased, the subtitle shows the purchased label instead of the price.
            if (PreferenceStore.isSkuPurchased(cb.outer.getApplicationContext(), "filters")) {
                ActionBar actionBar = cb.outer.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                    actionBar.setSubtitle(cb.outer.getString(R.string.iab_purchased));
                }
            } else {
                ActionBar actionBar = cb.outer.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                    actionBar.setSubtitle(price);
                }
            }
            {
                IABActivity outer = cb.outer;
                // The flag is read again here; a purchased state disables the button so it cannot
                // start another purchase.
                if (PreferenceStore.isSkuPurchased(outer.getApplicationContext(), "filters")) {
                    outer.purchaseButton.setText(R.string.iab_purchased);
                    outer.purchaseButton.setEnabled(false);
                } else {
                    outer.purchaseButton.setText(R.string.iab_full_option);
                    outer.purchaseButton.setEnabled(true);
                }
            }
        } else {
            IABActivity.SkuDetailsHandler cb = (IABActivity.SkuDetailsHandler) this.callback;
            ActionBar actionBar = cb.outer.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(null);
                actionBar.setSubtitle(null);
            }

            DeviceUtils.showToast(cb.outer, "failed getting product info");
        }
    }
}
