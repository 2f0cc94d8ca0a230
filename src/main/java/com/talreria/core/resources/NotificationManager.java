/*
 * Keeps notifications in one SQLite table with an id, title, summary, read flag and text
 * timestamp, through a single lazily created helper. saveNotification appends a row and packs the
 * content-list flag into the summary as "summary~flag", and getAllNotifications unpacks it while
 * mapping each row to a Notification. The read column holds 0 or 1: getUnreadCount counts the
 * zeros and updateReadMessage sets matching ids to 1. removeNotification deletes by id, and
 * because inserts never check the id, every row sharing it is updated or removed together.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talreria.core.App;
import com.talreria.core.model.Notification;
import com.talreria.core.tools.Log;

import java.util.ArrayList;

public class NotificationManager extends SQLiteOpenHelper
{
	private static NotificationManager INSTANCE;
	/**
	 * Raising this number makes the helper call onUpgrade on an existing file; onUpgrade here only
	 * logs, so the stored table keeps its earlier shape.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "Notifications.db";
	private static final String TABLE_NAME = "Notification";
	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	private static final String READ_COLUMN = "read";
	private static final String TIMESTAMP_COLUMN = "timestamp";
	private static String TAG = NotificationManager.class.getName();

	private static String[] ALL_COLUMNS = { ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN, READ_COLUMN, TIMESTAMP_COLUMN };

	public static NotificationManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new NotificationManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + ID_COLUMN + " text, " + TITLE_COLUMN + " text, " + SUMMARY_COLUMN + " text, " + READ_COLUMN + " int, " + TIMESTAMP_COLUMN + " text)";
	/**
	 * count(*) always yields exactly one row, so reading column 0 after moveToFirst works even on
	 * an empty table and gives 0.
	 */
	private static final String DB_SELECT_UNREAD_COUNT_SQL = "select count(*) from " + TABLE_NAME + " where " + READ_COLUMN + "=0";
	private static final String DB_UPDATE_READ_MESSAGE = "update table " + TABLE_NAME + " set " + READ_COLUMN + "=1 where " + ID_COLUMN + "=";

	private NotificationManager(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.i("TAG", "NMMANAGER onCreate");
		db.execSQL(DB_CREATE_SQL);
		Log.i("TAG", "NMMANAGER onCreate " + DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(TAG, "onUpgrade" + oldVersion + ", " + newVersion);
	}

	public int getUnreadCount()
	{
		SQLiteDatabase db = getReadableDatabase();

		Cursor mcursor = db.rawQuery(DB_SELECT_UNREAD_COUNT_SQL, null);
		mcursor.moveToFirst();
		int count = mcursor.getInt(0);
		mcursor.close();
		return count;

	}

	public void updateReadMessage(String id)
	{

		ContentValues cv = new ContentValues();
		cv.put(READ_COLUMN, 1);
		// The id is bound as a parameter, so quotes in it are matched literally rather than parsed
		// as SQL; every row with that id becomes read.
		getWritableDatabase().update(TABLE_NAME, cv, ID_COLUMN + "=?", new String[] { String.valueOf(id) });

	}

	public ArrayList<Notification> getAllNotifications()
	{
		ArrayList<Notification> result = new ArrayList<Notification>();
		Cursor cursor = null;
		try
		{

			SQLiteDatabase db = getReadableDatabase();
			// Timestamps are text, so rows sort by character order: "10" comes before "9" unless
			// the strings share a fixed width.
			cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, TIMESTAMP_COLUMN);
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				Notification next = new Notification();
				next.setId(cursor.getString(0));
				next.setTitle(cursor.getString(1));
				// The summary is stored as "text~flag"; for example "Hello~true" gives summary
				// "Hello" and content list true. The split is at the last "~", so a "~" inside
				// the text stays in it. Any flag other than "true" parses as false.
				if (cursor.getString(2).contains("~"))
				{
					next.setSummary(cursor.getString(2).substring(0, cursor.getString(2).lastIndexOf("~")));
					next.setContentList(Boolean.parseBoolean(cursor.getString(2).substring(cursor.getString(2).lastIndexOf("~") + 1)));
				}
				else
				{
					next.setSummary(cursor.getString(2));
					next.setContentList(false);
				}
				// Any nonzero value in the read column counts as read.
				if (cursor.getInt(3) == 0)
					next.setRead(false);
				else
					next.setRead(true);

				next.setTimestamp(cursor.getString(4));
				result.add(next);
				cursor.moveToNext();
			}
		}
		catch (SQLiteException ex)
		{
			// On failure the error is logged and the notifications gathered so far are returned.
			Log.e("NotificationManager", "getAllNotifications", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public void saveNotification(Notification notification)
	{
		Log.i(TAG, "saveNotification trying");
		ContentValues newRow = new ContentValues();
		newRow.put(ID_COLUMN, notification.getId());
		newRow.put(TITLE_COLUMN, notification.getTitle());
		// A summary "Hi" with content list false is stored as "Hi~false", the form
		// getAllNotifications splits at the last "~".
		newRow.put(SUMMARY_COLUMN, notification.getSummary() + "~" + notification.isContentList());
		if (notification.isRead()) newRow.put(READ_COLUMN, 1);
		else
			newRow.put(READ_COLUMN, 0);
		newRow.put(TIMESTAMP_COLUMN, notification.getTimestamp());
		getWritableDatabase().insert(TABLE_NAME, null, newRow);
		Log.i(TAG, "saveNotification saved");
	}

	public void removeNotification(String id)
	{

		String where = ID_COLUMN + "=?";
		getWritableDatabase().delete(TABLE_NAME, where, new String[] { String.valueOf(id) });
	}
}
