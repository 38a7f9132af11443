package com.message.ui.models;

/**
 * One column of a data-collection record: the server's column name and its value.
 */
public class Columns {
	private String serverColumnName;
	private String itemData;

	public String getServerColumnName() {
		return serverColumnName;
	}

	public void setServerColumnName(String serverColumnName) {
		this.serverColumnName = serverColumnName;
	}

	public String getItemData() {
		return itemData;
	}

	public void setItemData(String itemData) {
		this.itemData = itemData;
	}
}
