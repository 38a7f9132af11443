/*
 * Keeps the message service's bookkeeping in one SQLite database that is opened writable once and
 * shared by every method. It holds pending command packets (cmdtable), links between a packed
 * UI/app key and a message id (idtable), per-message states (msgstate), per-app launch and
 * notification settings (apptable) and received-message records (msgcome). Callers get the shared
 * object through getInstance and then call the insert, find, update and delete methods in any
 * order. Single-row lookups take the row with the highest id, so the newest entry wins. The update
 * methods change a matching row in place and insert a new row only when none matched.
 */
package cn.zenlatra.kmsg.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.netcall.NDKNotifyPackage;
import cn.zenlatra.kmsg.service.KMessageState;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class KMsgDataStorage {
	private static final String TAG = "KMsgDataStorage";
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static KMsgDataStorage sInstance = null;
	public String kDBFileName = "tempmsg.db";
	
	KMsgDataDbHelper helper = null;
	SQLiteDatabase db;
	private KMsgDataStorage(Context context){
		// Opens with schema version 1; the open database is kept in db for every later call.
		helper = new KMsgDataDbHelper (context, kDBFileName, null, 1);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * Only the first call's context is used to open the database; later calls return the same
	 * object and ignore their argument.
	 */
	public static KMsgDataStorage getInstance(Context context){
		if(sInstance == null){
			sInstance = new KMsgDataStorage(context);
		}
		return sInstance;
	}
	
	/**
	 * The created column holds epoch milliseconds as written by the insert and update methods, so
	 * the cutoff is now minus 2592000000 ms. For example, now = 5000000000000 gives a cutoff of
	 * 4997408000000. cmdtable and apptable are not pruned here.
	 */
	public void clearTimeOutDataItems(){
		Date date = new Date();
		// rows older than 30 days are removed
		long deletetime = date.getTime()-2592000000L;
		String[] args = { 
				String.valueOf(deletetime)};
		
		String deleteSQL = "DELETE FROM msgcome where  created < ?";
		db.execSQL(deleteSQL, args);
		
		deleteSQL = "DELETE FROM msgstate where  created < ?";
		db.execSQL(deleteSQL, args);
		
		deleteSQL = "DELETE FROM idtable where  created < ?";
		db.execSQL(deleteSQL, args);
	}
	
	/**
	 * The result is the new row id narrowed to int; SQLiteDatabase.insert returns -1 on failure,
	 * so that value comes back as -1. Rows stay until deleteCmdTableItem removes them.
	 */
	public int inserCmdIdTable(NDKNotifyPackage p){
		Date date = new Date();
		long time  = date.getTime();
		ContentValues cv = new ContentValues();
		cv.put("created", time);
		cv.put("type", p.packageType);
		cv.put("cmd", p.notifyCmd);
		cv.put("pid", p.cmdPackageId);
		cv.put("msgid", p.notifyParam);
		cv.put("appid", p.appId4);
		cv.put("notify", p.notifyStr);
		cv.put("param2",p.paramStr2);
		
		return (int) db.insert("cmdtable", null, cv);
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows. Each package carries its row id
	 * in storeRowId so the caller can delete it with deleteCmdTableItem after handling it.
	 */
	public List<NDKNotifyPackage> readAllCmdTable(){
		String findSQL = "SELECT id,type,cmd,pid,appid,msgid,notify ,param2 FROM cmdtable " +
			"ORDER BY id ";
		String[] args = {};
		Cursor cursor = db.rawQuery(findSQL, args);
		if(cursor.getCount()!=0){
			 List<NDKNotifyPackage> list =new ArrayList<NDKNotifyPackage> ();
			while(cursor.moveToNext()){
				int rowid = cursor.getInt(0);
				int type = cursor.getInt(1);
				NDKNotifyPackage p = new NDKNotifyPackage(type);
				p.storeRowId = rowid;
				p.notifyCmd = cursor.getInt(2);
				p.cmdPackageId = cursor.getInt(3);
				// The SELECT lists appid before msgid, the reverse of the insert order, so index 4
				// is appId4 and index 5 is the long msgid.
				p.appId4 = cursor.getInt(4);
				p.notifyParam = cursor.getLong(5);
				p.notifyStr = cursor.getString(6);
				p.paramStr2 = cursor.getString(7);
				list.add(p);
			}
			
			cursor.close();
			return list;
		}
		cursor.close();
		
		return null;
	}
	
	/**
	 * rowid is expected to be a storeRowId returned by readAllCmdTable.
	 */
	public void deleteCmdTableItem(int rowid){
		String[] args = { 
				String.valueOf(rowid)};
		String deleteSQL = "DELETE FROM cmdtable where  id = ?";
		db.execSQL(deleteSQL, args);
	}
	
	/**
	 * The packed key puts uiId in the upper 32 bits and appId4 in the lower bits. For example,
	 * uiId 3 and appId4 5 give 3 << 32 = 12884901888, then | 5 = 12884901893.
	 */
	public void inserMsgIdTable(int uiId, int appId4, long msgId){
		Date date = new Date();
		long time  = date.getTime();
		ContentValues cv = new ContentValues();
		cv.put("created", time);
		// UI id in the upper 32 bits, app id in the lower bits
		long uiid = uiId;
		uiid <<= 32;
		uiid |= appId4;
		cv.put("uiid", uiid);
		cv.put("msgid", msgId);
		db.insert("idtable", null, cv);
	}
	
	/**
	 * Returns 0 when no row matches. If the same msgId was stored several times, the newest
	 * mapping is returned. The result is the packed key, so uiId is in its upper 32 bits.
	 */
	public long findUIIdByMsgId(long msgId){
		long l = 0;
		String findSQL = "SELECT uiid FROM idtable where msgid=? " +
				"ORDER BY id DESC LIMIT 1";
		String[] args = { 
				String.valueOf(msgId)};
		Cursor cursor = db.rawQuery(findSQL, args);
		if(cursor.getCount() == 0){
			cursor.close();
		}else if(cursor.moveToNext()){
			l= cursor.getLong(0);
			cursor.close();
		}else{
			cursor.close();
		}
		
		return l;
	}
	
	/**
	 * Builds the key the same way inserMsgIdTable does, so lookups by app and UI id match the
	 * stored rows.
	 */
	public long findMsgIdByUIID(int appId4,int uiId) {
		long uiid = uiId;
		uiid <<= 32;
		uiid |= appId4;
		return findMsgIdByUIID(uiid);
	}
	/**
	 * Returns 0 when nothing matches.
	 */
	public long findMsgIdByUIID(long uiid){
		String findSQL = "SELECT msgid FROM idtable where uiid=? " +
				"ORDER BY id DESC LIMIT 1";
		String[] args = { 
				String.valueOf(uiid)};
		Cursor cursor = db.rawQuery(findSQL, args);
		if(cursor.getCount() == 0){
			cursor.close();
			return 0;
		}else if(cursor.moveToNext()){
			long msgId = cursor.getLong(0);
			cursor.close();
			return msgId;
		}
		
		cursor.close();
		return 0;
	}
	
	/**
	 * Refreshing created on each change means clearTimeOutDataItems measures age from the last
	 * state update, not from the first insert. Exceptions are printed and swallowed, so callers
	 * get no failure signal.
	 */
	public void updateMsgState(int uiId, int state, int appId4) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		Date date = new Date();
		cv.put("created", date.getTime());
		
		String[] args = { String.valueOf(uiId),String.valueOf(appId4)};
		int ret = 0;
		try {
			// update returns the count of changed rows. Zero means no row exists for this
			// uiId/appid pair, so the key columns are added to the same values and inserted as a
			// new row.
			ret = db.update("msgstate", cv, "uiId = ? AND appid = ?", args);
			if(ret <=0 ){
				cv.put("uiId", uiId);
				cv.put("appid", appId4);
				db.insert("msgstate", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Upsert keyed on the (appid, ver) pair; a different version of the same app gets its own row.
	 */
	public void updateAppTableItem(int appid, int version, String packageName,String activityName) {
		ContentValues cv = new ContentValues();
		cv.put("package", packageName);
		cv.put("activity", activityName);
		Date date = new Date();
		cv.put("created", date.getTime());
		
		String[] args = { String.valueOf(appid),String.valueOf(version)};
		int ret = 0;
		try {
			ret = db.update("apptable", cv, "appid = ? AND ver = ?", args);
			if(ret <=0 ){
				cv.put("appid", appid);
				cv.put("ver", version);
				db.insert("apptable", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null activity is stored as an empty string, so the column is always overwritten rather
	 * than left with its old value.
	 */
	public void updateAppTableItemNotifyActivity(int appid, int version, String activity) {
		ContentValues cv = new ContentValues();
		if(activity!=null){
			cv.put("activity", activity);
		}else{
			cv.put("activity", "");
		}

		
		Date date = new Date();
		cv.put("created", date.getTime());
		
		String[] args = { String.valueOf(appid),String.valueOf(version)};
		int ret = 0;
		try {
			ret = db.update("apptable", cv, "appid = ? AND ver = ?", args);
			if(ret <=0 ){
				cv.put("appid", appid);
				cv.put("ver", version);
				db.insert("apptable", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A null activity or notifyStr, and a null or empty ringtone, are left out of the values. On
	 * update this keeps the stored column; on insert the column gets its default. The column names
	 * use the spelling notfiy as given in the SQL.
	 */
	public void updateAppTableItemNotify(int appid, int version,
			int NotifyFlags, int NotfiyDefaults, int smallIconId, String activity , String notifyStr ,String ringtone) {
		ContentValues cv = new ContentValues();
		if(activity!=null){
			cv.put("activity", activity);
		}
		if(notifyStr!=null){
			cv.put("notifystr", notifyStr);
		}		
		cv.put("notfiyflags", NotifyFlags);
		cv.put("notfiydefaults",NotfiyDefaults);
		cv.put("smallicon",smallIconId);
		if(ringtone!=null && !ringtone.equals("")){
			cv.put("ringtone",ringtone);	
		}
		
		Date date = new Date();
		cv.put("created", date.getTime());
		
		String[] args = { String.valueOf(appid),String.valueOf(version)};
		int ret = 0;
		try {
			ret = db.update("apptable", cv, "appid = ? AND ver = ?", args);
			if(ret <=0 ){
				cv.put("appid", appid);
				cv.put("ver", version);
				db.insert("apptable", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are read in id order and put by appid, so when an app has several rows (different
	 * versions), the last one read replaces earlier ones. Returns null when apptable is empty.
	 */
	public Hashtable<Integer,AppDescItem> getAllAppDescItem() {
		Hashtable<Integer,AppDescItem> table = new Hashtable<Integer,AppDescItem>();
		String findSQL = "SELECT ver,package,activity,notifystr,notfiyflags,notfiydefaults,smallicon,ringtone ,appid FROM apptable " +
			"ORDER BY id ";
		String[] args = {};
		Cursor cursor = db.rawQuery(findSQL, args);
		if(cursor.getCount()!=0){
			while(cursor.moveToNext()){
				int ver= cursor.getInt(0);
				String p = cursor.getString(1);
				String a = cursor.getString(2);
				String n = cursor.getString(3);
				int flags = cursor.getInt(4);
				int defaults = cursor.getInt(5);
				int smallIconId = cursor.getInt(6);
				String r = cursor.getString(7);
				int appid = cursor.getInt(8);
				
				AppDescItem app = new AppDescItem(appid, ver, p, a);
				app.setNotifySetting(flags,defaults,smallIconId,r,n);
				table.put(appid, app);	
			}
			cursor.close();
			return table;
		}
		
		cursor.close();
		return null;
	}
	
	/**
	 * Takes the newest row for the app whatever its version. Returns null when no row matches.
	 */
	public AppDescItem findAppDescItem(int appId){
		String findSQL = "SELECT ver,package,activity,notifystr,notfiyflags,notfiydefaults,smallicon,ringtone,appid FROM apptable where appid = ? " +
		"ORDER BY id DESC LIMIT 1";
		String[] args = {String.valueOf(appId)};
		Cursor cursor = db.rawQuery(findSQL, args);
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}else if(cursor.moveToNext()){
			int ver= cursor.getInt(0);
			String p = cursor.getString(1);
			String a = cursor.getString(2);
			String n = cursor.getString(3);
			int flags = cursor.getInt(4);
			int defaults = cursor.getInt(5);
			int smallIconId = cursor.getInt(6);
			String r = cursor.getString(7);
			int appid = cursor.getInt(8);
			
			AppDescItem app = new AppDescItem(appid, ver, p, a);
			app.setNotifySetting(flags,defaults,smallIconId,r,n);
			cursor.close();
			return app;
		}
		
		return null;
	}

	/**
	 * Synchronizes on the shared db object around the query. Returns null when no state row exists
	 * for the pair.
	 */
	public KMessageState findMsgState(int uiId,int appId) {
		KMessageState l = null;
		String findSQL = "SELECT state FROM msgstate where uiId = ? AND appid = ? " +
				"ORDER BY id DESC LIMIT 1";
		String[] args = { String.valueOf(uiId), String.valueOf(appId)};
		synchronized (db) {
			Cursor cursor = db.rawQuery(findSQL, args);
			if(cursor.getCount() == 0){
				cursor.close();
			}else if(cursor.moveToNext()){
				int state = cursor.getInt(0);			
				l = new KMessageState(uiId, state, appId);
				cursor.close();
			}else{
				cursor.close();
			}
			
			return l;
		}
	}
	
	

	/**
	 * The list is newest first and is null, not empty, when the app has no state rows.
	 */
	public List<KMessageState> findMsgStateByAppid(int appId) 
	{
		String findSQL = "SELECT uiId,state FROM msgstate where  appid = ? " +
				"ORDER BY id DESC ";
		String[] args = {String.valueOf(appId)};
		synchronized (db) {
			Cursor cursor = db.rawQuery(findSQL, args);
			if(cursor.getCount()!=0){
				List<KMessageState> messages=new ArrayList<KMessageState>();
				while(cursor.moveToNext()){
					 int uiId = cursor.getInt(0);
					 int state = cursor.getInt(1);
					 KMessageState msgState = new KMessageState(uiId, state, appId);
					 messages.add(msgState);
				}
				cursor.close();
				return messages;
			}
			cursor.close();
			return null;
		}
	}
	
	/**
	 * The recipient is stored as its toString form; deleteMsgComeByAppId and findMsgComeByAppId
	 * match on that exact text. Returns the row id, or -1 on failure.
	 */
	public long inserMsgComeTable(long msgid, KID to){
		Date date = new Date();
		long time  = date.getTime();
		ContentValues cv = new ContentValues();
		cv.put("created", time);
		cv.put("appid", to.getAppId4());
		cv.put("msgid", msgid);
		cv.put("tokid", to.toString());
		
		return db.insert("msgcome", null, cv);
	}
	
	/**
	 * A null toKidStr removes every received record for the app; otherwise only that recipient's
	 * rows are removed.
	 */
	public void deleteMsgComeByAppId(int appId, String toKidStr){
		if(toKidStr == null){
			String[] args = { 
					String.valueOf(appId)};
			String deleteSQL = "DELETE FROM msgcome where  appid = ?";
			db.execSQL(deleteSQL, args);
		}
		else{
			String deleteSQL = "DELETE FROM msgcome where  appid = ? AND tokid = ?";
			String[] args = { 
					String.valueOf(appId),toKidStr};
			db.execSQL(deleteSQL, args);
		}
	}
	
	/**
	 * Returns null when nothing matches, and otherwise the records in insertion order. With a null
	 * toKidStr every recipient's rows are read along with their stored tokid.
	 */
	public List<MessgeComeItem> findMsgComeByAppId(int appId, String toKidStr) {
		List<MessgeComeItem> msgIds = null;
		if(toKidStr == null){
			String findSQL = "SELECT msgid ,tokid FROM msgcome where  appid = ? " +
			"ORDER BY id  ";
			String[] args = {String.valueOf(appId)};
			Cursor cursor = db.rawQuery(findSQL, args);
			if(cursor.getCount() != 0){
				msgIds = new ArrayList<MessgeComeItem>();
				while(cursor.moveToNext()){
					MessgeComeItem item = new MessgeComeItem();
					long msgid = cursor.getLong(0);
					String to = cursor.getString(1);
					item.msgId = msgid;
					item.kid = to;
					item.appId = appId;
					msgIds.add(item);
				}
				cursor.close();
				return msgIds;
			}
			cursor.close();
		}
		else{
			String findSQL = "SELECT msgid FROM msgcome where  appid = ? AND tokid = ? " +
			"ORDER BY id ";
			String[] args = {String.valueOf(appId),toKidStr};
			Cursor cursor = db.rawQuery(findSQL, args);			
			if(cursor.getCount() != 0){	
				msgIds = new ArrayList<MessgeComeItem>();
				while(cursor.moveToNext()){
					MessgeComeItem item = new MessgeComeItem();
					long msgid = cursor.getLong(0);	
					item.msgId = msgid;
					// This query does not select tokid, so the recipient is filled from the
					// argument, which equals the stored value for every matched row.
					item.kid = toKidStr;
					item.appId = appId;
					msgIds.add(item);
				}
				cursor.close();
				return msgIds;
			}
			cursor.close();
		}
		return msgIds;
	}
}
