package com.message.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind AvatarIdProvider: one table of user ids and their avatar ids.
 */
public class AvartaIdHelper extends SQLiteOpenHelper {

	public AvartaIdHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + AvatarId.TB_NAME + " (" + AvatarId.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AvatarId.USERID + " TEXT, " + AvatarId.AVARTAID + " TEXT)");
	}

	/**
	 * The table holds only a cache of ids, so an upgrade starts it afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + AvatarId.TB_NAME);
		onCreate(db);
	}
}
