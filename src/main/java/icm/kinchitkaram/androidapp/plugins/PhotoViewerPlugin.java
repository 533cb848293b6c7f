/*
 * Opens the photo viewer screen when JavaScript calls the "photo_viewer" action, handing over the
 * first argument as the image path; any other action returns false.
 */
package icm.kinchitkaram.androidapp.plugins;

import android.content.Intent;

import icm.kinchitkaram.androidapp.PhotoViewerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public  class PhotoViewerPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, CordovaArgs arg, CallbackContext callbackContext) throws JSONException {


        if (action.equalsIgnoreCase("photo_viewer")) {
            Intent i = new Intent(this.cordova.getActivity(), PhotoViewerActivity.class);
            // arg.get(0) throws JSONException when no argument was sent; toString turns any JSON
            // value into the string the viewer reads under "imagePath".
            i.putExtra("imagePath", arg.get(0).toString());
            // The callback is not answered here; the screen is launched and the call ends.
            this.cordova.getActivity().startActivity(i);
            return true;
        }
        return false;  // Returning false results in a "MethodNotFound" error.
    }
}
