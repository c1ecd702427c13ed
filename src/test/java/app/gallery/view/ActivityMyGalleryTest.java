package app.gallery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.FragmentManager;

import app.ui.dialog.MessageDialogFragment;

import com.dalvirio.surya.android.strangecamera.R;
import com.dalvirio.surya.android.strangecamera.gui.gallery.ActivityMyGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyGalleryTest {

    /** The media store's image rows (id to path), as the device's media provider keeps them. */
    public static class MediaProvider extends ContentProvider {
        static final Map<Long, String> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (Map.Entry<Long, String> row : rows.entrySet()) {
                if (row.getValue().equals(args[0])) cursor.addRow(new Object[]{row.getKey()});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File save(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void opensOnNewestDeletesFileWithItsMediaRowAndPlaysVideo() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "UglyCamera");
        dir.mkdirs();
        save(dir, "sc_20240101090000.jpg");
        File video = save(dir, "sc_20240102090000.mp4");
        File newest = save(dir, "sc_20240103090000.jpg");
        MediaProvider.rows.put(7L, newest.getAbsolutePath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        ActivityMyGallery activity = Robolectric.buildActivity(ActivityMyGallery.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        PhotoViewerFragment viewer = (PhotoViewerFragment) fm.findFragmentByTag(PhotoViewerFragment.TAG);
        assertEquals(2, viewer.viewPager.getCurrentItem());

        // Delete the newest picture: file and media row go, the viewer steps back one.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialogFragment dialog = (MessageDialogFragment) viewer.getChildFragmentManager()
                .findFragmentByTag(MessageDialogFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newest.exists());
        assertTrue(MediaProvider.rows.isEmpty());
        viewer = (PhotoViewerFragment) fm.findFragmentByTag(PhotoViewerFragment.TAG);
        assertEquals(2, viewer.files.size());
        assertEquals(1, viewer.viewPager.getCurrentItem());

        // That is the video: a tap plays it in the player, and Back returns to the viewer.
        for (int i = 0; i < viewer.viewPager.getChildCount(); i++) {
            View page = viewer.viewPager.getChildAt(i);
            if (!(page instanceof PhotoView)) page.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        VideoPlayerFragment player = (VideoPlayerFragment) fm.findFragmentByTag(VideoPlayerFragment.TAG);
        VideoView videoView = player.getView().findViewById(R.id.videoView);
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PhotoViewerFragment) fm.findFragmentByTag(PhotoViewerFragment.TAG)).isResumed());
    }
}
