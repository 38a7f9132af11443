package com.message.ui.models;

import java.util.List;

/**
 * 群组 as the mygroup table keeps it, with its members. The creator's id is one value:
 * GroupDAL reads it into setUserId and writes it from getCreateUserId.
 */
public class Group {
	private int id;
	private String createTime;
	private int groupId;
	private int groupNumber;
	private String name;
	private String createName;
	private String description;
	private String status;
	private String userId;
	private String updateTime;
	private List<GroupContact> list;

	public void setId(int id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The creator's user id: the same value as getUserId.
	 */
	public String getCreateUserId() {
		return userId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setList(List<GroupContact> list) {
		this.list = list;
	}
}
