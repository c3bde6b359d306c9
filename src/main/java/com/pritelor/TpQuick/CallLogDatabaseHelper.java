/*
 * Creates and versions the local SQLite file that holds the call_logs table. Any change of schema
 * version, up or down, drops the table and builds it again, so all stored call logs are lost.
 */
package com.pritelor.TpQuick;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database holding the call_logs table.
 * 
 */
public class CallLogDatabaseHelper extends SQLiteOpenHelper {

	public CallLogDatabaseHelper(Context context) {
		// The 1 is the schema version. When the version stored on the device differs from it,
		// onUpgrade or onDowngrade runs.
		super(context, "Dialer.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// date_time is filled with the current time when an insert leaves it out. _id as INTEGER
		// PRIMARY KEY is given a value automatically.
		String CREATE_LOGS_TABLE = "CREATE TABLE call_logs ("
		+ "_id INTEGER PRIMARY KEY,"
		+ "number TEXT,"
		+ "duration TEXT,"
		+ "date_time DATETIME"
		+ " DEFAULT CURRENT_TIMESTAMP,"
		+ "name TEXT,"
		+ "thumbnail_uri TEXT,"
		+ "call_type INTEGER"
		+ " )";
		db.execSQL(CREATE_LOGS_TABLE);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade takes the same drop-and-recreate path as an upgrade.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS call_logs");
		onCreate(db);
	}
}
