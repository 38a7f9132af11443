/*
 * Stores and reads groups in the mygroup table per userId, and when reading attaches each group's
 * members by asking GroupContactDAL for groupContact rows with the same groupId and userId. As in
 * GroupContactDAL, each method opens its own helper, runs its statement, closes, and prints errors
 * instead of throwing them.
 */
package com.message.ui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.message.ui.models.Group;
import com.message.ui.models.GroupContact;

import java.util.ArrayList;
import java.util.List;

public class GroupDAL {
	/**
	 * Adds one mygroup row for userId without checking for an existing groupId, so repeated
	 * inserts show up as repeated groups on the next read.
	 */
	public void InsertGroup(Context context, Group entity, String userId) {
		try {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("createTime", entity.getCreateTime());
			values.put("groupId", entity.getGroupId());
			values.put("name", entity.getName());
			values.put("createName", entity.getCreateName());
			values.put("description", entity.getDescription());
			values.put("name", entity.getName());
			values.put("createUserId", entity.getCreateUserId());
			values.put("updateTime", entity.getUpdateTime());
			values.put("groupNumber", entity.getGroupNumber());

			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getWritableDatabase();
			sq.insert("mygroup", null, values);
			sq.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one query for the groups, then opens the database again and queries once per group for
	 * its members, so a user with 5 groups costs 6 queries.
	 */
	public List<Group> SelectGroupByUserId(Context context, String userId) {

		List<Group> list = new ArrayList<Group>();
		try {

			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getReadableDatabase();
			Cursor cursor = sq
					.query("mygroup", new String[] { "id", "createTime",
							"groupId", "groupNumber", "name", "createName",
							"description", "status", "createUserId",
							"updateTime" }, "userId=?", new String[] { userId },
							null, null, null);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));

				String createTime = cursor.getString(cursor
						.getColumnIndex("createTime"));
				// Read as int because SelectGroupContact takes an int; that method binds it back
				// as text.
				int groupId = cursor.getInt(cursor.getColumnIndex("groupId"));
				int groupNumber = cursor.getInt(cursor
						.getColumnIndex("groupNumber"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String createName = cursor.getString(cursor
						.getColumnIndex("createName"));
				String description = cursor.getString(cursor
						.getColumnIndex("description"));
				String status = cursor.getString(cursor
						.getColumnIndex("status"));
				String createUserId = cursor.getString(cursor
						.getColumnIndex("createUserId"));
				String updateTime = cursor.getString(cursor
						.getColumnIndex("updateTime"));

				Group entity = new Group();
				entity.setId(id);
				entity.setCreateTime(createTime);
				entity.setGroupId(groupId);
				entity.setGroupNumber(groupNumber);
				entity.setName(name);
				entity.setCreateName(createName);
				entity.setDescription(description);
				entity.setStatus(status);
				entity.setUserId(createUserId);
				entity.setUpdateTime(updateTime);
				// 加载该群组的成员
				GroupContactDAL dal = new GroupContactDAL();
				List<GroupContact> groupcontacts = dal.SelectGroupContact(
						context, groupId, userId);
				entity.setList(groupcontacts);
				list.add(entity);
			}
			cursor.close();
			sq.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Removes only mygroup rows; the members stay in groupContact until
	 * GroupContactDAL.DelectAllByUserId is called for the same userId. Returns the number of
	 * groups removed, or 0 when none matched or an error occurred.
	 */
	public int DelectAllByUserId(Context context, String userId) {
		int resDate = 0;
		try {
			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getWritableDatabase();
			resDate = sq.delete("mygroup", "userId=?", new String[] { userId });
			sq.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resDate;
	}

}
