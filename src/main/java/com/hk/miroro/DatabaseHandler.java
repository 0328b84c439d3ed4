/*
 * Owns the app's SQLite file with two tables. sms_template rows are created, read, updated and
 * deleted here, while call_history rows are only read into CallRecord objects and deleted by id.
 * SQLiteOpenHelper runs onCreate once, when the file does not yet exist, to build both tables.
 * Every method opens the database through the helper on demand, so no setup call is needed first.
 */
package com.hk.miroro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the SMS templates and the call history. Call rows are written by the part of the app that
 * records calls; these screens only read and delete them.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "miroro.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT stops SQLite from giving a deleted highest id to the next insert. An id
		// held elsewhere therefore never comes to point at a different template.
		db.execSQL("CREATE TABLE sms_template (id INTEGER PRIMARY KEY AUTOINCREMENT, sms TEXT)");
		db.execSQL("CREATE TABLE call_history (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
				+ "number TEXT, call_time TEXT, record_path TEXT, photo_uri TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Every template as "text;id", oldest first.
	 */
	public List<String> getAllSms() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT sms, id FROM sms_template ORDER BY id", null);
		while (cursor.moveToNext()) {
			// The id goes after a ';'. Template text may itself contain ';', so the id is whatever
			// follows the last one: "Driving; back;7" gives id 7.
			list.add(cursor.getString(0) + ";" + cursor.getInt(1));
		}
		cursor.close();
		return list;
	}

	public void addAllTemplates(String[] templates) {
		for (String sms : templates) {
			addSMSTemplate(sms);
		}
	}

	public void addSMSTemplate(String sms) {
		ContentValues values = new ContentValues();
		values.put("sms", sms);
		getWritableDatabase().insert("sms_template", null, values);
	}

	public void updateSmsTemplate(String sms, int id) {
		ContentValues values = new ContentValues();
		values.put("sms", sms);
		getWritableDatabase().update("sms_template", values, "id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteSms(int id) {
		getWritableDatabase().delete("sms_template", "id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Every recorded call, oldest row first.
	 */
	public List<CallRecord> getCallHistory() {
		List<CallRecord> list = new ArrayList<CallRecord>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, number, call_time, record_path, "
				+ "photo_uri FROM call_history ORDER BY id", null);
		while (cursor.moveToNext()) {
			// Column indices follow the SELECT order above, which matches the CallRecord
			// constructor's parameter order; reordering either one breaks the mapping.
			list.add(new CallRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
		return list;
	}

	public void deleteCall(int id) {
		getWritableDatabase().delete("call_history", "id = ?", new String[] { String.valueOf(id) });
	}
}
