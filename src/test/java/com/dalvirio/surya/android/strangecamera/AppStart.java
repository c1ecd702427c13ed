package com.dalvirio.surya.android.strangecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvirio.surya.android.strangecamera.gui.ActivityCamera;
import com.dalvirio.surya.android.strangecamera.gui.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.SdkServer;

/**
 * Starts the app the way its host does (the README's start command; not part of the test run):
 * Robolectric creates StrangeCamera and launches the launcher activity; this class does only the
 * host's part (the user's taps and the permission grant), prints what each screen shows and
 * writes a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        show("splash", splash);

        for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                Dialog dialog = ((DialogFragment) f).getDialog();
                show("terms", dialog);
                System.out.println("  -> agree");
                ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permissions asked: " + String.join(", ", request.requestedPermissions) + "  -> granted");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next == null) return;

        // The camera screen: the device has a back camera, and the SDK it starts talks to the
        // stand-in of its server on this machine.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SdkServer server = SdkServer.start(new File("stubs/server/data"));
        System.setProperty("pp.server.base.url", server.baseUrl());
        System.out.println("SDK server stand-in: " + server.baseUrl());
        try {
            ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, next).setup().get();
            waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("app_config")), 15);
            show("camera", camera);
            System.out.println("  SDK requests seen by the server:");
            for (String line : server.requests()) {
                System.out.println("    " + line);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper and the app's background threads run until done, or for at most the given seconds. */
    private static void waitFor(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50L);
        }
        ShadowLooper.idleMainLooper();
    }

    private void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
        screenshot(name, activity.getWindow().getDecorView());
    }

    private void show(String name, Dialog dialog) throws Exception {
        System.out.println("== " + name + " (dialog)");
        printTexts(dialog.getWindow().getDecorView(), "  ");
        screenshot(name, dialog.getWindow().getDecorView());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    private void screenshot(String name, View root) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
