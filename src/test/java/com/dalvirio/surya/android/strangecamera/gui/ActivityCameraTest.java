package com.dalvirio.surya.android.strangecamera.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import a.b.a.a.Purchase;
import a.b.a.a.d_2;
import a.b.a.a.s;
import app.ads.consent.BillingManager;
import app.ads.consent.ConsentFormHelper;
import app.ui.dialog.MessageDialogFragment;

import com.dalvirio.surya.android.strangecamera.AppInitializer;
import com.dalvirio.surya.android.strangecamera.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.evvetro.android.SdkTestServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    /**
     * Google Play as the app's billing client sees it (the host's part): connected, owning only
     * what it has reported to the client's purchases listener.
     */
    static class PlayStore extends d_2 {
        final List<Purchase> owned = new ArrayList<>();

        PlayStore(Context context) {
            super(context, BillingManager.getInstance().purchaseListener);
        }

        @Override
        public boolean a() {
            return true;
        }

        /** Answers the owned-purchases query. */
        @Override
        public Future<?> e(Callable<?> task, long timeoutMillis, Runnable onTimeout) {
            return CompletableFuture.completedFuture(new Purchase.a_2(s.k, new ArrayList<>(owned)));
        }

        /** A purchase made outside the app's own flow (a redeemed code), found when purchases are restored. */
        void sell(String sku) throws Exception {
            owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":1,"
                    + "\"purchaseToken\":\"token-1\",\"acknowledged\":true}", "signature"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** ActivityCamera starts the SDK: its threads must not run on into the next test. */
    @After
    public void stopSdk() throws Exception {
        SdkTestServer.forgetSdkSingletons();
        System.clearProperty("remote.config.file");
    }

    @Before
    public void phoneHasACamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start fetches the remote config, here from the file the setting names. */
    private void fetchRemoteConfig(String values) throws Exception {
        File file = File.createTempFile("remote_config", ".properties");
        Files.write(file.toPath(), values.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config.file", file.getPath());
        AppInitializer.init(app);
        idle();
    }

    private static List<AlertDialog> messageDialogs(ActivityCamera activity) {
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                dialogs.add((AlertDialog) ((MessageDialogFragment) fragment).getDialog());
            }
        }
        return dialogs;
    }

    @Test
    public void consentFormOnAFirstStartAndNoneAfterAChoice() {
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(form.isShowing());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        controller.pause().resume();
        idle();
        assertEquals(form, ShadowDialog.getLatestDialog());
    }

    /** A consent form that fails to load, as on a dropped connection, is not a crash. */
    @Test
    public void consentFormErrorIsNoCrash() {
        new ConsentFormHelper.ConsentFormAdapter(null).onConsentFormError("network error");
    }

    @Test
    public void bannerAndExitAdUntilTheStoreReportsFiltersCheckedOnEveryResume() throws Exception {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        PlayStore store = new PlayStore(app);
        BillingManager.getInstance().billingClient = store;
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        ActivityCamera activity = controller.get();
        controller.pause().resume();
        idle();
        // One banner however often the screen comes back; consent chosen on an earlier start,
        // remote config at its defaults: nothing else shows.
        FrameLayout ads = activity.findViewById(R.id.adContainer);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        idle();
        Dialog exitAd = ShadowDialog.getLatestDialog();
        exitAd.findViewById(R.id.button_cancel).performClick();
        idle();
        assertFalse(exitAd.isShowing());
        assertFalse(activity.isFinishing());

        store.sell("filters");
        controller.pause().resume();
        assertEquals(View.GONE, ads.getVisibility());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(exitAd, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineAndForceUpdateDialogsForAFetchedVersionAboveTheApps() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The installed version is 1.
        fetchRemoteConfig("force_update_version=2");
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        idle();
        List<AlertDialog> dialogs = messageDialogs(activity);
        assertEquals(2, dialogs.size());
        AlertDialog offline = dialogs.get(0);
        AlertDialog update = dialogs.get(1);
        assertEquals(activity.getString(R.string.msg_no_connection), shadowOf(offline).getMessage().toString());
        assertEquals("Please update the APP", shadowOf(update).getMessage().toString());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.android.strangecamera", market.getDataString());

        // OK on the offline dialog is Back: the exit ad, whose finish leaves.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing());

        // A version below the app's asks for no update: the next start shows the offline dialog only.
        fetchRemoteConfig("force_update_version=0");
        activity = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        idle();
        assertEquals(1, messageDialogs(activity).size());
    }

    @Test
    public void theEighthCreationAsksPlayForAReviewAndCountingStartsAgain() {
        for (int creation = 1; creation <= 9; creation++) {
            ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).create();
            idle();
            // Play Core logs each request; without the Play Store the request then fails.
            long requests = ShadowLog.getLogsForTag("PlayCore").stream()
                    .filter(log -> log.msg.contains("requestInAppReview")).count();
            assertEquals(creation >= 8 ? 1 : 0, requests);
            controller.destroy();
        }
    }
}
