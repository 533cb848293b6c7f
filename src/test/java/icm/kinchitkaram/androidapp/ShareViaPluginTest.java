/*
 * Exercises the ShareVia plugin's three actions under Robolectric. shareVia and shareFiles must
 * open a chooser aimed at two fake share targets. downloadFileForShare must fetch a file from a
 * local HTTP server into the Kinchitkaram folder on external storage, record it through
 * SQLiteDBHelper and answer its callback. Before each test the two packages are registered as
 * handlers of text/plain sends, and after each the server is stopped. Download tests set the free
 * space with ShadowStatFs and poll the main looper until the callback holds a result.
 */
package icm.kinchitkaram.androidapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import icm.kinchitkaram.androidapp.sqllite.SQLiteDBHelper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareViaPluginTest {
    /**
     * The 17-byte payload served by the fake server; its length is also passed as the file size,
     * and saved files are compared against it byte for byte.
     */
    private static final byte[] TALK = "a short discourse".getBytes(StandardCharsets.UTF_8);

    private final App app = new App();
    /**
     * Downloads are expected here, named by item id, an underscore and the last URL segment, as in
     * 42_talk.mp3.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Kinchitkaram");
    private HttpServer server;

    @Before
    public void installWhatsAppAndGmail() {
        // One resolve entry per package for a text/plain ACTION_SEND, so a package-manager query
        // for such a send lists both; the .Send activity names only need to differ.
        for (String packageName : new String[]{"com.whatsapp", "com.google.android.gm"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Send";
            shadowOf(app.activity.getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    @After
    public void stopServer() {
        // A test that never calls serveTalk leaves server null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The chooser's targeted intents by package. */
    private Map<String, Intent> chooserTargets() {
        // The chooser carries one target as EXTRA_INTENT and the rest as EXTRA_INITIAL_INTENTS.
        // Keying both by package puts them in one map, and the size check of 2 fails when a
        // package repeats or a third appears.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Map<String, Intent> targets = new HashMap<>();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        targets.put(first.getPackage(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.put(((Intent) p).getPackage(), (Intent) p);
        }
        assertEquals(2, targets.size());
        return targets;
    }

    @Test
    public void shareViaOffersTheInvitationToWhatsAppAndGmail() throws Exception {
        app.call("ShareVia", "shareVia");
        Map<String, Intent> targets = chooserTargets();
        Intent gmail = targets.get("com.google.android.gm");
        assertEquals("Kinchit En Pani App Invitation", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        // getCharSequenceExtra accepts either a String or styled text, so the check holds
        // whichever the plugin puts.
        assertTrue(gmail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Dear friend, \nI am sending"));
        assertTrue(targets.get("com.whatsapp").getStringExtra(Intent.EXTRA_TEXT).startsWith("I am sending this invitation"));
    }

    /**
     * Serves TALK at /media/talk.mp3 with its Content-Length, and at /media/unsized.mp3 without
     * one, and sets the free space.
     */
    private String serveTalk(long freeBytes) throws Exception {
        // StatFs counts 4096-byte blocks: 1 << 20 free bytes gives 256 free and available blocks
        // out of 1000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/talk.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TALK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TALK);
            }
        });
        server.createContext("/media/unsized.mp3", exchange -> {
            // A response length of 0 makes the JDK server send the body chunked, so this path
            // answers without a Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TALK);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media/talk.mp3";
    }

    /**
     * Passes the thirteen arguments in the order the plugin reads them; the size is always TALK's
     * length, and the ids, URL and item type vary by test.
     */
    private App.Callback start(String userId, String itemId, String url, String itemType) throws Exception {
        return app.call("ShareVia", "downloadFileForShare", userId, itemId, "c1", String.valueOf(TALK.length),
                "https://example.org/cover.png", "Morning talk", url, "2026-12-01", "About patience", "Discourses",
                itemType, "0", "Audio");
    }

    private App.Callback await(App.Callback callback) throws InterruptedException {
        // The result can arrive only after background work and main-looper tasks. The loop sleeps
        // 25 ms and idles the looper up to 200 times, about 5 seconds, then returns even without a
        // result, leaving the caller's assert to fail.
        for (int i = 0; i < 200 && callback.result == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback;
    }

    private App.Callback download(String userId, String itemId, String url, String itemType) throws Exception {
        return await(start(userId, itemId, url, itemType));
    }

    private JSONArray downloads(String userId, String itemType) {
        // An empty search value with list type download returns every downloaded row of that user
        // and item type.
        return SQLiteDBHelper.getInstance(app.activity).getDownloadedAndFavouriteList(userId, itemType, "", "download", "Audio");
    }

    @Test
    public void downloadSavesTheFileAndRecordsTheItem() throws Exception {
        // 1 << 20 free bytes is far above the 17 requested, so the space check passes.
        App.Callback callback = download("share-user", "42", serveTalk(1 << 20), "Audio");
        File saved = new File(folder, "42_talk.mp3");
        assertEquals(PluginResult.Status.OK.ordinal(), callback.result.getStatus());
        // On success the message is the saved file's path, the same path later stored as the row's
        // filePath.
        assertEquals(saved.getPath(), callback.result.getStrMessage());
        assertArrayEquals(TALK, Files.readAllBytes(saved.toPath()));
        JSONArray list = downloads("share-user", "Audio");
        assertEquals(1, list.length());
        assertEquals(saved.getPath(), list.getJSONObject(0).getString("filePath"));
    }

    @Test
    public void overlappingDownloadsAnswerTheirOwnCallsAndNeedNoContentLength() throws Exception {
        String url = serveTalk(1 << 20);
        // start does not wait, so the first download may still be running while the second is
        // started and awaited; each callback must still get its own path.
        App.Callback first = start("share-overlap", "1", url, "Audio");
        // unsized.mp3 sends no Content-Length, so the full 17 bytes must be saved without it.
        App.Callback second = download("share-overlap", "2", url.replace("talk.mp3", "unsized.mp3"), "Audio");
        assertEquals(new File(folder, "1_talk.mp3").getPath(), await(first).result.getStrMessage());
        assertEquals(new File(folder, "2_unsized.mp3").getPath(), second.result.getStrMessage());
        assertArrayEquals(TALK, Files.readAllBytes(new File(folder, "2_unsized.mp3").toPath()));
        assertEquals(2, downloads("share-overlap", "Audio").length());
    }

    @Test
    public void downloadErrorPaths() throws Exception {
        String url = serveTalk(1 << 20);
        // An item id of ../x would name the file x_talk.mp3 in the folder's parent; the call must
        // refuse it before anything is written there.
        App.Callback outside = download("share-errors", "../x", url, "Audio");
        assertEquals(PluginResult.Status.ERROR.ordinal(), outside.result.getStatus());
        assertEquals("Invalid file name", outside.result.getStrMessage());
        assertFalse(new File(folder.getParentFile(), "x_talk.mp3").exists());

        // Replacing talk with missing asks for a path the server has no context for, so it answers
        // 404.
        App.Callback missing = download("share-errors", "6", url.replace("talk", "missing"), "Audio");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.result.getStatus());

        // A News item is still saved to disk, yet the helper's download list for News stays empty.
        App.Callback news = download("share-errors", "7", url, "News");
        assertTrue(new File(folder, "7_talk.mp3").exists());
        assertEquals(0, downloads("share-errors", "News").length());

        // Zero free blocks against a size argument of 100 must stop the download before it starts:
        // a toast is shown, the call errors and no file appears.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        App.Callback full = app.call("ShareVia", "downloadFileForShare", "share-errors", "8", "c1", "100",
                "", "Talk", url, "", "", "", "Audio", "0", "Audio");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is not enough space"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), full.result.getStatus());
        assertFalse(new File(folder, "8_talk.mp3").exists());
    }

    @Test
    public void shareFilesAttachesTheSavedFileForWhatsAppAndGmail() throws Exception {
        // The file is written directly, so shareFiles is tested without a download.
        folder.mkdirs();
        File saved = new File(folder, "42_talk.mp3");
        Files.write(saved.toPath(), TALK);
        app.call("ShareVia", "shareFiles", "42", saved.getPath(), "Morning talk");

        Map<String, Intent> targets = chooserTargets();
        Intent whatsApp = targets.get("com.whatsapp");
        Intent gmail = targets.get("com.google.android.gm");
        assertEquals("audio/*", whatsApp.getType());
        assertEquals("KinchitEnpani - Morning talk", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        for (Intent target : targets.values()) {
            // Each target must carry a content URI under the app's FileProvider authority, not the
            // raw file path, ending in the saved file's name.
            Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("icm.kinchitkaram.androidapp.fileprovider", uri.getAuthority());
            assertTrue(uri.getPath().endsWith("/42_talk.mp3"));
        }
    }
}
