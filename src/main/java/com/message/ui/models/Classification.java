package com.message.ui.models;

/**
 * 数据分类: one category of the data-collection tree, as DataCollectionUtil formats it.
 */
public class Classification {
	private String categoryName;
	/** The category's code; its icon is assets image/<code>.png. */
	private String currentCategoryCode;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCurrentCategoryCode() {
		return currentCategoryCode;
	}

	public void setCurrentCategoryCode(String currentCategoryCode) {
		this.currentCategoryCode = currentCategoryCode;
	}
}
