/*
 * Stores notes as rows of text plus edit time in milliseconds in one SQLite table, behind one
 * lazily created helper. saveNote appends a row, getAllNotes reads every row back into Note
 * objects, and removeNote deletes by edit time, so the timestamp acts as the note's key. The
 * database file is opened on the first read or write, which is when onCreate builds the table.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.Note;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesManager extends SQLiteOpenHelper {

    private static NotesManager INSTANCE;

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Notes.db";
    private static final String TABLE_NAME = "Notes";
    private static final String EDIT_DATE_COLUMN = "edited";
    private static final String NOTE_COLUMN = "note";
    private static String[] ALL_COLUMNS = {
        NOTE_COLUMN,
        EDIT_DATE_COLUMN
    };

    private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + NOTE_COLUMN + " text, " + EDIT_DATE_COLUMN + " long)";

    /**
     * Creates the helper on the first call and returns that same one afterwards; no database is
     * opened here.
     */
    public static NotesManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotesManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private NotesManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Note> getAllNotes() {
        List<Note> result = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note next = new Note();
                next.setNote(cursor.getString(0));
                next.setLastModified(new Date(cursor.getLong(1)));
                result.add(next);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            // A query failure is logged, and the rows read before it are returned instead of an
            // exception.
            Log.e("NotesManager", "getAllNotes", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void saveNote(Note note) {
        ContentValues newRow = new ContentValues();
        newRow.put(NOTE_COLUMN, note.getNote());
        // Date.getTime gives milliseconds since the epoch, the same number getAllNotes turns back
        // into a Date.
        newRow.put(EDIT_DATE_COLUMN, note.getLastModified().getTime());
        getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public void removeNote(Note note) {
        // For an edit time of 1000 ms this gives edited='1000'; the quoted text still matches,
        // because the declared type long gives the column numeric affinity and SQLite compares the
        // value as 1000. Every note saved in that same millisecond is deleted.
        String where = EDIT_DATE_COLUMN + "='" + note.getLastModified().getTime() + "'";
        getWritableDatabase().delete(TABLE_NAME, where, null);
    }
}
