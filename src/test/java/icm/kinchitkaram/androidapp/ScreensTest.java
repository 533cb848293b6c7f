/*
 * Drives each screen-opening plugin through App.call, then takes the intent the plugin started
 * from MainActivity, builds that activity from it with Robolectric and inspects the single view it
 * sets. JUnit makes a new test object per test, so each test gets its own App and sees only its
 * own started intents. The photo test waits for the background decode by polling. The video test
 * needs the VideoView shared between VideoPlayerActivity instances to observe the pause.
 */
package icm.kinchitkaram.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each plugin that opens a native screen, from the call to what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final App app = new App();

    /** Builds the screen from the intent that the plugin started and returns its one view. */
    private <T extends Activity> View openedScreen(Class<T> screen) {
        // getNextStartedActivity takes the oldest recorded intent; the class-name check fails
        // early when the plugin opened a different screen.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Each screen calls setContentView with one view, which becomes the first child of the
        // content frame, so child 0 is the ImageView, WebView or VideoView the activity made.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void photoViewerShowsTheImageAtALocalPath() throws Exception {
        File png = Files.createTempFile("photo", ".png").toFile();
        // A 7 by 5 PNG, so the width and height asserted below can only come from decoding this
        // file.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        app.call("PhotoViewer", "photo_viewer", png.getPath());

        ImageView imageView = (ImageView) openedScreen(PhotoViewerActivity.class);
        // The decode runs on a background thread and onPostExecute is posted to the main looper.
        // The loop therefore sleeps and idles the looper until a drawable appears, for up to 100
        // rounds of 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && imageView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        assertEquals(7, drawable.getBitmap().getWidth());
        assertEquals(5, drawable.getBitmap().getHeight());
    }

    @Test
    public void tweetsLoadsTheConfiguredPage() throws Exception {
        app.call("TwitterTweet", "tweets");
        WebView webView = (WebView) openedScreen(TwitterTweetActivity.class);
        // The address comes from the tweets_url string resource, so this pins that resource's
        // value.
        assertEquals("https://twitter.com/search?q=Kinchitkaram", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoPlaysThenPauses() throws Exception {
        app.call("VideoPlayer", "openVideoPlayer", "https://example.org/talk.mp4");
        ShadowVideoView video = shadowOf((VideoView) openedScreen(VideoPlayerActivity.class));
        assertEquals("https://example.org/talk.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        app.call("VideoPlayer", "pauseVideo");
        // This passes only while the static VideoView still points at the view built by
        // openedScreen above.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void youTubePlayerLoadsTheEmbedPageAndAnswersOk() throws Exception {
        App.Callback callback = app.call("YouTubeVideoPlayer", "play_youtube_video", "abc123");
        // Status is compared by ordinal because PluginResult.getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.result.getStatus());
        WebView webView = (WebView) openedScreen(YouTubeVideoPlayerActivity.class);
        assertEquals("https://www.youtube.com/embed/abc123", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }
}
