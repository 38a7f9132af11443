/*
 * Status response carrying two OrganizationStructUser lists, userlist and delUserList, each
 * starting empty.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 * 
 * 组织架构用户列表JSON实体类
 */
public class JsonOrganizationStructUserList extends JsonStatus {

	private ArrayList<OrganizationStructUser> userlist = new ArrayList<OrganizationStructUser>();
	/**
	 * fastjson derives key names from the accessors, so the keys are "userlist", all lowercase,
	 * and "delUserList", in camel case. The incoming JSON has to use those exact spellings.
	 */
	private ArrayList<OrganizationStructUser> delUserList = new ArrayList<OrganizationStructUser>();

	public ArrayList<OrganizationStructUser> getUserlist() {
		return userlist;
	}

	public void setUserlist(ArrayList<OrganizationStructUser> userlist) {
		this.userlist = userlist;
	}

	public ArrayList<OrganizationStructUser> getDelUserList() {
		return delUserList;
	}

	public void setDelUserList(ArrayList<OrganizationStructUser> delUserList) {
		this.delUserList = delUserList;
	}

}
