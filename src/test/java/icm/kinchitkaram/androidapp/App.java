package icm.kinchitkaram.androidapp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the launcher does and calls its plugins as cordova.exec does, through the
 * PluginManager that MainActivity's web view holds.
 */
final class App {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    PluginManager pluginManager() {
        // Cordova gives its web view the id 100.
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    /** Runs service.action with the given arguments and returns what the plugin answered. */
    Callback call(String service, String action, Object... args) throws Exception {
        Callback callback = new Callback();
        assertTrue(pluginManager().getPlugin(service).execute(action, new JSONArray(args).toString(), callback));
        return callback;
    }

    /** Records the plugin's answer instead of sending it to the web page. */
    static final class Callback extends CallbackContext {
        volatile PluginResult result;

        Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }
}
