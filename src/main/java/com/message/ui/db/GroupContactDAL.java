/*
 * Stores and reads group member records in the groupContact table, each row tagged with a userId
 * that the select and delete filter on. Each method builds its own DatabaseHelper, opens the
 * database, runs one statement and closes it, so no connection is kept between calls. Errors are
 * printed and swallowed: callers get no exception, only the rows read so far or a zero count.
 */
package com.message.ui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.message.ui.models.GroupContact;

import java.util.ArrayList;
import java.util.List;

public class GroupContactDAL {
	/**
	 * Writes one row per call with no duplicate check, so inserting the same contact twice leaves
	 * two rows; uiid is not set, so SQLite assigns it. userId arrives as a String and goes into
	 * the int column, where integer affinity turns numeric text like "42" into 42.
	 */
	public void InsertGroupContact(Context context, GroupContact entity,
			String userId) {
		try {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("groupId", entity.getGroupId());
			values.put("active", entity.getActive());
			values.put("createTime", entity.getCreateTime());
			values.put("device", entity.getDevice());
			values.put("email", entity.getEmail());
			values.put("endTime", entity.getEndTime());
			values.put("friendsName", entity.getFriendsName());
			values.put("icon", entity.getIcon());
			values.put("id", entity.getId());
			values.put("kid", entity.getKid());
			values.put("loginStatus", entity.getLoginStatus());
			values.put("loginTime", entity.getLoginTime());
			values.put("name", entity.getName());
			values.put("nickname", entity.getNickname());
			values.put("organizationName", entity.getOrganizationName());
			values.put("phone", entity.getPhone());
			values.put("roleId", entity.getRoleId());
			values.put("roleName", entity.getRoleName());
			values.put("schemaId", entity.getSchemaId());
			values.put("sex", entity.getSex());
			values.put("signature", entity.getSignature());
			values.put("twoCode", entity.getTwoCode());
			values.put("type", entity.getType());
			values.put("updateTime", entity.getUpdateTime());
			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getWritableDatabase();
			// insert returns the new row id, or -1 on failure; the result is dropped, so a failed
			// insert goes unnoticed.
			sq.insert("groupContact", null, values);
			sq.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both filter values are bound as strings: groupId + "" turns 12 into "12", and the column's
	 * numeric affinity converts that back so it matches a stored 12. Rows of other users with the
	 * same groupId are left out.
	 */
	public List<GroupContact> SelectGroupContact(Context context, int groupId,
			String userId) {
		List<GroupContact> list = new ArrayList<GroupContact>();
		try {

			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getReadableDatabase();
			Cursor cursor = sq
					.query("groupContact", new String[] { "groupId", "active",
							"createTime", "device", "email", "endTime",
							"friendsName", "icon", "id", "kid", "loginStatus",
							"loginTime", "name", "nickname",
							"organizationName", "phone", "roleId", "roleName",
							"schemaId", "sex", "signature", "twoCode", "type",
							"updateTime" }, "groupId=? and userId=?",
							new String[] { groupId + "", userId }, null, null,
							null);
			// Every column, including roleId, schemaId and sex, is read with getString, so integer
			// values come back as text such as "3", and a NULL column gives null.
			while (cursor.moveToNext()) {
				String active = cursor.getString(cursor
						.getColumnIndex("active"));
				String createTime = cursor.getString(cursor
						.getColumnIndex("createTime"));
				String device = cursor.getString(cursor
						.getColumnIndex("device"));
				String email = cursor.getString(cursor.getColumnIndex("email"));
				String endTime = cursor.getString(cursor
						.getColumnIndex("endTime"));
				String friendsName = cursor.getString(cursor
						.getColumnIndex("friendsName"));
				String icon = cursor.getString(cursor.getColumnIndex("icon"));
				String id = cursor.getString(cursor.getColumnIndex("id"));

				String kid = cursor.getString(cursor.getColumnIndex("kid"));
				String loginStatus = cursor.getString(cursor
						.getColumnIndex("loginStatus"));
				String loginTime = cursor.getString(cursor
						.getColumnIndex("loginTime"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String nickname = cursor.getString(cursor
						.getColumnIndex("nickname"));
				String organizationName = cursor.getString(cursor
						.getColumnIndex("organizationName"));
				String phone = cursor.getString(cursor.getColumnIndex("phone"));
				String roleId = cursor.getString(cursor
						.getColumnIndex("roleId"));
				String roleName = cursor.getString(cursor
						.getColumnIndex("roleName"));
				String schemaId = cursor.getString(cursor
						.getColumnIndex("schemaId"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String signature = cursor.getString(cursor
						.getColumnIndex("signature"));
				String twoCode = cursor.getString(cursor
						.getColumnIndex("twoCode"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String updateTime = cursor.getString(cursor
						.getColumnIndex("updateTime"));

				GroupContact entity = new GroupContact();
				// groupId comes from the parameter instead of the cursor; this holds only because
				// the where clause limits rows to that groupId.
				entity.setGroupId(groupId);
				entity.setActive(active);
				entity.setCreateTime(createTime);
				entity.setDevice(device);
				entity.setEmail(email);
				entity.setEndTime(endTime);
				entity.setFriendsName(friendsName);
				entity.setIcon(icon);
				entity.setId(id);
				entity.setKid(kid);
				entity.setLoginStatus(loginStatus);
				entity.setLoginTime(loginTime);
				entity.setName(name);
				entity.setNickname(nickname);
				entity.setOrganizationName(organizationName);
				entity.setPhone(phone);
				entity.setRoleId(roleId);
				entity.setRoleName(roleName);
				entity.setSchemaId(schemaId);
				entity.setSex(sex);
				entity.setSignature(signature);
				entity.setTwoCode(twoCode);
				entity.setType(type);
				entity.setUpdateTime(updateTime);
				list.add(entity);
			}
			// These closes run only when no exception occurs; if one is thrown mid-loop, the catch
			// falls through and the rows added so far are returned.
			cursor.close();
			sq.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The list is created before the try, so the result is never null, at worst empty.
		return list;
	}

	/**
	 * Deletes every groupContact row for userId and returns how many were removed; 0 means none
	 * matched or the delete threw.
	 */
	public int DelectAllByUserId(Context context, String userId) {
		int resDate = 0;
		try {
			DatabaseHelper db = new DatabaseHelper(context,
					DatabaseHelper.DatabaseName);
			SQLiteDatabase sq = db.getWritableDatabase();
			resDate = sq.delete("groupContact", "userId=?", new String[] {
					userId });
			sq.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resDate;
	}

}
