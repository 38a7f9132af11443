package com.message.ui.models;

import java.util.ArrayList;

/**
 * Top-level description of one database: its name, its client name, a category keyword and its
 * categories. Each DataBaseClassification in classification holds DataBaseItem entries, giving a
 * three-level database, category, item structure. classification starts empty.
 */
public class JsonResultDataBaseClassification {

	private String databaseName;
	private String clientName;
	private String categoryKeyword;
	private ArrayList<DataBaseClassification> classification=new ArrayList<DataBaseClassification>();
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public String getCategoryKeyword() {
		return categoryKeyword;
	}
	public void setCategoryKeyword(String categoryKeyword) {
		this.categoryKeyword = categoryKeyword;
	}
	public ArrayList<DataBaseClassification> getClassification() {
		return classification;
	}
	public void setClassification(ArrayList<DataBaseClassification> classification) {
		this.classification = classification;
	}
	@Override
	public String toString() {
		// Prints databaseName, clientName and classification, nesting each category's and item's
		// own toString. categoryKeyword is not included.
		return "JsonResultDataBase [databaseName=" + databaseName
				+ ", clientName=" + clientName + ", classification="
				+ classification + "]";
	}

}
