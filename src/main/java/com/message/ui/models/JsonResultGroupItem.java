/*
 * Status response carrying the group list in groupitem and removed groups in delGroupItem, both
 * starting empty.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 * 群聊列表JSON实体类
 * 
 *
 */
public class JsonResultGroupItem extends JsonStatus {

	/**
	 * The JSON keys come from the accessors: "groupitem" in lowercase and "delGroupItem" in camel
	 * case.
	 */
	private ArrayList<GroupItem> groupitem = new ArrayList<GroupItem>();
	private ArrayList<GroupItem> delGroupItem = new ArrayList<GroupItem>();

	public ArrayList<GroupItem> getGroupitem() {
		return groupitem;
	}

	public void setGroupitem(ArrayList<GroupItem> groupitem) {
		this.groupitem = groupitem;
	}

	public ArrayList<GroupItem> getDelGroupItem() {
		return delGroupItem;
	}

	public void setDelGroupItem(ArrayList<GroupItem> delGroupItem) {
		this.delGroupItem = delGroupItem;
	}

}
