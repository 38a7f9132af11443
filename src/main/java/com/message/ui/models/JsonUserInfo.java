/*
 * Adds the user profile to the status fields; userinfo starts as an empty UserInfo rather than
 * null.
 */
package com.message.ui.models;

/**
 * 我的信息JSON实体类 (reply of getmyinfo)
 */
public class JsonUserInfo extends JsonStatus {

	private UserInfo userinfo = new UserInfo();

	public UserInfo getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserInfo userinfo) {
		this.userinfo = userinfo;
	}
}
