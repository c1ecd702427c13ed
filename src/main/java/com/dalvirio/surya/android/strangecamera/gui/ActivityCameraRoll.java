/*
 * Hosts the camera roll screen: it adds CameraRollFragment once and hands it a FragmentHost that
 * points back at this activity. Every onResume restores the "filters" purchase into
 * PreferenceStore and then either hides the ad container or loads a banner. onPause pauses that
 * banner and onDestroy destroys it.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import app.ads.consent.BannerAdController;
import app.ads.consent.BillingManager;
import app.settings.PreferenceStore;
import app.ui.cameraroll.CameraRollFragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dalvirio.surya.android.strangecamera.R;

public class ActivityCameraRoll extends AppCompatActivity implements CameraRollFragment.CameraRollProvider {

	public BannerAdController bannerAdController = new BannerAdController();
	
	/** What CameraRollFragment reaches this activity through. */
	public class FragmentHost implements CameraRollFragment.CameraRollHost {
		/**
		 * Gives the fragment direct access to the enclosing activity instance.
		 */
		public final ActivityCameraRoll activity = ActivityCameraRoll.this;
	}

	@Override
	public CameraRollFragment.CameraRollHost getHost() {
		// A new host is made on each call, and every one refers to this same activity.
		return new FragmentHost();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionbar_colorPrimary_alpha)));
			actionBar.setElevation(0f);
		}
		
		
		setContentView(R.layout.activity_cameraroll);

		// Skipped on recreation, when the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.add(R.id.fragmentContainer, new CameraRollFragment(), CameraRollFragment.TAG)
					.commit();
		}
	}

	@Override
	public void onDestroy() {
		bannerAdController.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow takes the same path as the back key instead of finishing directly.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		bannerAdController.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restoring first means the check below reads this resume's result, not an older stored
		// value.
		boolean isIapFilter = BillingManager.getInstance().restorePurchases(this, "filters");
		PreferenceStore.setSkuPurchased(this, "filters", isIapFilter);

		FrameLayout adContainer = (FrameLayout) findViewById(R.id.adContainer);
		if (PreferenceStore.isSkuPurchased(this, "filters")) {
			adContainer.setVisibility(View.GONE);
		} else {
			bannerAdController.loadBanner(this, adContainer);
		}
	}


}
