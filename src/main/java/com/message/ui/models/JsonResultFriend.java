/*
 * Status response carrying the friend list and a list of removed friends as UserSimpleInfo
 * entries. The class is also mapped to the "JsonResultFriend" table with its own key.
 */
package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;

/**
 * 通讯录好友列表JSON实体类
 * 
 *
 */
@Table(name = "JsonResultFriend")
public class JsonResultFriend extends JsonStatus {
	/**
	 * _id is the table key. serialize=false and deserialize=false keep fastjson from writing or
	 * reading it, so it has a value only through the database or set_id.
	 */
	@JSONField(name = "_id" , serialize = false,deserialize = false)
	@Id
	@Column(column = "_id")
	private long _id;

	private ArrayList<UserSimpleInfo> userlist = new ArrayList<UserSimpleInfo>();
	private ArrayList<UserSimpleInfo> delUserList = new ArrayList<UserSimpleInfo>();

	@Override
	public long get_id() {
		return _id;
	}

	@Override
	public void set_id(long _id) {
		this._id = _id;
	}

	public ArrayList<UserSimpleInfo> getUserlist() {
		return userlist;
	}

	public void setUserlist(ArrayList<UserSimpleInfo> userlist) {
		this.userlist = userlist;
	}

	public ArrayList<UserSimpleInfo> getDelUserList() {
		return delUserList;
	}

	public void setDelUserList(ArrayList<UserSimpleInfo> delUserList) {
		this.delUserList = delUserList;
	}

}
