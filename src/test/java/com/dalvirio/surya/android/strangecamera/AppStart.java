package com.dalvirio.surya.android.strangecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.filter.warp.FilteredPreviewView;
import app.ui.cameraroll.CameraFragment;
import app.ui.cameraroll.CameraRollFragment;

import com.dalvirio.surya.android.strangecamera.gui.ActivityCamera;
import com.dalvirio.surya.android.strangecamera.gui.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.server.SdkServer;

/**
 * Starts the app the way its host does (the README's start command; not part of the test run):
 * Robolectric creates StrangeCamera and launches the launcher activity, then the walk follows each
 * screen the app itself starts. This class does only the host's part (the user's taps, the
 * permission grant, a camera that delivers JPEG bytes, the content picker's answer), prints what
 * each screen shows and writes a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.JpegCamera.class)
public class AppStart {

    private final File screens = new File("target/screens");
    /** The screens started for a result: their caller gets it back when they finish. */
    private final java.util.List<ActivityController<?>> forResults = new java.util.ArrayList<>();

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
        shadowOf(splash).clearNextStartedActivities();

        // The camera screen: the device has a back camera, and the SDK it starts talks to the
        // stand-in of its server on this machine.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SdkServer server = SdkServer.start(new File("stubs/server/data"));
        System.setProperty("pp.server.base.url", server.baseUrl());
        System.out.println("SDK server stand-in: " + server.baseUrl());
        try {
            ActivityController<ActivityCamera> cameraScreen = Robolectric.buildActivity(ActivityCamera.class, next).setup();
            ActivityCamera camera = cameraScreen.get();
            waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("app_config")), 15);
            show("camera", camera);
            System.out.println("  SDK requests seen by the server:");
            for (String line : server.requests()) {
                System.out.println("    " + line);
            }
            answerStartDialogs(camera);
            walkCamera(cameraScreen);
        } finally {
            server.stop();
        }
    }

    /**
     * The consent form over the camera screen: the user chooses non-personalised ads. With a
     * force_update_version above the app's fetched at the start, the update dialog: OK.
     */
    private void answerStartDialogs(ActivityCamera camera) throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog
                    && "Ads".contentEquals(shadowOf((android.app.AlertDialog) dialog).getTitle())) {
                show("camera-consent", dialog);
                System.out.println("  -> Non-personalized ads");
                ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            }
        }
        DialogFragment update = dialogIn(camera.getSupportFragmentManager(), "MessageDialogFragment");
        if (update != null) {
            show("camera-update", update.getDialog());
            System.out.println("  -> OK");
            ((android.app.AlertDialog) update.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent store = shadowOf(camera).getNextStartedActivity();
            System.out.println("Next screen: " + store.getAction() + " " + store.getDataString());
        }
    }

    /** From the camera screen to each screen it starts, and back. */
    private void walkCamera(ActivityController<ActivityCamera> cameraScreen) throws Exception {
        ActivityCamera camera = cameraScreen.get();
        CameraFragment fragment = (CameraFragment) camera.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);

        System.out.println("  -> menu: app info");
        shadowOf(camera).clickMenuItem(R.id.action_appinfo);
        back(open(cameraScreen, "settings"), cameraScreen);

        while (fragment.lockImageView.getVisibility() != View.VISIBLE && fragment.rightButton.getVisibility() == View.VISIBLE) {
            fragment.rightButton.performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("  -> right arrow: " + fragment.filterNameText.getText());
        }
        show("camera-locked", camera);
        System.out.println("  -> capture");
        fragment.captureButton.performClick();
        ActivityController<?> purchase = open(cameraScreen, "purchase");
        System.out.println("  -> purchase button");
        purchase.get().findViewById(R.id.purchaseButton).performClick();
        ShadowLooper.idleMainLooper();
        show("purchase-answer", ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        back(purchase, cameraScreen);
        while (fragment.lockImageView.getVisibility() == View.VISIBLE) {
            fragment.leftButton.performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("  -> left arrow: " + fragment.filterNameText.getText());
        }

        // "Get image": the content picker answers with a picture the host holds.
        System.out.println("  -> get image");
        fragment.getImageButton.performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).getNextStartedActivityForResult(); // CameraFragment asked with request 144
        System.out.println("Next screen: content picker " + picker.getAction() + " " + picker.getType() + "  -> a picture");
        Uri picture = Uri.parse("content://media/external/images/media/1");
        byte[] jpeg = scene(480, 640);
        shadowOf(camera.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg));
        cameraScreen.pause();
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        ActivityController<?> editor = open(cameraScreen, "editor");
        CameraRollFragment roll = (CameraRollFragment) ((FragmentActivity) editor.get()).getSupportFragmentManager().findFragmentByTag(CameraRollFragment.TAG);
        for (Fragment f : roll.getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                show("editor-tutorial", ((DialogFragment) f).getDialog());
                System.out.println("  -> tap the tutorial");
                ((ViewGroup) ((DialogFragment) f).getDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        System.out.println("  -> filter button 3");
        roll.filterButtons[2].performClick();
        waitFor(() -> false, 1);
        show("editor-filter", editor.get());
        System.out.println("  -> save");
        editor.get().findViewById(R.id.button_save).performClick();
        waitFor(() -> dialogIn(roll.getChildFragmentManager(), "MessageDialogFragment") != null, 10);
        DialogFragment saved = dialogIn(roll.getChildFragmentManager(), "MessageDialogFragment");
        show("editor-saved", saved.getDialog());
        System.out.println("  -> OK");
        ((android.app.AlertDialog) saved.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        closed(editor, cameraScreen);

        // A JPG capture: the camera focuses, then delivers its JPEG bytes.
        capture(fragment);
        waitFor(() -> fragment.progressContainer.getVisibility() != View.VISIBLE, 15);
        show("camera-saved", camera);
        System.out.println("  -> thumbnail");
        camera.findViewById(R.id.button_thumbnail).performClick();
        back(open(cameraScreen, "gallery"), cameraScreen);

        // GIF mode: the capture opens the GIF preview.
        System.out.println("  -> GIF");
        camera.findViewById(R.id.radioButton_gif).performClick();
        capture(fragment);
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null, 15);
        back(open(cameraScreen, "gif-preview", 5), cameraScreen);

        // Back on the camera screen asks whether to leave.
        System.out.println("  -> back");
        camera.onBackPressed();
        ShadowLooper.idleMainLooper();
        show("camera-exit", ((DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("exitad")).getDialog());
    }

    /** The user presses capture; the host's camera answers the focus request, then takes the picture. */
    private static void capture(CameraFragment fragment) {
        System.out.println("  -> capture");
        fragment.captureButton.performClick();
        ShadowCamera shadow = shadowOf(fragment.cameraHolder.camera);
        if (shadow.hasRequestedAutoFocus()) {
            shadow.invokeAutoFocusCallback(true, fragment.cameraHolder.camera);
        }
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<?> open(ActivityController<? extends Activity> caller, String name) throws Exception {
        return open(caller, name, 1);
    }

    /**
     * Opens the screen the caller started last, the way the system does: the caller pauses, the new
     * screen is set up and runs for the given seconds.
     */
    private ActivityController<?> open(ActivityController<? extends Activity> caller, String name, int seconds) throws Exception {
        Intent intent = shadowOf(caller.get()).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(caller.get()).getNextStartedActivityForResult();
        boolean wantsResult = forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(intent);
        System.out.println("Next screen: " + intent.getComponent().getClassName() + (wantsResult ? " (request " + forResult.requestCode + ")" : ""));
        if (((LifecycleOwner) caller.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) caller.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<?> screen = Robolectric.buildActivity(type, intent).setup();
        if (wantsResult) forResults.add(screen);
        waitFor(() -> false, seconds);
        show(name, screen.get());
        return screen;
    }

    /** The user presses Back on the screen; once it finishes, its caller gets the result and comes back. */
    private void back(ActivityController<?> screen, ActivityController<? extends Activity> caller) throws Exception {
        System.out.println("  -> back");
        screen.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        closed(screen, caller);
    }

    private void closed(ActivityController<?> screen, ActivityController<? extends Activity> caller) throws Exception {
        if (!screen.get().isFinishing()) {
            System.out.println("  (" + screen.get().getClass().getSimpleName() + " stays open)");
            return;
        }
        ShadowActivity finished = shadowOf(screen.get());
        screen.pause().stop().destroy();
        if (forResults.contains(screen)) {
            System.out.println("  result: " + (finished.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            shadowOf(caller.get()).receiveResult(screen.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
        }
        caller.resume();
        waitFor(() -> false, 1);
        System.out.println("Back to " + caller.get().getClass().getSimpleName() + (caller.get().isFinishing() ? " (finishing)" : ""));
    }

    private static DialogFragment dialogIn(FragmentManager manager, String type) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && f.getClass().getSimpleName().equals(type)) return (DialogFragment) f;
        }
        return null;
    }

    /** A small picture for the host's camera and content picker: sky, ground and a face. */
    private static byte[] scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(120, 180, 230));
        paint.setColor(Color.rgb(90, 150, 70));
        canvas.drawRect(0, height * 0.75f, width, height, paint);
        float r = Math.min(width, height) / 4f;
        paint.setColor(Color.rgb(240, 200, 160));
        canvas.drawCircle(width / 2f, height / 2f, r, paint);
        paint.setColor(Color.rgb(40, 40, 40));
        canvas.drawCircle(width / 2f - r / 2.5f, height / 2f - r / 4f, r / 8f, paint);
        canvas.drawCircle(width / 2f + r / 2.5f, height / 2f - r / 4f, r / 8f, paint);
        paint.setColor(Color.rgb(200, 60, 60));
        canvas.drawRect(width / 2f - r / 2f, height / 2f + r / 3f, width / 2f + r / 2f, height / 2f + r / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The host's camera: takePicture delivers a JPEG of the picture size set in its parameters. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject private Camera real;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            Camera.Size size = getParameters().getPictureSize();
            if (jpeg != null) jpeg.onPictureTaken(scene(size.width, size.height), real);
        }
    }

    /** Lets the main looper and the app's background threads run until done, or for at most the given seconds. */
    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50L);
        }
        ShadowLooper.idleMainLooper();
    }

    private void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.shownToastCount() > 0) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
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

    /**
     * A TextureView's content is put on screen by the GPU, which this host lacks: the editor's
     * preview is drawn here from the picture it holds (unfiltered, as GL does not run here).
     */
    private static void drawPreviews(View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof FilteredPreviewView && ((FilteredPreviewView) view).captureBitmap() != null) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            android.graphics.Rect rect = new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            canvas.drawBitmap(((FilteredPreviewView) view).captureBitmap(), null, rect, null);
            System.out.println("  (preview: the picture it holds, unfiltered)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawPreviews(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    private void screenshot(String name, View root) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        drawPreviews(root, canvas);
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
