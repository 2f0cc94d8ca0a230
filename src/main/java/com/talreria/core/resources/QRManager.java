/*
 * Records QR entries as rows of type, content and creation time in milliseconds in one SQLite
 * table, behind a lazily created helper. addItem appends a row, getAllQRItems maps every row back
 * to a QRItem with no sort order requested, and clearQRItems issues a delete on the table.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.QRItem;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.Date;

public class QRManager extends SQLiteOpenHelper {

    private static QRManager INSTANCE;

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "QRs.db";
    private static final String TABLE_NAME = "QR";
    private static final String TYPE_COLUMN = "type";
    private static final String CONTENT_COLUMN = "content";
    private static final String CREATED_COLUMN = "created";
    private static String[] ALL_COLUMNS = {
            TYPE_COLUMN,
            CONTENT_COLUMN,
            CREATED_COLUMN
    };

    /**
     * The declared type long gives the created column numeric affinity in SQLite, so the
     * millisecond values are kept as integers.
     */
    private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + TYPE_COLUMN + " text, " + CONTENT_COLUMN + " text, " + CREATED_COLUMN + " long)";

    /**
     * Returns one shared helper, created from the app context on the first call.
     */
    public static QRManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new QRManager(App.getAppContext());
        }
        return INSTANCE;
    }

    private QRManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<QRItem> getAllQRItems() {
        ArrayList<QRItem> result = new ArrayList<QRItem>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            // On an empty table the loop never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                QRItem next = new QRItem();
                next.setType(cursor.getString(0));
                next.setContent(cursor.getString(1));
                next.setCreated(new Date(cursor.getLong(2)));
                result.add(next);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            // Read errors are logged and the items collected before the failure are returned.
            Log.e("QRManager", "getAllQRItems", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void addItem(QRItem qrItem) {
        ContentValues newRow = new ContentValues();
        newRow.put(TYPE_COLUMN, qrItem.getType());
        newRow.put(CONTENT_COLUMN, qrItem.getContent());
        // getTime gives milliseconds since the epoch; getAllQRItems rebuilds the Date from the
        // same number.
        newRow.put(CREATED_COLUMN, qrItem.getCreated().getTime());
        getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public void clearQRItems() {
        String where = "";
        getWritableDatabase().delete(TABLE_NAME, where, null);
    }
}
