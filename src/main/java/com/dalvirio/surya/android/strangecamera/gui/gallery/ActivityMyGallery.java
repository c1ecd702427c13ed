package com.dalvirio.surya.android.strangecamera.gui.gallery;

import app.gallery.view.PhotoViewerFragment;
import app.gallery.view.VideoPlayerFragment;
import app.util.DeviceUtils;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvirio.surya.android.strangecamera.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The gallery, opened from the camera screen's thumbnail: PhotoViewerFragment on the newest saved
 * file, and VideoPlayerFragment over it while a video plays.
 */
public class ActivityMyGallery extends AppCompatActivity implements VideoPlayerFragment.CallbackProvider {

	public final VideoPlayerFragment.Callback callback = new VideoPlayerFragment.Callback() {
	};

	@Override
	public VideoPlayerFragment.Callback getCallback() {
		return callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		setContentView(R.layout.activity_my_gallery);

		if (savedInstanceState == null) {
			List<File> files = DeviceUtils.getMediaFiles();
			if (files.isEmpty()) {
				finish();
				return;
			}
			// Saved files are named sc_yyyyMMddHHmmss, so the greatest name is the newest.
			Bundle args = new Bundle();
			args.putInt("position", files.indexOf(Collections.max(files)));
			PhotoViewerFragment fragment = new PhotoViewerFragment();
			fragment.setArguments(args);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragmentContainer, fragment, PhotoViewerFragment.TAG)
					.commit();
		}
	}
}
