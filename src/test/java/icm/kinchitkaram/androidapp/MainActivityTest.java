/*
 * Checks that starting MainActivity under Robolectric registers each of the five plugins under the
 * service name the web page passes to cordova.exec. It also checks that each name maps to the
 * expected plugin class.
 */
package icm.kinchitkaram.androidapp;

import icm.kinchitkaram.androidapp.plugins.PhotoViewerPlugin;
import icm.kinchitkaram.androidapp.plugins.ShareViaPlugin;
import icm.kinchitkaram.androidapp.plugins.TwitterTweetPlugin;
import icm.kinchitkaram.androidapp.plugins.VideoPlayerPlugin;
import icm.kinchitkaram.androidapp.plugins.YouTubeVideoPlayerPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheFivePlugins() {
        // A fresh App builds and sets up MainActivity, so the manager holds whatever the startup
        // config registered.
        PluginManager pluginManager = new App().pluginManager();
        // An unregistered name fails the assert instead of throwing, since instanceof is false for
        // null.
        assertTrue(pluginManager.getPlugin("PhotoViewer") instanceof PhotoViewerPlugin);
        assertTrue(pluginManager.getPlugin("ShareVia") instanceof ShareViaPlugin);
        assertTrue(pluginManager.getPlugin("TwitterTweet") instanceof TwitterTweetPlugin);
        assertTrue(pluginManager.getPlugin("VideoPlayer") instanceof VideoPlayerPlugin);
        assertTrue(pluginManager.getPlugin("YouTubeVideoPlayer") instanceof YouTubeVideoPlayerPlugin);
    }
}
