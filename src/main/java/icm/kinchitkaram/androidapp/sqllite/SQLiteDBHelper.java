/*
 * Stores per-user item records in one SQLite table named category and returns them as JSON arrays.
 * getInstance hands out one shared helper. isCategoryExists is the write entry point: it either
 * updates the favourite flag of matching rows or inserts a full row through addDownload.
 * getDownloadedAndFavouriteList picks one of four filtered queries by list type. For each row it
 * reports a copy in the Kinchitkaram folder of external storage when one exists, named by the item
 * id and the file name. delete removes rows by item id only.
 */
package icm.kinchitkaram.androidapp.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteDBHelper extends SQLiteOpenHelper {
    /**
     * Holds the helper that getInstance builds on first use and returns on every later call.
     */
    private static SQLiteDBHelper _instance = null;

    /**
     * Once the instance exists, the context passed on later calls is not used.
     */
    public static SQLiteDBHelper getInstance(Context context) {
        if (_instance == null)
            _instance = new SQLiteDBHelper(context);

        return _instance;
    }

    private SQLiteDBHelper(Context context) {
        // Version 2 pairs with onUpgrade: databases created at version 1 gain categoryType there,
        // while new databases get it from onCreate.
        super(context, "Kinchitkaram.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // isFavourite holds the string '1' for favourites, which the list queries filter on.
        // categoryType defaults to 'Others' only when an insert leaves the column out.
        db.execSQL("create table category (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, itemId TEXT, categoryId TEXT, categoryName TEXT, title TEXT, description TEXT, imageUrl TEXT, filePath TEXT, fileSize TEXT, publishDate TEXT, itemType TEXT, isFavourite TEXT NOT NULL DEFAULT '0', categoryType TEXT NOT NULL DEFAULT 'Others')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Rows already present get 'Others' through the column default, which satisfies NOT
            // NULL.
            db.execSQL("ALTER TABLE category ADD COLUMN categoryType TEXT NOT NULL DEFAULT 'Others'");
        }
    }

    /**
     * Puts every column, including isFavourite and categoryType, so their defaults do not apply
     * here. A null for either is stored as SQL NULL, the NOT NULL constraint rejects it, insert
     * returns -1 and no row is added. There is no duplicate check in this method; isCategoryExists
     * does that before calling it.
     */
    public void addDownload(String userId, String itemId, String categoryId, String categoryName, String title, String description, String filePath, String fileSize, String publishDate, String imageUrl, String itemType, String isFavourite, String categoryType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("itemId", itemId);
        values.put("itemType", itemType);
        values.put("categoryId", categoryId);
        values.put("categoryName", categoryName);
        values.put("title", title);
        values.put("description", description);
        values.put("filePath", filePath);
        values.put("fileSize", fileSize);
        values.put("publishDate", publishDate);
        values.put("imageUrl", imageUrl);
        values.put("isFavourite", isFavourite);
        values.put("categoryType", categoryType);

        db.insert("category", null, values);
    }

    /**
     * Rows match on userId, itemId, categoryId and itemType. If any match, only isFavourite is
     * updated, on every matching row, and the remaining arguments are ignored. Otherwise a full
     * new row is inserted. For example, favouriting an item that is already stored changes only
     * its flag and keeps its title and filePath.
     */
    public void isCategoryExists(String userId, String itemId, String categoryId, String categoryName, String title, String description, String filePath, String fileSize, String publishDate, String imageUrl, String itemType, String isFavourite, String categoryType) {
        String selectQuery = "SELECT  * FROM category WHERE userId=? and itemId=? and categoryId=? and itemType=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{userId, itemId, categoryId, itemType});
        if (cursor.getCount() != 0) {
            ContentValues cv = new ContentValues();
            cv.put("isFavourite", isFavourite);
            db.update("category", cv, "userId=? AND itemId=? AND categoryId=? AND itemType=?", new String[]{userId, itemId, categoryId, itemType});
        } else {
            addDownload(userId, itemId, categoryId, categoryName, title, description, filePath, fileSize, publishDate, imageUrl, itemType, isFavourite, categoryType);
        }
        cursor.close();
    }

    public JSONArray getDownloadedAndFavouriteList(String userId, String itemType, String searchValue, String listType, String categoryType) {
        String selectQuery = "";
        String[] selectionArgs = null;
        // listType is compared ignoring case. The search variants wrap searchValue in % so LIKE
        // finds it anywhere in categoryName or title: "gita" becomes "%gita%". Every variant sorts
        // by id descending, so the newest rows come first.
        if (listType.equalsIgnoreCase("download")) {
            selectQuery = "SELECT  * FROM category where userId=? and itemType=? and categoryType=? ORDER BY id DESC";
            selectionArgs = new String[]{userId, itemType, categoryType};
        } else if (listType.equalsIgnoreCase("favourite")) {
            selectQuery = "SELECT  * FROM category where userId=? and itemType=? and isFavourite='1' and categoryType=? ORDER BY id DESC";
            selectionArgs = new String[]{userId, itemType, categoryType};
        } else if (listType.equalsIgnoreCase("downloaded_search")) {
            selectQuery = "SELECT  * FROM category where userId=? and itemType=? and categoryType=? and (categoryName LIKE ? OR title LIKE ?) ORDER BY id DESC";
            selectionArgs = new String[]{userId, itemType, categoryType, "%" + searchValue + "%", "%" + searchValue + "%"};
        } else if (listType.equalsIgnoreCase("favourite_search")) {
            selectQuery = "SELECT  * FROM category where userId=? and isFavourite='1' and itemType=? and categoryType=? and (categoryName LIKE ? OR title LIKE ?) ORDER BY id DESC";
            selectionArgs = new String[]{userId, itemType, categoryType, "%" + searchValue + "%", "%" + searchValue + "%"};
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        JSONArray jaarry = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                JSONObject jo_inside = new JSONObject();
                String filePathFinal;
                final String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
                final String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
                final String localFileName;
                // Builds the local name from itemId and the part after the last slash: itemId "42"
                // with ".../audio/song.mp3" gives "42_song.mp3". With no slash, lastIndexOf
                // returns -1 and the whole path is used.
                localFileName = itemId + "_" + filePath.substring(filePath.lastIndexOf("/") + 1);
                // Use the local copy when the file has been downloaded, otherwise the stored path
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kinchitkaram/", localFileName);
                // If the local file exists, its full path replaces the stored filePath in the
                // result. Otherwise the stored value is returned unchanged.
                if (file.exists()) {
                    filePathFinal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Kinchitkaram/" + localFileName;
                } else {
                    filePathFinal = filePath;
                }

                jo_inside.put("filePath", filePathFinal);
                jo_inside.put("itemId", cursor.getString(cursor.getColumnIndex("itemId")));
                jo_inside.put("categoryId", cursor.getString(cursor.getColumnIndex("categoryId")));
                jo_inside.put("categoryName", cursor.getString(cursor.getColumnIndex("categoryName")));
                jo_inside.put("title", cursor.getString(cursor.getColumnIndex("title")));
                jo_inside.put("description", cursor.getString(cursor.getColumnIndex("description")));
                jo_inside.put("fileSize", cursor.getString(cursor.getColumnIndex("fileSize")));
                jo_inside.put("publishDate", cursor.getString(cursor.getColumnIndex("publishDate")));
                jo_inside.put("imageUrl", cursor.getString(cursor.getColumnIndex("imageUrl")));
                // The key is "type", not the column name itemType, unlike the other keys.
                jo_inside.put("type", cursor.getString(cursor.getColumnIndex("itemType")));
                jo_inside.put("isFavourite", cursor.getString(cursor.getColumnIndex("isFavourite")));
                jo_inside.put("categoryType", cursor.getString(cursor.getColumnIndex("categoryType")));
                jo_inside.put("id", cursor.getString(cursor.getColumnIndex("id")));
                jaarry.put(jo_inside);

            } catch (JSONException e) {
                // A row whose JSON building throws is left out, and the loop goes on to the next
                // row.
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();
        System.out.println("APIRESPONSE=====================" + jaarry);
        return jaarry;
    }


    public void delete(String itemId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on itemId alone, so rows with that id are removed for every user, category and
        // item type.
        db.execSQL("DELETE FROM category WHERE itemId=?", new Object[]{itemId});
    }

}
