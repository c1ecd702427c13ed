package com.dalvirio.surya.android.strangecamera.gui.setting;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvirio.surya.android.strangecamera.StrangeCamera;

/**
 * Settings and app information (the camera screen's menu "app info"): hosts
 * SettingsActivityFragment, whose pages open over it.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String SCREEN_NAME = "AppInfo Screen";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrangeCamera.trackScreen(this, SCREEN_NAME);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsActivityFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back, so an open web page is closed before the screen is left.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
