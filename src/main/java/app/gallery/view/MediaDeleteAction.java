/*
 * Dialog button callback that, on the positive button, deletes a media file from disk and removes
 * its row from the image media store, matched by absolute path. It then shows a short confirmation
 * and either closes the activity when no media files remain, or replaces the viewer with a fresh
 * PhotoViewerFragment one item back. The negative and neutral buttons do nothing. The fragment
 * must still be attached, since its activity is required to be non-null.
 */
package app.gallery.view;

import app.ui.dialog.DebugLog;
import app.ui.dialog.MessageDialogFragment;
import app.util.DeviceUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalvirio.surya.android.strangecamera.R;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class MediaDeleteAction implements MessageDialogFragment.ButtonCallback {

    public final PhotoViewerFragment fragment;
    public final File file;
    public final int position;

    public MediaDeleteAction(final PhotoViewerFragment fragment, final File file, final int position) {
        this.fragment = fragment;
        this.file = file;
        this.position = position;
    }

    @Override
    public void onPositive() {
        // A failed delete is only logged. The media store row is kept and the viewer stays as it
        // is.
        if (!file.delete() && file.exists()) {
            DebugLog.warn("");
            return;
        }

        // remove the entry from the media store as well
        Activity activity = fragment.getLifecycleActivity();
        Objects.requireNonNull(activity);
        ContentResolver contentResolver = activity.getContentResolver();
        String filePath = file.getAbsolutePath();
        Cursor cursor = null;
        try {
            // Rows are matched on the DATA column equal to the absolute path, and only the first
            // match's _ID builds the content URI to delete, so any duplicate rows remain.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?",
                    new String[]{filePath}, null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))).build();
                contentResolver.delete(uri, null, null);
            }
        } catch (final NullPointerException e) {
            // the query may return no cursor
        } finally {
            // The finally block closes the cursor whether the delete ran, no row matched, or the
            // null cursor raised the caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        View contentView = fragment.getLifecycleActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        Snackbar.make(contentView,
                contentView.getResources().getText(R.string.msg_delete_complete), Snackbar.LENGTH_SHORT).show();

        // The media list is read again after the delete, so its size already leaves out the
        // removed file.
        List<File> mediaFiles = DeviceUtils.getMediaFiles();
        if (mediaFiles.size() == 0) {
            fragment.getLifecycleActivity().finish();
        } else {
            // Steps back one item so the viewer lands beside the deleted one; deleting item 3
            // reopens at 2, while position 0 stays 0.
            int newPosition = position;
            if (0 != newPosition) {
                --newPosition;
            }

            // show the viewer again at the previous item
            FragmentManager fragmentManager = fragment.getFragmentManager();
            Objects.requireNonNull(fragmentManager);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // open transition
            transaction.setTransition(4097);
            Fragment newFragment = new PhotoViewerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", newPosition);
            newFragment.setArguments(bundle);
            // The old viewer is replaced and no back stack entry is added, so Back does not return
            // to a viewer holding the deleted item.
            transaction.replace(R.id.fragmentContainer, newFragment, PhotoViewerFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public void onNegative() {
        // do nothing
    }

    @Override
    public void onNeutral() {
        // do nothing
    }
}
