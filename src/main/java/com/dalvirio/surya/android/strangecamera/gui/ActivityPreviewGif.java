/*
 * Hosts the GIF preview screen: it titles the action bar, adds PreviewGifFragment once, and gives
 * it an empty PreviewGifHost. The banner follows the same cycle as the camera roll. onResume
 * restores the "filters" purchase and then shows or hides ads, onPause pauses the banner, and
 * onDestroy destroys it.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import app.ads.consent.BannerAdController;
import app.ads.consent.BillingManager;
import app.settings.PreferenceStore;
import app.ui.cameraroll.PreviewGifFragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dalvirio.surya.android.strangecamera.R;

public class ActivityPreviewGif extends AppCompatActivity implements PreviewGifFragment.PreviewGifProvider {
	
	public BannerAdController bannerAdController = new BannerAdController();
	
	@Override
	public PreviewGifFragment.PreviewGifHost getPreviewGifHost() {
		// The host adds nothing, and a fresh anonymous instance is returned on each call.
		return new PreviewGifFragment.PreviewGifHost() {
			
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.title_preview);
			actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionbar_colorPrimary_alpha)));
			actionBar.setElevation(0f);
		}

		setContentView(R.layout.activity_preview);

		if (savedInstanceState == null) {
			// Runs only on first creation; commitAllowingStateLoss does not throw if state was
			// already saved, though the add may then be lost.
			getSupportFragmentManager()
					.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.add(R.id.fragmentContainer, new PreviewGifFragment(), PreviewGifFragment.TAG)
					.commitAllowingStateLoss();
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
				// Up finishes this activity directly, unlike the camera roll, which routes up
				// through onBackPressed.
				finish();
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

		// Restoring before the check means the ad decision uses this resume's result.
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
