/*
 * Opens the app's SQLite file carsmileseller.db at schema version 1 and, on first open only,
 * creates its single MsgList table with every column stored as text.
 */
package com.zentafen.carsmileseller.dbhelp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database behind MsgDBAdmin.
 */
public class DBHelp extends SQLiteOpenHelper {

	private static final String DB_NAME = "carsmileseller.db";
	private static final int DB_VERSION = 1;

	public DBHelp(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order is the order MsgDBAdmin inserts and reads by index.
		db.execSQL("create table MsgList(id text, type text, value text, title text, content text, is_read text, post_time text)");
	}

	/**
	 * Does nothing, so raising DB_VERSION would keep the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
