/*
 * Launches the YouTube player screen with the first argument as its video id and reports success
 * once the screen has been launched.
 */
package icm.kinchitkaram.androidapp.plugins;

import android.content.Intent;

import icm.kinchitkaram.androidapp.YouTubeVideoPlayerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class YouTubeVideoPlayerPlugin  extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs arg, CallbackContext callbackContext) throws JSONException {


        if (action.equalsIgnoreCase("play_youtube_video")) {
            Intent i = new Intent(this.cordova.getActivity(), YouTubeVideoPlayerActivity.class);
            // get(0) throws JSONException when no id is sent, so neither the launch nor the
            // success call happens.
            i.putExtra("videoId", arg.get(0).toString());
            this.cordova.getActivity().startActivity(i);
            // Success is sent right after startActivity, so it signals only that the screen was
            // launched, not that playback began.
            callbackContext.success();
            return true;
        }
        return false;  // Returning false results in a "MethodNotFound" error.
    }
}
