/*
 * Status response with group members and removed members. Because the entries are GroupUser
 * objects, each one carries its group id and group remark along with the user profile. Both lists
 * start empty.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 * 群聊成员列表JSON实体类
 * 
 *
 */
public class JsonResultGroupUserList extends JsonStatus {

	private ArrayList<GroupUser> userlist = new ArrayList<GroupUser>();
	private ArrayList<GroupUser> delUserList = new ArrayList<GroupUser>();

	public ArrayList<GroupUser> getUserlist() {
		return userlist;
	}

	public void setUserlist(ArrayList<GroupUser> userlist) {
		this.userlist = userlist;
	}

	public ArrayList<GroupUser> getDelUserList() {
		return delUserList;
	}

	public void setDelUserList(ArrayList<GroupUser> delUserList) {
		this.delUserList = delUserList;
	}

}
