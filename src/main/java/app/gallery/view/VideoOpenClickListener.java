/*
 * Click handler on a video item that opens a VideoPlayerFragment for its file by replacing the
 * contents of the fragment container. The file's absolute path goes into the arguments under the
 * key filepath, which the player reads back when its activity is created.
 */
package app.gallery.view;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvirio.surya.android.strangecamera.R;

import java.io.File;
import java.util.Objects;

public class VideoOpenClickListener implements View.OnClickListener {

    public final PhotoViewerFragment.VideoItemHolder owner;
    public final File file;

    public VideoOpenClickListener(final PhotoViewerFragment.VideoItemHolder owner, final File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = owner.fragment.getFragmentManager();
        Objects.requireNonNull(fragmentManager);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // open transition
        transaction.setTransition(4097);

        String filePath = file.getAbsolutePath();
        Fragment fragment = new VideoPlayerFragment();
        Bundle bundle = new Bundle();
        // This key must match the one VideoPlayerFragment reads, or the player receives a null
        // path.
        bundle.putString("filepath", filePath);
        fragment.setArguments(bundle);
        // This replacement goes on the back stack, so popping it, as the player does on
        // completion, brings back the previous fragment.
        transaction.replace(R.id.fragmentContainer, fragment, VideoPlayerFragment.TAG);
        // add to the back stack without a name
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
