/*
 * Opens the app's SQLite database and, when the file is first created, builds the
 * organizationStruct and groupContact tables. SQLiteOpenHelper calls onCreate only for a database
 * that does not yet exist, and GroupContactDAL and GroupDAL each build a new helper per call to
 * read or write.
 */
package com.message.ui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	// 数据库名
	public static final String DatabaseName = "ContactDB.db";
	/**
	 * Schema version used by the two shorter constructors; raising it makes SQLiteOpenHelper call
	 * onUpgrade, which leaves the tables as they are, so schema edits in onCreate only reach
	 * freshly created databases.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context mContext, String databasename) {
		this(mContext, databasename, VERSION);
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "integer primary key" makes id an alias of the rowid, filled automatically when omitted.
		// Columns declared "long" get numeric affinity, "int" integer affinity and varchar text
		// affinity, so lengths like 100 are not enforced.
		String sql_organizationStruct = "create table organizationStruct(id integer primary key,"
				+ "userId long,"
				+ "parentId int,"
				+ "departmentId int,"
				+ "departmentName  varchar(100),"
				+ "level  int,"
				+ "isCollect int," + "txId long)";
		db.execSQL(sql_organizationStruct);
		// uiid is the automatic row key; id is a separate text column filled from the contact, so
		// two rows may share an id.
		String sql_groupcContact = "create table groupContact(uiid integer primary key,"
				+ "userId int,"
				+ "groupId long,"
				+ "active varchar(100),"
				+ "createTime varchar(100),"
				+ "device varchar(100),"
				+ "email varchar(100),"
				+ "endTime varchar(100),"
				+ "friendsName varchar(100),"
				+ "icon varchar(255),"
				+ "id varchar(255) ,"
				+ "kid varchar(50),"
				+ "loginStatus varchar(50) ,"
				+ "loginTime varchar(50) ,"
				+ "name varchar(50) ,"
				+ "nickname varchar(100),"
				+ "organizationName varchar(50),"
				+ "phone varchar(50),"
				+ "roleId int,"
				+ "roleName varchar(50) ,"
				+ "schemaId int ,"
				+ "sex int ,"
				+ "signature varchar(255) ,"
				+ "twoCode varchar(50) ," + "type varchar(50) ,"
				+ "updateTime varchar(50))";
		db.execSQL(sql_groupcContact);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
