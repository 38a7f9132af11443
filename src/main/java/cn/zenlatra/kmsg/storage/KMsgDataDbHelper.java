/*
 * Creates the schema of the messaging service's private SQLite store. Every table has an
 * autoincrement id and a created column. All five tables are created in onCreate with IF NOT
 * EXISTS. The constructor passes name, factory and version straight to SQLiteOpenHelper.
 */
package cn.zenlatra.kmsg.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the service's own database (tempmsg.db) and creates the tables KMsgDataStorage uses:
 * unprocessed native notifications, ui id / message id pairs, unreported message states, app
 * descriptors and messages waiting for their app.
 */
public class KMsgDataDbHelper extends SQLiteOpenHelper {

	public KMsgDataDbHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names must be used exactly as written here, including apptable's notfiyflags and
		// notfiydefaults, since the queries have to match them.
		db.execSQL("CREATE TABLE IF NOT EXISTS cmdtable (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER,"
				+ " type INTEGER, cmd INTEGER, pid INTEGER, msgid INTEGER, appid INTEGER, notify TEXT, param2 TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS idtable (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER,"
				+ " uiid INTEGER, msgid INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS msgstate (id INTEGER PRIMARY KEY AUTOINCREMENT, uiId INTEGER,"
				+ " appid INTEGER, state INTEGER, created INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS apptable (id INTEGER PRIMARY KEY AUTOINCREMENT, appid INTEGER,"
				+ " ver INTEGER, package TEXT, activity TEXT, notifystr TEXT, notfiyflags INTEGER,"
				+ " notfiydefaults INTEGER, smallicon INTEGER, ringtone TEXT, created INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS msgcome (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER,"
				+ " appid INTEGER, msgid INTEGER, tokid TEXT)");
	}

	/**
	 * Empty, so raising the version passed to the constructor leaves existing tables and rows as
	 * they are; a changed column list only reaches fresh installs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
