/*
 * Keeps bookmarks in a SQLite table with id, title and summary text columns. A single shared
 * helper, made on first use from the application context, opens the database. Reads turn each
 * cursor row into a Bookmark, writes insert or delete rows by id, and lookups close their cursor
 * in finally whether or not the query fails.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.Bookmark;
import com.talreria.core.tools.Log;

import java.util.ArrayList;

public class BookmarkManager extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "Bookmarks.db";

    private static final String TABLE_NAME = "Bookmark";

    /**
     * Shared helper; set once by getInstance and reused for all later calls.
     */
    private static BookmarkManager INSTANCE;

    private static final String DB_CREATE_SQL = "create table "
                                                    + TABLE_NAME
                                                    + "(id text, title text, summary text)";

    private static final String ID_COLUMN = "id";

    private static final String TITLE_COLUMN = "title";

    private static final String SUMMARY_COLUMN = "summary";

    /**
     * The order here fixes the cursor indexes 0, 1 and 2 read in getAllBookmarks.
     */
    private static String[] ALL_COLUMNS = new String[]{ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN};

    public static BookmarkManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new BookmarkManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private BookmarkManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TAG", "NMMANAGER onCreate BookmarkManager");
          db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> result = new ArrayList<Bookmark>();
        Cursor cursor = null;
        try {
            // No selection, grouping or ordering, so every row comes back in the order SQLite
            // yields.
            cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Bookmark next = new Bookmark();
                next.setId(cursor.getString(0));
                next.setTitle(cursor.getString(1));
                next.setSummary(cursor.getString(2));
                result.add(next);
                cursor.moveToNext();
            }

        } catch(SQLiteException ex) {
            // On a database error the rows read so far are returned, which may be an empty list.
            Log.e("BookmarkManager", "getAllBookmarks", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void saveBookmark(Bookmark bookmark) {
        ContentValues newRow = new ContentValues();
        newRow.put(ID_COLUMN, bookmark.getId());
        newRow.put(TITLE_COLUMN, bookmark.getTitle());
        newRow.put(SUMMARY_COLUMN, bookmark.getSummary());
        // Plain insert with no key constraint on id, so saving the same id twice stores two rows.
        getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }
    public void removeBookmark(String bookmarkId) {
        // Deletes every row with this id. String.valueOf turns a null id into the text "null",
        // which then is what gets matched.
        getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[] {String.valueOf(bookmarkId)});
    }
    public boolean isBookmarked(String bookmarkId) {
        // A failed lookup counts as bookmarked
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[] {ID_COLUMN}, ID_COLUMN + "=?", new String[] {String.valueOf(bookmarkId)}, null, null, null);

            cursor.moveToFirst();
            // True when at least one row has the id; for example an empty table gives isAfterLast
            // true and so false here.
            result = !cursor.isAfterLast();
        } catch(SQLiteException ex) {
            Log.e("BookmarkManager", "isBookmarked", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
