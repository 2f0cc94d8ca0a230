/*
 * Stores passkeys in one SQLite table of key text plus hidden and swappable flags, behind a lazily
 * created helper. getAllPasskeys reads every row and keeps the list in memory, and savePasskey,
 * removePasskey and removeSwappablePasskey each clear that copy so the next read reloads from the
 * table. savePasskey derives both flags from the key's "||" marker and first deletes any stored
 * swappable row, so saving a swappable key leaves it as the only swappable row. getVisiblePasskeys
 * and havePasskey query the table directly and ignore the cached list.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.Passkey;
import com.talreria.core.tools.Log;

import java.util.ArrayList;
import java.util.List;

public class PasskeysManager extends SQLiteOpenHelper {

    private static PasskeysManager INSTANCE;

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Passkeys.db";
    private static final String TABLE_NAME = "Passkeys";
    private static final String KEY_COLUMN = "key";
    private static final String SWAPPABLE_COLUMN = "swap";
    private static final String HIDDEN_COLUMN = "hidden";

    private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + KEY_COLUMN + " text, "+ HIDDEN_COLUMN +" integer, "+ SWAPPABLE_COLUMN +" integer)";

    /**
     * Holds the last full list read by getAllPasskeys; null means it must be reloaded. The same
     * list object is handed to every caller until a write clears it.
     */
    private List<Passkey> allPaskeysCache = null;

    private PasskeysManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static PasskeysManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PasskeysManager(App.getAppContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Passkey> getAllPasskeys() {
        if (allPaskeysCache != null) {
            return allPaskeysCache;
        }

        List<Passkey> result = new ArrayList<Passkey>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = { KEY_COLUMN, HIDDEN_COLUMN, SWAPPABLE_COLUMN };
            cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Passkey next = new Passkey();
                next.setKey(cursor.getString(0));
                next.setHidden(cursor.getInt(1) != 0);
                next.setSwappable(cursor.getInt(2) != 0);
                result.add(next);
                cursor.moveToNext();
            }

            // The list is cached only after the whole read succeeds; after a failure the field
            // stays null and the next call queries again.
            allPaskeysCache = result;
        } catch (SQLiteException ex) {
            Log.e("PasskeysManager", "getAllPasskeys", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public List<Passkey> getVisiblePasskeys() {

        List<Passkey> result = new ArrayList<Passkey>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = { KEY_COLUMN, HIDDEN_COLUMN, SWAPPABLE_COLUMN };
            // Skips rows flagged hidden and also any key starting with "hidden"; SQLite's LIKE
            // ignores ASCII case, so "HiddenX" is skipped too.
            cursor = db.query(TABLE_NAME, columns, HIDDEN_COLUMN + "=0 and not (" + KEY_COLUMN + " like 'hidden%')", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Passkey next = new Passkey();
                next.setKey(cursor.getString(0));
                next.setHidden(cursor.getInt(1) != 0);
                next.setSwappable(cursor.getInt(2) != 0);
                result.add(next);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e("PasskeysManager", "getAllPasskeys", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    
    public void savePasskey(Passkey passkey) {

        allPaskeysCache = null;

        ContentValues newRow = new ContentValues();
        String key = passkey.getKey();
        newRow.put(KEY_COLUMN, key);

        // A key containing "||" is swappable; it is hidden when the part before "||" contains "hidden"
        int indx = key.indexOf("||");
        // For "hiddenA||B" the part before the marker is "hiddenA", so the key becomes hidden and
        // swappable, while "A||B" is only swappable. This check is case-sensitive, unlike the LIKE
        // filter in getVisiblePasskeys, and the flags are set on the caller's own Passkey object.
        if (indx >= 0) {
            if (key.substring(0, indx).contains("hidden")) {
                passkey.setHidden(true);
            }
            passkey.setSwappable(true);
        }
        // only one swappable passkey is kept, so the previous one is removed
        if (passkey.isSwappable()) {
            // This also runs for a passkey already marked swappable whose key has no "||".
            removeSwappablePasskey();
        }

        // Booleans are bound as 1 or 0, which the swap=1 filter in removeSwappablePasskey and the
        // hidden=0 filter in getVisiblePasskeys compare against.
        newRow.put(HIDDEN_COLUMN, passkey.isHidden());
        newRow.put(SWAPPABLE_COLUMN, passkey.isSwappable());
        getWritableDatabase().insert(TABLE_NAME, null, newRow);
    }

    public boolean havePasskey(String key) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = { KEY_COLUMN };
            cursor = db.query(TABLE_NAME, columns, KEY_COLUMN + "=?", new String[] { String.valueOf(key) }, null, null, null);
            cursor.moveToFirst();
            // At least one row with that exact key means the key exists.
            if (!cursor.isAfterLast()) {
                return true;
            }
        } catch (SQLiteException ex) {
            Log.e("Passkeys Manager", "havePasskey", ex);
            // A failed query is reported as the key being present.
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public void removePasskey(Passkey key) {

        allPaskeysCache = null;

        String where = KEY_COLUMN + "=?";
        getWritableDatabase().delete(TABLE_NAME, where, new String[] { String.valueOf(key.getKey()) });
    }

    public void removeSwappablePasskey() {
        allPaskeysCache = null;

        String where = SWAPPABLE_COLUMN + "=1";
        getWritableDatabase().delete(TABLE_NAME, where, null);
    }
}
