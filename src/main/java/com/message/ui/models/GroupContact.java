/*
 * Extends Contact with a group id, stored in the "groupContact" table.
 */
package com.message.ui.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 通讯录群组好友列表
 *
 */
@Table(name = "groupContact")
public class GroupContact extends Contact {
	@Column(column = "groupId")
	private int groupId;

	/**
	 * The field is an int, but this getter widens it to long while the setter still takes an int.
	 */
	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
}
