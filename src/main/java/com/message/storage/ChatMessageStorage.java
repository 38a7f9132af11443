package com.message.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zenlatra.kmsg.service.KMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of chat messages, one instance per process. Messages, lastmsg and unreads live in
 * the ChatMessageDbHelper database; msgidtable (server message ids already received, and the
 * latest state seen for a message) in the ChatMessageComeDbHelper database.
 *
 * A row keeps the user it belongs to (mykid) and the other side (msgkid): for a message sent out
 * the source is mykid and the destination msgkid, for a received one the other way round. A
 * conversation is a peer KID, or for groups (groupid above 0) the group alone. The row id is the
 * message's UI id.
 */
public class ChatMessageStorage {
	private static final String DB_NAME = "chatmessage.db";
	private static final int DB_VERSION = 1;
	private static final String MSGID_DB_NAME = "chatmessagecome.db";
	private static final String[] MESSAGE_COLUMNS = { "id", "mykid", "msgkid", "type", "servermsgid", "sendout",
			"encrytype", "actiontype", "content", "url", "extendmsg", "attach", "status", "groupid", "created" };

	private static ChatMessageStorage instance = null;

	private final ChatMessageDbHelper dbHelper;
	private final ChatMessageComeDbHelper msgIdDbHelper;

	private ChatMessageStorage(Context context) {
		dbHelper = new ChatMessageDbHelper(context, DB_NAME, null, DB_VERSION);
		msgIdDbHelper = new ChatMessageComeDbHelper(context, MSGID_DB_NAME, null);
	}

	/**
	 * A null context returns the instance made earlier, or null if there is none yet.
	 */
	public static synchronized ChatMessageStorage getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new ChatMessageStorage(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * KMessage times are milliseconds times 1000 (KMessage.createKMsg); rows keep milliseconds,
	 * the unit BaseMessage reads. A value already in milliseconds is kept.
	 */
	private static long toMillis(long time) {
		return time > 100000000000000L ? time / 1000 : time;
	}

	private static String s(String value) {
		return value == null ? "" : value;
	}

	private static String conversation(int groupId) {
		return groupId > 0 ? "mykid=? AND groupid=?" : "mykid=? AND msgkid=? AND groupid=0";
	}

	private static String[] conversationArgs(String myKid, String kid, int groupId) {
		return groupId > 0 ? new String[] { s(myKid), String.valueOf(groupId) } : new String[] { s(myKid), s(kid) };
	}

	private static ContentValues messageValues(KMessage msg, boolean sendOut, String appStr, int state) {
		ContentValues values = new ContentValues();
		values.put("mykid", s(sendOut ? msg.getSrcKid() : msg.getDesKid()));
		values.put("myappstr", appStr);
		values.put("msgkid", s(sendOut ? msg.getDesKid() : msg.getSrcKid()));
		values.put("type", msg.getMsgType());
		values.put("servermsgid", msg.getMsgId());
		values.put("sendout", sendOut ? 1 : 0);
		values.put("encrytype", msg.getEnryptType());
		values.put("actiontype", msg.getActionType());
		values.put("content", msg.getMsgBody());
		values.put("url", msg.getUrl());
		values.put("extendmsg", msg.getExtendMsg());
		values.put("attach", msg.getAttachPath());
		values.put("status", state);
		values.put("groupid", msg.getGroupId());
		long time = toMillis(msg.getMsgTime());
		values.put("created", time > 0 ? time : System.currentTimeMillis());
		values.put("deleteStatus", 0);
		return values;
	}

	private static KMessage toMessage(Cursor c) {
		boolean sendOut = c.getInt(5) == 1;
		String myKid = c.getString(1);
		String peerKid = c.getString(2);
		KMessage msg = new KMessage(c.getInt(3), c.getInt(0), sendOut ? myKid : peerKid, sendOut ? peerKid : myKid,
				c.getString(8), c.getString(9), c.getString(10), c.getInt(7), c.getInt(6), c.getLong(4), c.getLong(14));
		msg.setSendOut(sendOut);
		msg.setAttachPath(c.getString(11));
		msg.setStatus(c.getInt(12));
		msg.setGroupId(c.getInt(13));
		return msg;
	}

	private List<KMessage> queryMessages(String selection, String[] args, String orderBy, String limit) {
		List<KMessage> list = new ArrayList<KMessage>();
		Cursor c = dbHelper.getReadableDatabase().query("Messages", MESSAGE_COLUMNS, selection, args, null, null,
				orderBy, limit);
		try {
			while (c.moveToNext()) {
				list.add(toMessage(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Stores a message and makes it the last message of its conversation. Returns the row id, which
	 * callers use as the message's UI id, or -1 on failure.
	 */
	public synchronized int saveMessage(KMessage msg, boolean sendOut, String appStr, int state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = messageValues(msg, sendOut, appStr, state);
		long id = db.insert("Messages", null, values);
		if (id > 0) {
			String myKid = values.getAsString("mykid");
			String peerKid = values.getAsString("msgkid");
			int groupId = msg.getGroupId();
			ContentValues last = new ContentValues();
			last.put("myappstr", appStr);
			last.put("uiid", (int) id);
			if (db.update("lastmsg", last, conversation(groupId), conversationArgs(myKid, peerKid, groupId)) == 0) {
				last.put("mykid", myKid);
				last.put("msgkid", peerKid);
				last.put("groupid", groupId);
				last.put("top", 0);
				db.insert("lastmsg", null, last);
			}
		}
		return (int) id;
	}

	/**
	 * Rewrites the stored row of msg (by its UI id) with msg's current fields.
	 */
	public synchronized void updataMessage(KMessage msg, boolean sendOut, String appStr, int state) {
		dbHelper.getWritableDatabase().update("Messages", messageValues(msg, sendOut, appStr, state), "id=?",
				new String[] { String.valueOf(msg.getUIMsgId()) });
	}

	public void updateMessageStatus(int uiId, int state) {
		ContentValues values = new ContentValues();
		values.put("status", state);
		dbHelper.getWritableDatabase().update("Messages", values, "id=?", new String[] { String.valueOf(uiId) });
	}

	public void updateMessageStatusByServerMsgId(long msgId, int state) {
		ContentValues values = new ContentValues();
		values.put("status", state);
		dbHelper.getWritableDatabase().update("Messages", values, "servermsgid=?",
				new String[] { String.valueOf(msgId) });
	}

	/**
	 * Binds the server's message id (and its time, when above 0) to a sent message.
	 */
	public void updateMsgId(int uiId, long msgId, long time) {
		ContentValues values = new ContentValues();
		values.put("servermsgid", msgId);
		if (time > 0) {
			values.put("created", toMillis(time));
		}
		dbHelper.getWritableDatabase().update("Messages", values, "id=?", new String[] { String.valueOf(uiId) });
	}

	public void updateMessageBody(int uiId, String body) {
		ContentValues values = new ContentValues();
		values.put("content", body);
		dbHelper.getWritableDatabase().update("Messages", values, "id=?", new String[] { String.valueOf(uiId) });
	}

	/**
	 * The chat key of a stored message: the peer KID, or "_" and the group id for a group message.
	 * Null when there is no such row.
	 */
	public String loadMessageKid(int uiId) {
		Cursor c = dbHelper.getReadableDatabase().query("Messages", new String[] { "msgkid", "groupid" }, "id=?",
				new String[] { String.valueOf(uiId) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				int groupId = c.getInt(1);
				return groupId > 0 ? "_" + groupId : c.getString(0);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * The first stored message with this server id (an answer of type 15 carries the id of the
	 * request it answers, which was stored before it).
	 */
	public KMessage loadMessageByServerMsgid(long msgId) {
		List<KMessage> list = queryMessages("servermsgid=?", new String[] { String.valueOf(msgId) }, "id", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The stored request (type 14) whose JSON body has this operationId, or null.
	 */
	public KMessage loadReturnMessageByOperationId(long operationId) {
		List<KMessage> list = queryMessages("type=14 AND content LIKE ?",
				new String[] { "%" + operationId + "%" }, "id", null);
		for (KMessage msg : list) {
			try {
				if (new JSONObject(msg.getMsgBody()).getLong("operationId") == operationId) {
					return msg;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * The messages of myKid stored after row rowId, oldest first.
	 */
	public List<KMessage> loadMessagesGreaterThanRowId(String myKid, int rowId) {
		return queryMessages("mykid=? AND id>?", new String[] { s(myKid), String.valueOf(rowId) }, "id", null);
	}

	/**
	 * Removes one stored message.
	 */
	public void deleteMessage(int uiId) {
		dbHelper.getWritableDatabase().delete("Messages", "id=?", new String[] { String.valueOf(uiId) });
	}

	/**
	 * Removes the stored messages of one conversation.
	 */
	public void deleteMessage(String myKid, String kid, int groupId) {
		dbHelper.getWritableDatabase().delete("Messages", conversation(groupId), conversationArgs(myKid, kid, groupId));
	}

	public void deleteAllMessage(String myKid) {
		dbHelper.getWritableDatabase().delete("Messages", "mykid=?", new String[] { s(myKid) });
	}

	/**
	 * Removes a conversation from the last-message list (its messages stay).
	 */
	public void deleteLastMessage(String myKid, String kid, int groupId) {
		dbHelper.getWritableDatabase().delete("lastmsg", conversation(groupId), conversationArgs(myKid, kid, groupId));
	}

	public void deleteAllLastMessage(String myKid) {
		dbHelper.getWritableDatabase().delete("lastmsg", "mykid=?", new String[] { s(myKid) });
	}

	public void updateLastMsgTop(String myKid, String kid, int groupId, boolean top) {
		ContentValues values = new ContentValues();
		values.put("top", top ? 1 : 0);
		dbHelper.getWritableDatabase().update("lastmsg", values, conversation(groupId),
				conversationArgs(myKid, kid, groupId));
	}

	public boolean isMessageTop(String myKid, String kid, int groupId) {
		Cursor c = dbHelper.getReadableDatabase().query("lastmsg", new String[] { "top" }, conversation(groupId),
				conversationArgs(myKid, kid, groupId), null, null, null);
		try {
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	/**
	 * The stored messages of one conversation (a peer KID, or a group), oldest first.
	 */
	public List<KMessage> loadMessages(String myKid, String kid, int groupId) {
		return queryMessages(conversation(groupId), conversationArgs(myKid, kid, groupId), "id", null);
	}

	/**
	 * Sets the number of unread offline messages of a group.
	 */
	public synchronized void updateGroupUnreadCount(String myKid, int groupId, int count) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("count", count);
		String[] args = new String[] { s(myKid), String.valueOf(groupId) };
		if (db.update("unreads", values, "mykid=? AND groupid=?", args) == 0) {
			values.put("mykid", s(myKid));
			values.put("msgkid", "_" + groupId);
			values.put("groupid", groupId);
			db.insert("unreads", null, values);
		}
	}

	/**
	 * Records a received server message id for myKid. Returns the new row id, or 0 when the id
	 * was recorded before (the message is a repeat).
	 */
	public synchronized long InserMsgIdCome(long msgId, String myKid, String peerKid, int groupId, long time) {
		SQLiteDatabase db = msgIdDbHelper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(msgId), s(myKid) };
		Cursor c = db.query("msgidtable", new String[] { "msgid" }, "msgid=? AND mykid=?", args, null, null, null);
		try {
			if (c.moveToFirst()) {
				return 0;
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("msgid", msgId);
		values.put("mykid", s(myKid));
		values.put("msgkid", peerKid);
		values.put("groupid", groupId);
		values.put("created", toMillis(time));
		values.put("msgstate", 0);
		return db.insert("msgidtable", null, values);
	}

	/**
	 * Records a state reported for server message msgId (sent as UI message uiId). States only
	 * rise (20 reached, 30 stored, 40 read); returns 0 for a state not above the one recorded
	 * before, so repeats are dropped, else a value above 0.
	 */
	public synchronized long UpdateMsgState(long msgId, int uiId, int state) {
		SQLiteDatabase db = msgIdDbHelper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(msgId) };
		Cursor c = db.query("msgidtable", new String[] { "msgstate" }, "msgid=?", args, null, null, null);
		try {
			if (c.moveToFirst()) {
				if (c.getInt(0) >= state) {
					return 0;
				}
				ContentValues values = new ContentValues();
				values.put("msgstate", state);
				return db.update("msgidtable", values, "msgid=?", args);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("msgid", msgId);
		values.put("mykid", loadMyKid(uiId));
		values.put("msgkid", loadMessageKid(uiId));
		values.put("created", System.currentTimeMillis());
		values.put("msgstate", state);
		return db.insert("msgidtable", null, values);
	}

	private String loadMyKid(int uiId) {
		Cursor c = dbHelper.getReadableDatabase().query("Messages", new String[] { "mykid" }, "id=?",
				new String[] { String.valueOf(uiId) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}
}
