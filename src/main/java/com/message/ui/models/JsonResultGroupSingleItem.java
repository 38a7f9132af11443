/*
 * Status response wrapping one group's information, which starts as an empty GroupItem rather than
 * null.
 */
package com.message.ui.models;

/**
 * 群聊信息JSON实体类
 * 
 *
 */
public class JsonResultGroupSingleItem extends JsonStatus {

	private GroupItem groupInfo = new GroupItem();

	public GroupItem getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupItem groupInfo) {
		this.groupInfo = groupInfo;
	}

}
