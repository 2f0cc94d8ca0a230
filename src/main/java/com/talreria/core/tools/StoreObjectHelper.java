/*
 * Opens an SQLite database with one table that maps a text key to a non-null blob, holding one row
 * per key because the key is the primary key.
 */
package com.talreria.core.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;

public class StoreObjectHelper extends SQLiteOpenHelper {

	public static final String TABLE_OBJECTS = "objects";
	public static final String OBJECT_KEY = "_key";
	public static final String COLUMN_OBJECT = "object";

	private static final String DATABASE_NAME = "objects.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE = 
			"create table " + TABLE_OBJECTS 
			+ "( " 
			+ OBJECT_KEY + " text primary key, " 
			+ COLUMN_OBJECT + " blob not null" 
			+ ");";

	public StoreObjectHelper() {
		super(App.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(StoreObjectHelper.class.getName(), "Upgrading database from version " 
				+ oldVersion + " to " + newVersion 
				+ ", which will destroy all old data"
		);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);
		onCreate(db);
	}
}
