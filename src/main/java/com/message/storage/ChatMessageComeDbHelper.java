/*
 * Manages a SQLite database with one table, msgidtable, holding a message id, two kid strings, a
 * group id, a creation time and a state value. On first open onCreate builds the table. On an
 * upgrade from exactly version 1 to 2, onUpgrade drops and rebuilds the table, discarding its
 * rows.
 */
package com.message.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatMessageComeDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to the superclass as the schema version; raising it makes SQLiteOpenHelper call
	 * onUpgrade on existing databases.
	 */
	private final static int version = 2;


	public ChatMessageComeDbHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory) {
		super(context, dbname, factory, version);

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String portable_TABLE = "CREATE TABLE IF NOT EXISTS msgidtable (msgid LONG ,mykid TEXT,msgkid TEXT,groupid INT,created LONG,msgstate INT);";
		db.execSQL(portable_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the 1-to-2 step is handled; any other version pair leaves the schema as it is.
			if (oldVersion==1 && newVersion==2) {
				// Both statements share one try, so if the DROP fails (for example, the table is
				// missing) the exception is printed and the CREATE is skipped.
				try {
					db.execSQL("DROP TABLE msgidtable");
					
					db.execSQL("create table msgidtable(msgid LONG ,mykid TEXT,msgkid TEXT,groupid INT,created LONG,msgstate INT)");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
}
