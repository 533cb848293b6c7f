/*
 * Handles three JavaScript actions: shareVia sends an app invitation, downloadFileForShare checks
 * the name and free space and then fetches the file in a background task, and shareFiles attaches
 * a local file through a FileProvider content URI. Both share paths build one targeted intent per
 * installed app whose package is in getShareApplication, then hand them to a system chooser. The
 * download ends on the main thread, where non-News items are passed to SQLiteDBHelper before
 * JavaScript receives the saved path.
 */
package icm.kinchitkaram.androidapp.plugins;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import icm.kinchitkaram.androidapp.sqllite.SQLiteDBHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Shares an app invitation or a downloaded file through a fixed set of packages, and downloads
 * files into an app folder on external storage. Request data lives in fields, and each new call
 * overwrites it, so each download task takes its own copy when it is created.
 */
public class ShareViaPlugin extends CordovaPlugin {
    /**
     * Replaced on every execute call; the share methods answer through it, and each DownloadFile
     * copies it when created.
     */
    private CallbackContext callbackContext;
    private String userId = "";
    private String itemId = "";
    private String fileUrl = "";
    private String imageUrl = "";
    private String fileName = "";
    private String filePath = "";
    private String fileSize = "";
    private String itemType = "";
    private String categoryId= "";
    private String isFavourite= "";
    private String description= "";
    private String publishDate= "";
    private String categoryType= "";
    private String categoryName= "";
    private String  categoryTitle= "";
    /**
     * These three handles are plugin fields, not task fields, so every DownloadFile task opens and
     * closes through the same three.
     */
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    private FileOutputStream outputStream = null;
    /**
     * Built once when the plugin is created; it is both the download target and the base for the
     * isInsideFolder checks.
     */
    private File downloadFolder = new File(Environment.getExternalStorageDirectory().getPath()+"/Kinchitkaram");

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Stays true for the three known actions; false makes Cordova report the action as
        // unknown.
        boolean isValidAction = true;
        if (action.equalsIgnoreCase("shareVia")) {
            shareVia(getShareApplication());
        } else if (action.equalsIgnoreCase("downloadFileForShare")) {

            // mkdirs also creates missing parents; if it fails, opening the output file in the
            // task throws and the callback gets "Download failed".
            if(!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }
            // Thirteen positional arguments, indices 0 to 12; note that userId is index 0 and
            // itemId index 1. Each get throws JSONException if that argument is absent.
            itemId = args.get(1).toString();
            userId = args.get(0).toString();
            categoryId = args.get(2).toString();
            fileSize = args.get(3).toString();
            imageUrl = args.get(4).toString();
            categoryTitle = args.get(5).toString();
            fileUrl = args.get(6).toString();
            publishDate = args.get(7).toString();
            description = args.get(8).toString();
            categoryName = args.get(9).toString();
            itemType = args.get(10).toString();
            isFavourite= args.get(11).toString();
            categoryType = args.get(12).toString();
            fileName = itemId+"_"+fileUrl.substring(fileUrl.lastIndexOf("/")+1);

            File path = Environment.getExternalStorageDirectory();
            // Free space is measured on the external storage root, which holds downloadFolder.
            StatFs stat = new StatFs(path.getPath());
            int availBlocks = stat.getAvailableBlocks();
            int blockSize = stat.getBlockSize();

            // availBlocks is widened, so the product is a long and cannot overflow int. For
            // example, 1,000,000 blocks of 4096 bytes is about 4.1e9, which is above
            // Integer.MAX_VALUE.
            long free_memory = (long) availBlocks * blockSize;
            // The name comes from the arguments, so "..", or a slash in the last segment, could
            // move the path out of the folder; the check below rejects any such path.
            File f = new File(downloadFolder + "/" + fileName);
            if(!isInsideFolder(downloadFolder, f)) {
                callbackContext.error("Invalid file name");
                // Returning true tells Cordova the action was handled; the error has already been
                // sent.
                return true;
            }
            // fileSize must parse as a long, otherwise NumberFormatException is thrown. When space
            // is short a toast is shown, the callback gets an error and any earlier copy stays.
            if(Long.valueOf(fileSize)> free_memory)
            {
                Toast.makeText(cordova.getActivity(),"There is not enough space in your phone to download. Delete unwanted apps / files and try again.",Toast.LENGTH_LONG).show();
                callbackContext.error("Not enough space");
            }
           else
            {
                // An earlier copy is removed only once there is room, so the new download replaces
                // it.
                if(f.exists()) {
                    f.delete();
                }
                // The task runs in the background and execute returns true at once; the callback
                // is answered later, from the task.
                new DownloadFile().execute();
            }

        } else if (action.equalsIgnoreCase("shareFiles")) {
            // shareFiles takes three arguments: item id, absolute path of the file to attach, and
            // a title used in the subject or text.
            itemId = args.get(0).toString();
            filePath = args.get(1).toString();
            categoryTitle = args.get(2).toString();
            shareFilesVia(getShareApplication());
        } else {
            isValidAction = false;
        }
        return isValidAction;

    }
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. For example, with the base
     * at /sdcard/Kinchitkaram, the target /sdcard/Kinchitkaram/../x resolves to /sdcard/x and is
     * rejected.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            // The trailing separator stops a sibling such as /sdcard/Kinchitkaram2/a from matching
            // the prefix /sdcard/Kinchitkaram.
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }
    /**
     * Entries are all lower case, because the callers lowercase the package name before calling
     * contains.
     */
    private List<String> getShareApplication(){
        List<String> mList = new ArrayList<>();
        mList.add("com.whatsapp");
        mList.add("com.google.android.gm");
        return mList;
    }
    private void shareVia(List<String> packageNames){
        try {
            List<Intent> targetedShareIntents = new ArrayList<>();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // Only apps that accept a plain-text ACTION_SEND are listed, so these are the only
            // candidates for targeting.
            List<ResolveInfo> resInfo = cordova.getActivity().getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()){
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType("text/plain"); // put here your mime type
                    if (packageNames.contains(info.activityInfo.packageName.toLowerCase())) {
                        if(info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                            String message = "Dear friend, " +
                                    "<br>I am sending this invitation for you to download the App \"Kinchit Enpani\" and listen to the daily short discourses of Sri Anand Rao. " +
                                    "Please click the link below to download the App" +
                                    "<br>Android :<br>https://play.google.com/store/apps/details?id=icm.kinchitkaram.androidapp&hl=en" +
                                    "<br>IOS :<br>https://itunes.apple.com/us/app/kinchit-en-pani/idYOUR_APP_STORE_ID?ls=1&mt=8";
                            targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Kinchit En Pani App Invitation");
                            // Gmail gets HTML turned into styled text by Html.fromHtml, so <br>
                            // becomes a line break; WhatsApp gets plain text with \n instead.
                            targetedShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                        }

                        if(info.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
                            String message = "I am sending this invitation for you to download the App \"Kinchit Enpani\" and listen to the daily short discourses of Sri Anand Rao. " +
                                    "Please click the link below to download the App.\n" +
                                    "Android :\n" +
                                    "https://play.google.com/store/apps/details?id=icm.kinchitkaram.androidapp&hl=en\n" +
                                    "IOS :\n" +
                                    "https://itunes.apple.com/us/app/kinchit-en-pani/idYOUR_APP_STORE_ID?ls=1&mt=8";
                        targetedShare.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        // Pinning the package makes each intent open that one app rather than
                        // another chooser.
                        targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // The first intent becomes the chooser's target and the rest are added as initial
                // intents. If neither app is installed, remove(0) throws IndexOutOfBoundsException
                // and the catch sends "Share failed".
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                cordova.getActivity().startActivity(chooserIntent);
                // Success means the chooser opened, not that anything was sent.
                callbackContext.success();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("Share failed");
        }
    }
    private void shareFilesVia(List<String> packageNames){
        try {

            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            List<ResolveInfo> resInfo = cordova.getActivity().getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    String message="";
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType("text/plain"); // put here your mime type
                    // The read grant lets the receiving app open the content URI without storage
                    // permission.
                    targetedShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    File file = new File(filePath);
                    // getUriForFile maps filePath to a content URI for this authority and throws
                    // IllegalArgumentException for a path outside the provider's configured roots,
                    // which ends in "Share failed". It runs once for every listed app, matching or
                    // not.
                    Uri uri = FileProvider.getUriForFile(cordova.getActivity(), "icm.kinchitkaram.androidapp.fileprovider", file);
                    if (packageNames.contains(info.activityInfo.packageName.toLowerCase())) {
                        if(info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
                            message =  "Dear friend, <br><br> " +
                                    "I am sharing the short discourses file of Sri Anand Rao. Please check the attachment below.";

                            targetedShare.putExtra(Intent.EXTRA_SUBJECT,"KinchitEnpani - "+categoryTitle);
                            targetedShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                            targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        if(info.activityInfo.packageName.equalsIgnoreCase("com.whatsapp")) {
                            message = "Dear friend, I am sharing the short discourses file of Sri Anand Rao. Please check the attachment below.";
                            targetedShare.setType("audio/*");
                            targetedShare.putExtra(Intent.EXTRA_TEXT, "KinchitEnpani - "+categoryTitle+"\n"+message);
                            targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        }

                        targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                        targetedShareIntents.add(targetedShare);
                    }
                }
            }
            // The chooser is built even when the query found nothing; the list is then empty,
            // remove(0) throws, and the catch answers with an error.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            cordova.getActivity().startActivity(chooserIntent);
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("Share failed");
        }
    }
    /**
     * Downloads fileUrl into filePath off the main thread. Completion is signalled from the
     * progress callback rather than onPostExecute, once the file is closed.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        // The plugin's fields as they were when this download was asked for.
        private final CallbackContext callbackContext = ShareViaPlugin.this.callbackContext;
        /**
         * Copying at construction lets a later execute call change the plugin's fields without
         * changing this download's item data or callback.
         */
        private final String userId = ShareViaPlugin.this.userId, itemId = ShareViaPlugin.this.itemId,
                categoryId = ShareViaPlugin.this.categoryId, categoryName = ShareViaPlugin.this.categoryName,
                categoryTitle = ShareViaPlugin.this.categoryTitle, description = ShareViaPlugin.this.description,
                fileUrl = ShareViaPlugin.this.fileUrl, fileName = ShareViaPlugin.this.fileName,
                fileSize = ShareViaPlugin.this.fileSize, publishDate = ShareViaPlugin.this.publishDate,
                imageUrl = ShareViaPlugin.this.imageUrl, itemType = ShareViaPlugin.this.itemType,
                isFavourite = ShareViaPlugin.this.isFavourite, categoryType = ShareViaPlugin.this.categoryType;
        /**
         * Hides the plugin's own filePath; it is set in the background and read by
         * onProgressUpdate on the main thread.
         */
        private String filePath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try {
                // A malformed URL throws here and goes to the catch, which sends "Download
                // failed".
                URL url = new URI(fileUrl).toURL();
                connection = (HttpURLConnection) url.openConnection();
                // getContentLength returns -1 when the length is unknown.
                int fileLength = connection.getContentLength();
                // Points into the same folder as downloadFolder, rebuilt from the storage path
                // string.
                filePath = Environment.getExternalStorageDirectory().getPath() + "/Kinchitkaram/" + fileName;
                if (!isInsideFolder(downloadFolder, new File(filePath))) {
                    // Nothing is opened or written when the path falls outside the folder.
                    return null;
                }

                // download the file
                inputStream = new BufferedInputStream(connection.getInputStream());

                outputStream = new FileOutputStream(filePath);
                // Reads in 1 KB chunks; count may be less than 1024, so only count bytes are
                // written each time.
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    outputStream.write(data, 0, count);
                    // Progress is a whole percent of the reported content length, below 100 until
                    // the file is closed. For example, 512,000 of 1,024,000 bytes gives 50. total
                    // is a long, so total * 100 does not overflow int for large files.
                    if (total < fileLength) {
                        // When fileLength is -1 or 0 the guard above fails, so no interim progress
                        // is sent and there is no division by zero; only the final 100 arrives.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Sent only after both streams are closed, so the 100 case in onProgressUpdate
                // sees a complete file.
                publishProgress(100);

            }catch (Exception e)

            {
                e.printStackTrace();
                // The error is sent from the background thread; the final 100 is never published,
                // so success does not follow it.
                callbackContext.error("Download failed");
                if (connection != null) {
                    connection.disconnect();
                }
                // Closing releases the file handle; any partly written file stays on disk.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }
            }
            // The result is unused, since onPostExecute is not overridden.
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // the download is complete once progress reaches 100 percent
            if (progress[0] == 100)
            {
                // This runs on the main thread. News items skip the database call; all other types
                // pass their copied details to SQLiteDBHelper.isCategoryExists.
                if(!itemType.equalsIgnoreCase("News"))
                {
                    SQLiteDBHelper.getInstance(cordova.getActivity()).isCategoryExists(userId,itemId,categoryId,categoryName,categoryTitle,description,fileUrl,fileSize,
                            publishDate,imageUrl,itemType,isFavourite,categoryType);
                }

                // JavaScript receives the absolute path of the saved file.
                callbackContext.success(filePath);
            }
        }
    }
}
