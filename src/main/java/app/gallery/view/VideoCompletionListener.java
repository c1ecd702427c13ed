/*
 * When playback finishes, presses Back on the hosting activity so the player closes as if the user
 * pressed it; the fragment must still be attached or requireNonNull throws.
 */
package app.gallery.view;

import android.app.Activity;
import android.media.MediaPlayer;

import java.util.Objects;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayerFragment fragment;

    public VideoCompletionListener(final VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Activity activity = fragment.getLifecycleActivity();
        Objects.requireNonNull(activity);
        activity.onBackPressed();
    }

}
