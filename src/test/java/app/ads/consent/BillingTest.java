package app.ads.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.settings.PreferenceStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dalvirio.surya.android.strangecamera.gui.IABActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Application app;

    @Before
    public void startBilling() {
        app = RuntimeEnvironment.getApplication();
        // A manager of its own, started as the app's start does; with no Play Store the client
        // never connects.
        BillingManager.instance = null;
        BillingManager.getInstance().startSetup(app);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void restoreAnswersUnpaidAndTheFiltersFlagFollows() {
        PreferenceStore.setSkuPurchased(app, "filters", true);

        Robolectric.setupActivity(IABActivity.class);

        assertFalse(BillingManager.getInstance().restorePurchases(app, "filters"));
        assertFalse(PreferenceStore.isSkuPurchased(app, "filters"));
    }

    @Test
    public void onlyAPurchaseTheStoreDeliversUnlocks() throws Exception {
        IABActivity activity = Robolectric.setupActivity(IABActivity.class);
        // The store answers the details query.
        SkuDetails details = new SkuDetails("{\"productId\":\"filters\",\"type\":\"inapp\","
                + "\"title\":\"All filters\",\"price\":\"$2.99\",\"packageName\":\"" + app.getPackageName() + "\"}");
        new SkuDetailsListener(BillingManager.getInstance(), new IABActivity.SkuDetailsHandler(activity))
                .onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(details));
        assertEquals("$2.99", activity.getSupportActionBar().getSubtitle());

        // Without a store the flow ends unbought.
        activity.purchaseButton.performClick();
        assertFalse(PreferenceStore.isSkuPurchased(app, "filters"));

        // The store reports the purchase to the client's listener.
        Purchase purchase = new Purchase("{\"productId\":\"filters\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature");
        BillingManager.getInstance().purchaseListener.onPurchasesUpdated(
                result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        assertTrue(PreferenceStore.isSkuPurchased(app, "filters"));
    }
}
