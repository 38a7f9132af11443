/*
 * Opens a SQLite database with the caller's name and version and, on first creation, builds four
 * tables: Messages for chat messages, Collections for saved items, unreads for unread counts per
 * conversation, and lastmsg for one summary row per conversation. onUpgrade is empty, so raising
 * the version leaves existing tables and columns unchanged.
 */
package com.message.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatMessageDbHelper extends SQLiteOpenHelper {
	
	/**
	 * The version comes from the caller; a value higher than the stored one triggers the empty
	 * onUpgrade.
	 */
	public ChatMessageDbHelper(Context context, String dbname, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dbname, factory, version);
	}
	
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//聊天信息表
		String portable_TABLE = "CREATE TABLE IF NOT EXISTS Messages (id INTEGER PRIMARY KEY,mykid TEXT,myappstr TEXT,msgkid TEXT,type INT,servermsgid LONG,sendout INT,encrytype INT,actiontype INT,content TEXT,url TEXT,extendmsg TEXT,extenddata TEXT,attach TEXT,status INT,groupid INT,created LONG,deleteStatus INT);";
		// In every table id is INTEGER PRIMARY KEY, so it aliases the rowid and SQLite fills it in
		// when an insert leaves it out; IF NOT EXISTS keeps a repeated create from failing.
		db.execSQL(portable_TABLE);
		//收藏数据表
		String m_cmc_collect_TABLE = "CREATE TABLE IF NOT EXISTS Collections (id INTEGER PRIMARY KEY,mykid TEXT,msgkid TEXT,type INT,encrytype INT,content TEXT,url TEXT,extendmsg TEXT,extenddata TEXT,attach TEXT,created LONG);";
		db.execSQL(m_cmc_collect_TABLE);
		
		//未读数据表
		String portable_unread = "CREATE TABLE IF NOT EXISTS unreads (id INTEGER PRIMARY KEY,mykid TEXT,msgkid TEXT,groupid INT,count INT);";
		db.execSQL(portable_unread);
		//lastmsg数据表
		String portable_lastmsg = "CREATE TABLE IF NOT EXISTS lastmsg (id INTEGER PRIMARY KEY,mykid TEXT,myappstr TEXT,msgkid TEXT,groupid INT,uiid INT,top INT);";
		db.execSQL(portable_lastmsg);
	}

	/**
	 * Does nothing, so tables or columns added to onCreate never reach databases that already
	 * exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
