/*
 * Once the video is prepared, shows the media controller for 3000 milliseconds so the playback
 * controls appear as playback starts.
 */
package app.gallery.view;

import android.media.MediaPlayer;
import android.widget.MediaController;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final MediaController controller;

    public VideoPreparedListener(final VideoPlayerFragment fragment, final MediaController controller) {
        this.controller = controller;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        controller.show(3000);
    }

}
