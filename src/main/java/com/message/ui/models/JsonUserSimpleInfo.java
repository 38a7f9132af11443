/*
 * Status response wrapping one user's profile, which starts as an empty UserSimpleInfo rather than
 * null.
 */
package com.message.ui.models;

/**
 * 用户信息JSON实体类
 * 
 *
 */
public class JsonUserSimpleInfo extends JsonStatus {

	private UserSimpleInfo usersimpleinfo = new UserSimpleInfo();

	public UserSimpleInfo getUsersimpleinfo() {
		return usersimpleinfo;
	}

	public void setUsersimpleinfo(UserSimpleInfo usersimpleinfo) {
		this.usersimpleinfo = usersimpleinfo;
	}

}
