/*
 * Status response carrying a single department in depName and a list of deleted departments in
 * delDepName. Both start non-null, an empty OrganizationStruct and an empty list, until a setter
 * replaces them.
 */
package com.message.ui.models;

import java.util.ArrayList;

/**
 *
 * 组织架构JSON实体类
 */
public class JsonOrganizationStruct extends JsonStatus {

	private ArrayList<OrganizationStruct> delDepName = new ArrayList<OrganizationStruct>();
	/**
	 * Despite its name, depName holds a whole OrganizationStruct rather than a name string.
	 */
	private OrganizationStruct depName = new OrganizationStruct();

	public ArrayList<OrganizationStruct> getDelDepName() {
		return delDepName;
	}

	public void setDelDepName(ArrayList<OrganizationStruct> delDepName) {
		this.delDepName = delDepName;
	}

	public OrganizationStruct getDepName() {
		return depName;
	}

	public void setDepName(OrganizationStruct depName) {
		this.depName = depName;
	}


}
