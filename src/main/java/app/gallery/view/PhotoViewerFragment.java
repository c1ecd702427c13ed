package app.gallery.view;

import app.ui.dialog.MessageDialogFragment;
import app.util.DeviceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvirio.surya.android.strangecamera.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * The saved pictures and videos (DeviceUtils.getMediaFiles), one per page, opening on the argument
 * "position". A picture zooms on a double tap; a video shows its thumbnail and plays in
 * VideoPlayerFragment when tapped. The menu deletes the shown file (MediaDeleteAction) or, for a
 * picture that holds a location, shows it and offers a map (MapLocationAction).
 */
public class PhotoViewerFragment extends Fragment {
    public static final String TAG = PhotoViewerFragment.class.getSimpleName();

    public List<File> files;
    public ViewPager viewPager;

    /** A picture's page. */
    public static class PhotoViewHolder {
        public final PhotoView zoomableView;

        public PhotoViewHolder(Context context, File file) {
            zoomableView = new PhotoView(context);
            zoomableView.setImageBitmap(DeviceUtils.decodeSampledBitmap(file.getAbsolutePath(), 1024, 1024));
            zoomableView.setOnDoubleTapListener(new PhotoDoubleTapListener(this));
        }
    }

    /** A video's page: its thumbnail under a play sign. */
    public class VideoItemHolder {
        public final PhotoViewerFragment fragment = PhotoViewerFragment.this;
        public final FrameLayout view;

        public VideoItemHolder(Context context, File file) {
            view = new FrameLayout(context);
            ImageView thumbnail = new ImageView(context);
            thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.MINI_KIND));
            view.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView play = new ImageView(context);
            play.setImageResource(android.R.drawable.ic_media_play);
            view.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            view.setOnClickListener(new VideoOpenClickListener(this, file));
        }
    }

    public class MediaPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            File file = files.get(position);
            View page;
            if (isVideo(file)) {
                page = new VideoItemHolder(container.getContext(), file).view;
            } else {
                page = new PhotoViewHolder(container.getContext(), file).zoomableView;
            }
            container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public static boolean isVideo(File file) {
        String extension = DeviceUtils.getExtension(file.getAbsolutePath());
        return extension != null && extension.toUpperCase().equals("MP4");
    }

    /** The location a picture was taken at (latitude, longitude), or null. */
    public static PointF getLocation(File file) {
        if (isVideo(file)) {
            return null;
        }
        try {
            float[] latLong = new float[2];
            if (new ExifInterface(file.getAbsolutePath()).getLatLong(latLong)) {
                return new PointF(latLong[0], latLong[1]);
            }
        } catch (IOException e) {
            // no readable EXIF: no location
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        files = DeviceUtils.getMediaFiles();
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new MediaPagerAdapter());
        viewPager.setCurrentItem(Math.min(requireArguments().getInt("position"), files.size() - 1), false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getLifecycleActivity().invalidateOptionsMenu();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.gallery, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int position = viewPager == null ? -1 : viewPager.getCurrentItem();
        boolean hasFile = position >= 0 && position < files.size();
        menu.findItem(R.id.action_delete).setVisible(hasFile);
        menu.findItem(R.id.action_location).setVisible(hasFile && getLocation(files.get(position)) != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (item.getItemId() == R.id.action_delete && position < files.size()) {
            MessageDialogFragment dialog = MessageDialogFragment.newConfirmInstance(-1, null,
                    getString(R.string.msg_delete_confirm), getString(R.string.action_delete),
                    getString(android.R.string.cancel), true);
            dialog.listener = new MediaDeleteAction(this, files.get(position), position);
            dialog.show(getChildFragmentManager());
            return true;
        } else if (item.getItemId() == R.id.action_location && position < files.size()) {
            PointF point = getLocation(files.get(position));
            if (point != null) {
                MessageDialogFragment dialog = MessageDialogFragment.newConfirmInstance(-1, null,
                        getString(R.string.msg_location, point.x, point.y), getString(android.R.string.ok),
                        getString(R.string.map), true);
                dialog.listener = new MapLocationAction(this, point);
                dialog.show(getChildFragmentManager());
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            getLifecycleActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
