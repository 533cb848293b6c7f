/*
 * Tests SQLiteDBHelper through isCategoryExists, which records an item, and
 * getDownloadedAndFavouriteList, which reads rows back as JSON, on the Robolectric application
 * context. The record and list helpers fix the category id, size, date and category type, so each
 * test varies only what it checks. The last test writes a version 1 database file by hand. It then
 * clears the helper's static instance so the next getInstance opens that file.
 */
package icm.kinchitkaram.androidapp.sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The helper keeps one instance for the whole run, so each test keeps to a user of its own. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDBHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void record(String userId, String itemId, String categoryName, String title, String filePath, String itemType, String isFavourite) {
        // Only the user, item, category name, title, file path, item type and favourite flag vary;
        // every other argument is fixed.
        SQLiteDBHelper.getInstance(context).isCategoryExists(userId, itemId, "c1", categoryName, title, "", filePath, "10",
                "2026-12-01", "", itemType, isFavourite, "Audio");
    }

    private JSONArray list(String userId, String listType, String searchValue) {
        // Item type and category type are both fixed to Audio, so rows recorded under other types
        // do not appear here.
        return SQLiteDBHelper.getInstance(context).getDownloadedAndFavouriteList(userId, "Audio", searchValue, listType, "Audio");
    }

    /** The ids of the rows, in the order given. */
    private String itemIds(JSONArray rows) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            ids.append(rows.getJSONObject(i).getString("itemId")).append(' ');
        }
        // Ids are joined by spaces, so an expected order reads like "3 2 1".
        return ids.toString().trim();
    }

    @Test
    public void recordInsertsOnceThenChangesOnlyIsFavourite() throws Exception {
        record("upsert", "1", "Discourses", "Morning", "https://example.org/a.mp3", "Audio", "0");
        // Same user and item with every other field changed: the row must stay single and only
        // isFavourite takes the new value, 1.
        record("upsert", "1", "Changed", "Changed", "https://example.org/b.mp3", "Audio", "1");
        // The same item under item type Video counts as a separate row, as the Video lookup below
        // shows.
        record("upsert", "1", "Discourses", "Morning", "https://example.org/a.mp3", "Video", "0");

        JSONArray rows = list("upsert", "download", "");
        assertEquals(1, rows.length());
        assertEquals("Morning", rows.getJSONObject(0).getString("title"));
        assertEquals("1", rows.getJSONObject(0).getString("isFavourite"));
        assertEquals(1, SQLiteDBHelper.getInstance(context).getDownloadedAndFavouriteList("upsert", "Video", "", "download", "Audio").length());
    }

    @Test
    public void listTypesFilterAndPutTheNewestFirst() throws Exception {
        record("lists", "1", "Discourses", "Morning", "https://example.org/1.mp3", "Audio", "1");
        record("lists", "2", "Songs", "Evening", "https://example.org/2.mp3", "Audio", "0");
        record("lists", "3", "Songs", "Night", "https://example.org/3.mp3", "Audio", "1");

        // Newest first: rows come back in reverse order of recording, so 3, 2, 1.
        assertEquals("3 2 1", itemIds(list("lists", "download", "")));
        assertEquals("3 1", itemIds(list("lists", "favourite", "")));
        // A search matches part of the title or of the category name: Even hits only the title
        // Evening, while Song hits both rows in Songs.
        assertEquals("2", itemIds(list("lists", "downloaded_search", "Even")));
        assertEquals("3 2", itemIds(list("lists", "downloaded_search", "Song")));
        // favourite_search combines both filters: of the Songs rows, only item 3 is a favourite.
        assertEquals("3", itemIds(list("lists", "favourite_search", "Song")));
    }

    @Test
    public void filePathIsTheLocalCopyOnlyWhenSaved() throws Exception {
        // Both rows store web addresses; only item 5 gets a matching local file below.
        record("paths", "5", "Songs", "Saved", "https://example.org/media/saved.mp3", "Audio", "0");
        record("paths", "6", "Songs", "Not saved", "https://example.org/media/remote.mp3", "Audio", "0");
        // The local name is the item id, an underscore and the last URL segment, so item 5 with
        // saved.mp3 maps to 5_saved.mp3.
        File saved = new File(Environment.getExternalStorageDirectory(), "Kinchitkaram/5_saved.mp3");
        saved.getParentFile().mkdirs();
        saved.createNewFile();

        JSONArray rows = list("paths", "download", "");
        // Row 0 is the newer item 6, which keeps its web address; row 1 is item 5, reported with
        // the local file's absolute path.
        assertEquals("https://example.org/media/remote.mp3", rows.getJSONObject(0).getString("filePath"));
        assertEquals(saved.getAbsolutePath(), rows.getJSONObject(1).getString("filePath"));
    }

    @Test
    public void deleteRemovesEveryRowOfTheItem() throws Exception {
        record("delete-a", "9", "Songs", "Gone", "https://example.org/9.mp3", "Audio", "0");
        record("delete-b", "9", "Songs", "Gone", "https://example.org/9.mp3", "Audio", "1");
        record("delete-a", "10", "Songs", "Kept", "https://example.org/10.mp3", "Audio", "0");

        // delete takes only the item id, so it removes item 9 for both users and leaves item 10.
        SQLiteDBHelper.getInstance(context).delete("9");
        assertEquals("10", itemIds(list("delete-a", "download", "")));
        assertEquals(0, list("delete-b", "download", "").length());
    }

    @Test
    public void aVersionOneDatabaseGetsCategoryTypeOthers() throws Exception {
        File path = context.getDatabasePath("Kinchitkaram.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // A version 1 schema with no categoryType column.
        old.execSQL("create table category (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, itemId TEXT, categoryId TEXT, categoryName TEXT, title TEXT, description TEXT, imageUrl TEXT, filePath TEXT, fileSize TEXT, publishDate TEXT, itemType TEXT, isFavourite TEXT NOT NULL DEFAULT '0')");
        old.execSQL("insert into category (userId, itemId, itemType, filePath) values ('old', '1', 'Audio', 'https://example.org/1.mp3')");
        old.setVersion(1);
        old.close();
        // As when the app starts anew on the old file: no helper has been made yet.
        Field instance = SQLiteDBHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Without this reset, getInstance would return the helper left by earlier tests, already
        // open on the current schema, and would never see version 1.
        instance.set(null, null);

        // The last argument, Others, filters on category type; the old row can match it only if
        // opening the file fills the new column with Others.
        JSONArray rows = SQLiteDBHelper.getInstance(context).getDownloadedAndFavouriteList("old", "Audio", "", "download", "Others");
        assertEquals(1, rows.length());
        assertEquals("Others", rows.getJSONObject(0).getString("categoryType"));
    }
}
