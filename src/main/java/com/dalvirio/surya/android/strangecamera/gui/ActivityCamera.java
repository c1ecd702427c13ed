/*
 * Hosts the camera screen: it adds CameraFragment to the layout once, keeps State.captureSetting
 * in step with the orientation sensor, and surrounds the screen with ad, consent, purchase and
 * update checks. onCreate builds the sensor that onResume registers and onPause unregisters, so
 * onCreate must run before either of them. Each onResume restores the "filters" purchase into
 * PreferenceStore, then either hides the ad container or loads a banner, and users without that
 * purchase also get a consent update request. A launch counter in the "review.kt" preferences asks
 * for an in-app review every eighth onCreate. The SDK, started only when location is granted,
 * reports back through onSuccessServiceStart or onFailureServiceStart.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ads.consent.BannerAdController;
import app.ads.consent.BillingManager;
import app.ads.consent.ConsentFormHelper;
import app.ads.consent.ConsentUpdateListener;
import app.ads.consent.ExitAdDialog;
import app.ads.consent.InterstitialManager;
import app.ads.consent.RemoteConfigHolder;
import app.ads.consent.ReviewRequestListener;
import app.ads.consent.StoreRedirectCallback;
import app.settings.PreferenceStore;
import app.ui.cameraroll.CameraBackListener;
import app.ui.cameraroll.CameraFragment;
import app.ui.dialog.DebugLog;
import app.ui.dialog.MessageDialogFragment;
import app.ui.dialog.sensor.OrientationSensor;

import com.google.ads.consent.ConsentInformation;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.dalvirio.surya.android.strangecamera.R;

import java.util.Locale;

import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSDKManagerListener;

/**
 * An overly simple activity that pushes most of the logic to a fragment.
 */
public class ActivityCamera extends AppCompatActivity implements CameraFragment.CameraHost, PPSDKManagerListener {

    /**
     * Created in onCreate; onResume and onPause use its sensorManager, so it is null until
     * onCreate has run.
     */
    public OrientationSensor orientationSensor;

    /** What the camera screen reads when it takes a picture. */
    public static class State {
        /** The phone's turn from the orientation sensor: 0, 90, 180 or 270. */
        public int captureSetting = 0;
    }

    /**
     * The orientation listener writes into this one instance, and being final, every reader sees
     * that same instance.
     */
    public final State state = new State();
	
	/**
	 * Paused in onPause and destroyed in onDestroy; it is given the ad container in onResume only
	 * when "filters" is not purchased.
	 */
	public final BannerAdController bannerAdController = new BannerAdController();

    public final InterstitialManager.Listener interstitialCallback = new InterstitialManager.Listener() {
    };

	@Override
	public CameraFragment.CameraScreenListener getScreenListener() {
		// A new listener bound to this activity is built on each call.
		return new CameraActivityListener(this) {

		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 2 ends the camera screen; any other code, or a
		// cancel, leaves it open.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Users who bought "filters" get the normal back behaviour; everyone else gets
		// ExitAdDialog instead, and this method does not finish the activity for them.
		if (PreferenceStore.isSkuPurchased(getApplicationContext(), "filters")) {
			super.onBackPressed();
		} else {
			ExitAdDialog exitAdDialog = new ExitAdDialog();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(exitAdDialog, "exitad");
			// commitAllowingStateLoss does not throw if back is pressed after the state was saved,
			// but the dialog may then not be restored.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setElevation(0f);

		setContentView(R.layout.activity_camera);
		// On recreation the fragment manager restores CameraFragment itself, so adding it here
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.add(R.id.fragmentContainer, new CameraFragment(), CameraFragment.TAG)
					.commit();
		}


		orientationSensor = new OrientationSensor(this, new OrientationSensor.OrientationListener() {
			@Override
			public void onOrientationUpdate(int actualOrientation, int screenOrientation) {
				// Only the screen-relative turn is kept; actualOrientation is dropped.
				state.captureSetting = screenOrientation;
			}
		});

		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("review.kt", Context.MODE_PRIVATE);
		int reviewCount = sharedPreferences.getInt("reviewCount", 0);
		// Counter walk: reads of 0 to 6 are stored as 1 to 7, and the eighth onCreate reads 7,
		// writes 0 and asks for a review. The prompt therefore comes every eighth create, and
		// creates from rotation or other recreation count too.
		if (reviewCount < 7) {
			SharedPreferences reviewPreferences = getApplicationContext().getSharedPreferences("review.kt", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = reviewPreferences.edit();
			editor.putInt("reviewCount", reviewCount + 1);
			editor.apply();
		} else {
			// 初期化、リセット
			SharedPreferences reviewPreferences = getApplicationContext().getSharedPreferences("review.kt", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = reviewPreferences.edit();
			editor.putInt("reviewCount", 0);
			editor.apply();
			// アプリレビュー
			ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
			Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
			// The pending request is handed to ReviewRequestListener; nothing here waits for it to
			// complete.
			reviewInfoTask.addOnCompleteListener(new ReviewRequestListener(reviewManager, this, null));
		}

		// The SDK starts only when coarse location is already granted. ActivitySplash still comes
		// here after that permission is denied, and in that case this check skips the start.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			PPSDKManager.serviceStartWithAppId(getApplicationContext(), "YOUR_PPSDK_APP_ID", this);
		}
	}

	@Override
	public void onDestroy() {
		bannerAdController.destroy();
		super.onDestroy();
	}

	@Override
	public void onFailureServiceStart(int i) {
		DebugLog.error("PPSDKサービス起動失敗:" + i);
	}

	@Override
	public void onPause() {

		// Pairs with the two registrations in onResume, so the sensors stop reporting while the
		// screen is not in front.
		orientationSensor.sensorManager.unregisterListener(orientationSensor);
		bannerAdController.pause();

		// Pairs with the flag added in onResume, so the screen may sleep once this activity is
		// paused.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		SensorManager sensorManager = orientationSensor.sensorManager;
		// The accelerometer and the magnetic field both feed the same listener at UI rate; onPause
		// removes both with a single call.
		sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Context ctxtApp = getApplicationContext();
		boolean hasNetwork = false;
		// ネットワーク接続されているかチェック
		ConnectivityManager cm = (ConnectivityManager) ctxtApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, or one that is neither connected nor connecting, counts as offline.
		if (ni != null && ni.isConnectedOrConnecting()) {
			hasNetwork = true;
		}
		// The no-connection dialog appears only when the device is offline and none of the listed
		// SKUs is marked purchased; a single purchase is enough to skip it. These flags are read
		// before the restore below, so they hold values stored by earlier runs.
		if (hasNetwork == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "filters") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "longer") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "nose") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "forehead") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "droopy") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "strong") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "fish") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "longer") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "mirror_horizontal_two") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "mirror_vertical_two") == false
			&& PreferenceStore.isSkuPurchased(ctxtApp, "sixeyes") == false
            && PreferenceStore.isSkuPurchased(ctxtApp, "kigurumi") == false)
		{
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.msg_no_connection), getString(android.R.string.ok), false);
            dialog.listener = new CameraBackListener(this);
			dialog.show(getSupportFragmentManager());
		}
		
		
		// The restored result overwrites the stored "filters" flag on every resume, before the ad
		// decision reads it back.
		boolean isIapFilter = BillingManager.getInstance().restorePurchases(this, "filters");
		PreferenceStore.setSkuPurchased(this, "filters", isIapFilter);

		FrameLayout adContainer = (FrameLayout) findViewById(R.id.adContainer);
		if (PreferenceStore.isSkuPurchased(this, "filters")) {
			adContainer.setVisibility(View.GONE);
		} else {
			bannerAdController.loadBanner(this, adContainer);
		}


		ConsentFormHelper consentFormHelper = new ConsentFormHelper();

        // Only users without "filters" are asked for consent, matching the branch above that loads
        // banners only for them.
        if (!PreferenceStore.isSkuPurchased(this.getApplicationContext(), "filters")) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            String[] pubIds = new String[]{"pub-0000000000000000"};
            ConsentUpdateListener listener = new ConsentUpdateListener(consentFormHelper, consentInformation, this);
            consentInformation.requestConsentInfoUpdate(pubIds, listener);
        }

        // The remote long is cast to int and then compared with the installed version code.
        int forceUpdateVersion = (int) RemoteConfigHolder.INSTANCE.getRemoteConfig().getLong("force_update_version");
        int wrapperInt = -1;

        Context context = getApplicationContext();
        try {
            wrapperInt = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // the version code stays -1
        }

        String message = "";
        // With a remote value of 5, installed versions 5 or lower get the dialog and version 6
        // does not. If the version lookup failed, -1 makes any non-negative remote value show it.
        if (forceUpdateVersion >= wrapperInt) {
            // Only the exact ja_JP locale matches, so a device set to Japanese without the JP
            // country gets the English text.
            if (kotlin.jvm.internal.Intrinsics.areEqual(Locale.getDefault(), Locale.JAPAN)) {
                message = "アプリを更新してください";
            } else {
                message = "Please update the APP";
            }

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(message, this.getString(android.R.string.ok), false);
            dialog.listener = new StoreRedirectCallback(this);
            dialog.show(getSupportFragmentManager());
		}
	}

	@Override
	public void onSuccessServiceStart() {
		DebugLog.debug("PPSDKサービス起動成功");
		// Geofence monitoring starts only after the SDK reports a successful start.
		PPSDKManager.startGeofenceMonitoring(getApplicationContext());
	}

}
