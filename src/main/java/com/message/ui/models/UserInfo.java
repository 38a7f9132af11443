package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * The signed-in user: the public profile of UserSimpleInfo plus the bound phone and the privacy
 * switches (isFind and isView: 0 on; isVerify: 1 on).
 */
@Table(name = "UserInfo")
public class UserInfo extends UserSimpleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(column = "bindPhone")
	@JSONField(name = "bindPhone")
	private String bindPhone = "";

	/** Whether others may find me by my phone number. */
	@Column(column = "isFind")
	@JSONField(name = "isFind")
	private int isFind;

	/** Whether adding me as a friend needs my consent. */
	@Column(column = "isVerify")
	@JSONField(name = "isVerify")
	private int isVerify;

	/** Whether others may see my details. */
	@Column(column = "isView")
	@JSONField(name = "isView")
	private int isView;

	public UserInfo() {
	}

	public String getBindPhone() {
		return bindPhone;
	}

	public void setBindPhone(String bindPhone) {
		this.bindPhone = bindPhone;
	}

	public int getIsFind() {
		return isFind;
	}

	public void setIsFind(int isFind) {
		this.isFind = isFind;
	}

	public int getIsVerify() {
		return isVerify;
	}

	public void setIsVerify(int isVerify) {
		this.isVerify = isVerify;
	}

	public int getIsView() {
		return isView;
	}

	public void setIsView(int isView) {
		this.isView = isView;
	}
}
