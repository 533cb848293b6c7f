/*
 * Opens the tweets screen when JavaScript calls "tweets". It uses the JSONArray form of execute,
 * reads no arguments and does not answer the callback.
 */
package icm.kinchitkaram.androidapp.plugins;

import android.content.Intent;

import icm.kinchitkaram.androidapp.TwitterTweetActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TwitterTweetPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray arg, CallbackContext callbackContext) throws JSONException {

        if (action.equalsIgnoreCase("tweets")) {
            Intent i = new Intent(this.cordova.getActivity(), TwitterTweetActivity.class);
            this.cordova.getActivity().startActivity(i);
            return true;
        }
        // Cordova turns this false into a "MethodNotFound" error.
        return false;  // Returning false results in a "MethodNotFound" error.
    }
}
