/*
 * Fragment that plays one video file in a VideoView with a media controller, starting playback as
 * soon as its activity is created. The path comes from the arguments the first time and from saved
 * state after recreation, and it is written back under the same key on every state save. The host
 * activity must supply a callback through CallbackProvider or attaching fails, and the callback is
 * cleared on detach. Both playback completion and the home button lead to a back press.
 */
package app.gallery.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvirio.surya.android.strangecamera.R;

import java.util.Objects;

public class VideoPlayerFragment extends Fragment {

    public interface CallbackProvider {
        Callback getCallback();
    }

    public interface Callback {

    }

    public static final String TAG =
            PhotoViewerFragment.class.getSimpleName();

    public Callback callback;

    public String filePath;

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes priority over the arguments, so after recreation the path is the one
        // stored in onSaveInstanceState.
        if (null != savedInstanceState) {
            // restore
            filePath = savedInstanceState.getString("filepath");
        } else {
            // With no saved state the arguments are required; a fragment created without them
            // fails here with a NullPointerException.
            Bundle b = getArguments();
            filePath = b.getString("filepath");
        }

        // The view already exists at this point because onCreateView runs before
        // onActivityCreated.
        View view = getView();
        Objects.requireNonNull(view);
        VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
        MediaController controller = new MediaController(getLifecycleActivity());
        videoView.setMediaController(controller);
        videoView.setVideoPath(filePath);
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        // The prepared listener shows the controller once the video is ready, and the completion
        // listener leaves the screen.
        videoView.setOnPreparedListener(new VideoPreparedListener(this, controller));
        videoView.start();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Attaching to a host that cannot provide a callback fails at once with
        // ClassCastException.
        if (!(context instanceof CallbackProvider)) {
            throw new ClassCastException(context.toString()
                    + " must implements " + CallbackProvider.class.getSimpleName());
        }

        callback = ((CallbackProvider) context).getCallback();
        Objects.requireNonNull(callback);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_video_player, container, false);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The null check skips the back press when the fragment has no activity, and the
                // item is consumed either way.
                if (null != getLifecycleActivity()) {
                    getLifecycleActivity().onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("filepath", filePath);
    }

}
