package com.dalvirio.surya.android.strangecamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class StrangeCameraTest {

    /** The start unlocks the free filters where Filter.isAvailable reads them, and only those. */
    @Test
    public void startUnlocksFreeFilters() {
        StrangeCamera app = (StrangeCamera) RuntimeEnvironment.getApplication();
        assertTrue(PreferenceStore.isSkuPurchased(app, "titan"));
        assertTrue(PreferenceStore.isSkuPurchased(app, "forthree"));
        assertFalse(PreferenceStore.isSkuPurchased(app, "longer"));

        // Once "filters" is bought, the next start sets the other group's flags too.
        PreferenceStore.setSkuPurchased(app, "filters", true);
        app.onCreate();
        assertTrue(PreferenceStore.isSkuPurchased(app, "longer"));
    }
}
