/*
 * Groups database items under one category and keeps two names for it, one for the server and one
 * for the client. itemArray starts as an empty list, so getItemArray returns null only after
 * setItemArray(null).
 */
package com.message.ui.models;

import java.util.ArrayList;

public class DataBaseClassification {
	private String categoryServerName;
	private String categoryClientName;
	private ArrayList<DataBaseItem> itemArray=new ArrayList<DataBaseItem>();

	public String getCategoryServerName() {
		return categoryServerName;
	}

	public void setCategoryServerName(String categoryServerName) {
		this.categoryServerName = categoryServerName;
	}

	public String getCategoryClientName() {
		return categoryClientName;
	}

	public void setCategoryClientName(String categoryClientName) {
		this.categoryClientName = categoryClientName;
	}

	public ArrayList<DataBaseItem> getItemArray() {
		return itemArray;
	}

	public void setItemArray(ArrayList<DataBaseItem> itemArray) {
		this.itemArray = itemArray;
	}

	@Override
	public String toString() {
		// The itemArray part is printed through ArrayList's formatting, which calls each
		// DataBaseItem's own toString inside the brackets.
		return "DataBaseClassification [categoryServerName="
				+ categoryServerName + ", categoryClientName="
				+ categoryClientName + ", itemArray=" + itemArray + "]";
	}

}
