/*
 * Runs the launch path to the camera: it shows the app name and version, saves the display size
 * into the "static_preference" store, and asks for terms agreement before asking for permissions.
 * Agreement, whether already stored or given through agreementListener, leads to checkPermissions.
 * Missing permissions go to onRequestPermissionsResult under code 4096, and both routes can end in
 * goToCamera. goToCamera opens ActivityCamera after one second through the shared handler, and
 * onDestroy drops any callback still pending on it.
 */
package com.dalvirio.surya.android.strangecamera.gui;

import app.ads.consent.PermissionHelper;
import app.ads.consent.TosDialog;
import app.settings.PreferenceStore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.util.AppUtils;

import java.util.ArrayList;

public class ActivitySplash extends AppCompatActivity {

	public static final int STATE_INIT 					= 0;

	/**
	 * Holds the delayed camera launch so that onDestroy can cancel it.
	 */
	private final Handler handler = new Handler();

	public final TosDialog.AgreementListener agreementListener = new TosDialog.AgreementListener() {
		@Override
		public void onTosAgreed() {
			// Storing the flag first means later launches skip the dialog even if the permission
			// step is never finished.
			getApplicationContext().getSharedPreferences("static_preference", MODE_PRIVATE).edit().putBoolean("tos_agreed", true).apply();

			checkPermissions();
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.activity_splash);

		{
			TextView textView_title	= (TextView)findViewById(R.id.textView_title);
			textView_title.setText(" " + this.getString(R.string.app_name) + " ");
			TextView textView_version = (TextView)findViewById(R.id.textView_version);
			textView_version.setText(" Ver. " + AppUtils.getVersionName(this.getApplicationContext()) + " ");
		}

		Context widthContext = getApplicationContext();
		int displayWidth = AppUtils.getDisplayWidth(getApplicationContext());
		// Each size write runs while holding the PreferenceStore class lock.
		synchronized (PreferenceStore.class) {
			widthContext.getApplicationContext().getSharedPreferences("static_preference", MODE_PRIVATE).edit().putInt("display_width", displayWidth).apply();
		}
		
		Context heightContext = getApplicationContext();
		int displayHeight = AppUtils.getDisplayHeight(getApplicationContext());
		synchronized (PreferenceStore.class) {
			heightContext.getApplicationContext().getSharedPreferences("static_preference", MODE_PRIVATE).edit().putInt("display_height", displayHeight).apply();
		}

		// The dialog appears only when agreement is required and not yet stored; otherwise the
		// flow goes straight to permissions.
		if (AppUtils.isTermsAgreementRequired() && !getApplicationContext().getSharedPreferences("static_preference", MODE_PRIVATE).getBoolean("tos_agreed", false)) {

			// After recreation the fragment manager brings back the dialog but not its listener
			// field. The existing instance is therefore found by tag and rewired rather than shown
			// a second time.
			TosDialog tosDialog = (TosDialog) this.getSupportFragmentManager().findFragmentByTag(TosDialog.class.getSimpleName());
			if (tosDialog == null) {
				tosDialog = new TosDialog();
				tosDialog.listener = agreementListener;
				tosDialog.setCancelable(false);
				tosDialog.show(this.getSupportFragmentManager(), TosDialog.class.getSimpleName());
			} else {
				tosDialog.listener = agreementListener;
			}

		} else {
			checkPermissions();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 4096 matches the code used in checkPermissions; results with any other code are ignored.
		if (requestCode == 4096) {
			boolean isDenied = false;
			for (int index = 0; index < grantResults.length; index++) {
				// Only a denied CAMERA or WRITE_EXTERNAL_STORAGE blocks; a denied
				// ACCESS_COARSE_LOCATION still reaches the camera. For example, granted, granted,
				// denied for camera, storage and location leads to goToCamera.
				if ((grantResults[index] == PackageManager.PERMISSION_DENIED) && permissions[index].equals(Manifest.permission.CAMERA)
						|| (grantResults[index] == PackageManager.PERMISSION_DENIED) && permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					isDenied = true;
					break;
				}
			}
			if (isDenied) {
				PermissionHelper.showPermissionDeniedDialog(this);
			} else {
				goToCamera();
			}
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Drops the pending launch so it cannot start ActivityCamera after this activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public final void checkPermissions()
	{
		// Before Android 6.0 permissions are granted at install, so there is nothing to ask for.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissions = new ArrayList<>();
			String[] targetPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
			for (String targetPermission : targetPermissions) {
				int grant = ContextCompat.checkSelfPermission(getApplicationContext(), targetPermission);
				// Only permissions not yet granted are requested; with the camera granted but
				// storage and location missing, two are asked for.
				if (grant != PackageManager.PERMISSION_GRANTED) {
					permissions.add(targetPermission);
				}
			}
			if (permissions.size() == 0) {
				goToCamera();
			} else {
				String[] permissionStrings = new String[permissions.size()];
				for (int index = 0; index < permissions.size(); index++) {
					permissionStrings[index] = permissions.get(index);
				}
				requestPermissions(permissionStrings, 4096);
			}
		} else {
			goToCamera();
		}
	}

	public final void goToCamera()
	{
		// Keeps the splash on screen for one second before the switch.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the launch if the activity is already finishing; the finish afterwards
				// keeps back from returning to the splash.
				if (isFinishing() == false){
					startActivity(new Intent(getApplicationContext(), ActivityCamera.class));
					finish();
				}
			}
		}, 1000L);
	}

}
