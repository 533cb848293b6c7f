/*
 * Handles two actions: "openVideoPlayer" launches the player screen with the first argument as its
 * URL, and "pauseVideo" calls pauseVideo. Both return true; any other action returns false.
 */
package icm.kinchitkaram.androidapp.plugins;

import android.content.Intent;

import icm.kinchitkaram.androidapp.VideoPlayerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class VideoPlayerPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        if (action.equalsIgnoreCase("openVideoPlayer")) {
            Intent i = new Intent(this.cordova.getActivity(), VideoPlayerActivity.class);
            // get(0) throws JSONException when no argument is present; the player reads the value
            // under "url".
            i.putExtra("url", args.get(0).toString());
            this.cordova.getActivity().startActivity(i);
            return true;
        }
        else if (action.equalsIgnoreCase("pauseVideo")) {
            new VideoPlayerActivity().pauseVideo();
            return true;
        }
        // No callback is answered on any path.
        return false;
    }
}
