/*
 * Status response carrying a list of departments and a list of deleted departments, both starting
 * empty.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 * 
 * 组织架构列表JSON实体类
 */
public class JsonOrganizationStructList extends JsonStatus {

	private ArrayList<OrganizationStruct> delDepName = new ArrayList<OrganizationStruct>();
	/**
	 * Unlike JsonOrganizationStruct, depName here is a list, so the same key must arrive as a JSON
	 * array rather than as an object.
	 */
	private ArrayList<OrganizationStruct> depName = new ArrayList<OrganizationStruct>();

	public ArrayList<OrganizationStruct> getDelDepName() {
		return delDepName;
	}

	public void setDelDepName(ArrayList<OrganizationStruct> delDepName) {
		this.delDepName = delDepName;
	}

	public ArrayList<OrganizationStruct> getDepName() {
		return depName;
	}

	public void setDepName(ArrayList<OrganizationStruct> depName) {
		this.depName = depName;
	}

}
