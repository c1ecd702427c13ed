package com.dalvirio.surya.android.strangecamera.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvirio.surya.android.strangecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ads.consent.TosDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first start shows the title, the version and the terms; agreeing stores it and asks for
     * the permissions; once granted the camera opens after a second, and the next start skips the
     * terms.
     */
    @Test
    public void termsThenPermissionsThenCamera() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(" Strange Camera ", ((TextView) splash.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(" Ver. 1.0 ", ((TextView) splash.findViewById(R.id.textView_version)).getText().toString());

        TosDialog terms = (TosDialog) splash.getSupportFragmentManager().findFragmentByTag(TosDialog.class.getSimpleName());
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.getSharedPreferences("static_preference", Context.MODE_PRIVATE).getBoolean("tos_agreed", false));

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(4096, request.requestCode);
        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(4096, request.requestedPermissions, new int[request.requestedPermissions.length]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent camera = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityCamera.class.getName(), camera.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(TosDialog.class.getSimpleName()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ActivityCamera.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** A denied camera permission shows the denied dialog, whose button opens the app's settings. */
    @Test
    public void deniedCameraShowsTheDeniedDialog() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION};
        splash.onRequestPermissionsResult(4096, permissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.permission_denied), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
    }

    /**
     * Turning the device while the terms show keeps one terms dialog that still works; turning it
     * in the second before the camera opens still opens the camera once.
     */
    @Test
    public void turningTheDeviceKeepsOneTermsDialogAndOpensTheCameraOnce() {
        ActivityController<ActivitySplash> controller = Robolectric.buildActivity(ActivitySplash.class).setup();
        controller.recreate();
        ActivitySplash splash = controller.get();
        int termsDialogs = 0;
        for (Fragment fragment : splash.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TosDialog) termsDialogs++;
        }
        assertEquals(1, termsDialogs);
        TosDialog terms = (TosDialog) splash.getSupportFragmentManager().findFragmentByTag(TosDialog.class.getSimpleName());
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(4096, request.requestCode);

        shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(4096, request.requestedPermissions, new int[request.requestedPermissions.length]);
        shadowOf(splash.getApplication()).clearNextStartedActivities();
        controller.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ActivityCamera.class.getName(), shadowOf(splash.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.getApplication()).getNextStartedActivity());
    }
}
