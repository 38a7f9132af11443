/*
 * Status response with two UserSimpleInfo lists, userlist and delUserList, both starting empty. It
 * has the same shape as JsonResultFriend but without that class's table mapping and _id key.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 * 用户信息列表JSON实体类
 * 
 *
 */
public class JsonUserSimpleInfoList extends JsonStatus {

	private ArrayList<UserSimpleInfo> userlist = new ArrayList<UserSimpleInfo>();
	private ArrayList<UserSimpleInfo> delUserList = new ArrayList<UserSimpleInfo>();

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
