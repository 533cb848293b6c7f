package icm.kinchitkaram.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the extra "url", a web address or a local path, with playback controls.
 */
public class VideoPlayerActivity extends Activity {
    /**
     * VideoPlayerPlugin calls pauseVideo on a new instance, not on the open screen, so the playing
     * view is held where every instance reaches it.
     */
    private static VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        videoView.start();
    }

    /**
     * Pauses the video that is playing; does nothing when no player screen has been opened.
     */
    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }
}
