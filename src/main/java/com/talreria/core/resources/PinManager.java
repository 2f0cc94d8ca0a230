/*
 * Stores map pins as rows of title plus integer latitude and longitude in one SQLite table, behind
 * a lazily created helper. addPin appends a row, getAllPins maps every row back to a Pin, and
 * dropPin deletes by title, so the title serves as the pin's key.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.Pin;
import com.talreria.core.tools.Log;

import java.util.ArrayList;

public class PinManager extends SQLiteOpenHelper {

    private static PinManager INSTANCE;

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Pin.db";
    private static final String TABLE_NAME = "Pin";
    private static final String TITLE_COLUMN = "title";
    private static final String LATITUDE_COLUMN = "latitude";
    private static final String LONGITUDE_COLUMN = "longitude";
    private static String[] ALL_COLUMNS = {
            TITLE_COLUMN,
            LATITUDE_COLUMN,
            LONGITUDE_COLUMN
    };

    /**
     * Coordinates are declared integer and read back with getInt, so they come back only as whole
     * 32-bit numbers.
     */
    private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + TITLE_COLUMN + " text, " + LATITUDE_COLUMN + " integer, " + LONGITUDE_COLUMN + " integer)";

    /**
     * Creates the helper on the first call and returns the same one afterwards.
     */
    public static PinManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PinManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private PinManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Pin> getAllPins() {
        ArrayList<Pin> result = new ArrayList<Pin>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            // An empty table leaves the cursor after the last row at once, giving an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Pin next = new Pin();
                next.setTitle(cursor.getString(0));
                next.setLatitude(cursor.getInt(1));
                next.setLongitude(cursor.getInt(2));
                result.add(next);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            // A query failure is logged and the pins read so far are returned.
            Log.e("NotesManager", "getAllNotes", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void addPin(Pin pin) {
        ContentValues newRow = new ContentValues();
        newRow.put(TITLE_COLUMN, pin.getTitle());
        newRow.put(LATITUDE_COLUMN, pin.getLatitude());
        newRow.put(LONGITUDE_COLUMN, pin.getLongitude());
        getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public void dropPin(Pin pin) {
        // The title is bound as a parameter; every pin with that title is removed, not only the
        // one passed in.
        String where = TITLE_COLUMN + "=?";
        getWritableDatabase().delete(TABLE_NAME, where, new String[] { String.valueOf(pin.getTitle()) });
    }
}
