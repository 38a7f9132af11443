/*
 * Describes one field of a database category: its server-side name, its client-side name, a data
 * type held as a string, and the client names of the values that can be chosen.
 * chooseDataClientName starts empty rather than null, so callers can add to it right away.
 */
package com.message.ui.models;

import java.util.ArrayList;

public class DataBaseItem {
	private String itemServerName;
	private String itemClientName;
	private String itemDataType;
	private ArrayList<String> chooseDataClientName=new ArrayList<String>();
	public String getItemServerName() {
		return itemServerName;
	}
	public void setItemServerName(String itemServerName) {
		this.itemServerName = itemServerName;
	}
	public String getItemClientName() {
		return itemClientName;
	}
	public void setItemClientName(String itemClientName) {
		this.itemClientName = itemClientName;
	}
	public String getItemDataType() {
		return itemDataType;
	}
	public void setItemDataType(String itemDataType) {
		this.itemDataType = itemDataType;
	}
	public ArrayList<String> getChooseDataClientName() {
		return chooseDataClientName;
	}
	public void setChooseDataClientName(ArrayList<String> chooseDataClientName) {
		this.chooseDataClientName = chooseDataClientName;
	}
	@Override
	public String toString() {
		// Prints all four fields; the choice list appears in ArrayList form, for example [a, b]
		// for two entries.
		return "DataBaseItem [itemServerName=" + itemServerName
				+ ", itemClientName=" + itemClientName + ", itemDataType="
				+ itemDataType + ", chooseDataClientName="
				+ chooseDataClientName + "]";
	}
}
