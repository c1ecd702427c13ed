/*
 * Asks for the external storage write permission and reports the outcome through
 * PermissionCallback. requestStoragePermission either reports a grant at once or sends a request
 * with code 8192 through the fragment, or through the activity when fragment is null; the
 * platform's answer then has to be passed to onRequestPermissionsResult. Grants are posted to a
 * Handler and reach onPermissionGranted after the current call returns, while denials call
 * onPermissionResult directly. showPermissionDeniedDialog is a separate static helper leading to
 * the app's settings page.
 */
package app.ads.consent;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.dialog.MessageDialogFragment;
import com.dalvirio.surya.android.strangecamera.R;

import java.util.Objects;

public class PermissionHelper {

    /**
     * The boolean of onPermissionResult is true when at least one requested permission may no
     * longer show a rationale.
     */
    public interface PermissionCallback {
        void onPermissionGranted(String permission);
        void onPermissionResult(String permission, boolean denied);
    }

    public PermissionCallback callback;
    public AppCompatActivity activity;
    public Fragment fragment;

    /**
     * activity is taken from the fragment's host at construction, so it is null if the fragment is
     * not attached yet, and the cast throws if the host is not an AppCompatActivity.
     */
    public PermissionHelper(Fragment fragment, String permission, int requestCode, PermissionCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
        this.activity = (AppCompatActivity) fragment.getActivity();
    }

    /**
     * The positive button opens the system app details screen for this package, where permissions
     * can be changed; the other buttons do nothing.
     */
    public static void showPermissionDeniedDialog(final AppCompatActivity activity) {
        MessageDialogFragment dialog = MessageDialogFragment.newConfirmInstance(-1,
                null,
                activity.getString(R.string.permission_denied),
                activity.getString(R.string.permission_settings),
                activity.getString(android.R.string.cancel),
                true);
        dialog.listener = new MessageDialogFragment.ButtonCallback() {
            @Override
            public void onPositive() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }

            @Override
            public void onNegative() {
                // nop
            }

            @Override
            public void onNeutral() {
                // nop
            }
        };
        dialog.show(activity.getSupportFragmentManager());
    }

    public final void notifyGranted(String permission) {
        if (this.callback != null) {
            // new Handler() binds to the calling thread's looper, so this must run on a thread
            // that has one, such as the main thread; the callback runs on a later pass of that
            // looper.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPermissionGranted(permission);
                }
            });
        }
    }

    /*
     * 必要なパーミッションが取得されたか確認
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 8192 is the code used by requestStoragePermission; results for any other code are
        // ignored.
        if (requestCode == 8192) {
            if (grantResults.length == 0 || permissions.length == 0) {
                // An interrupted request delivers empty arrays: nothing was granted or denied
                return;
            }
            // One denied entry makes the whole request refused, e.g. {GRANTED, DENIED} goes to the
            // else branch; only permissions[0] is named to the callback.
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                notifyGranted(permissions[0]);
            } else {
                boolean deny = false;
                // permissions is indexed by the length of grantResults, so both arrays must match
                // in length, as the platform delivers them. deny becomes true when any permission
                // has its rationale turned off, as after a denial with "don't ask again".
                for (int i = 0; i < grantResults.length; i++) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        deny = true;
                    }
                }
                if (this.callback != null) {
                    this.callback.onPermissionResult(permissions[0], deny);
                }
            }
        }
    }

    public void requestStoragePermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // v23未満の場合、パーミッションのチェックは動作せず許可済になるのでここで処理
            notifyGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // v23以上の場合パーミッションが変更される可能性があるためチェック
            if(this.fragment == null) {
                // Activity のほうを利用する場合
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    notifyGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    // Both branches send the same request; its answer comes back with code 8192.
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 一度拒否された場合
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8192);
                    } else {
                        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8192);
                    }
                }
            } else {
                Context context = fragment.getContext();
                // Both requireNonNull checks in this branch throw when the fragment is detached.
                Objects.requireNonNull(context);
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    notifyGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    FragmentActivity lifecycleActivity = fragment.getActivity();
                    Objects.requireNonNull(lifecycleActivity);
                    if (ActivityCompat.shouldShowRequestPermissionRationale(lifecycleActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 一度拒否された場合
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8192);
                    } else {
                        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8192);
                    }
                }
            }
        }
    }
}
