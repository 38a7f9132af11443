/*
 * Status response wrapping one organisation user. The field starts as an empty
 * OrganizationStructUser rather than null, so the getter does not return null until null is set.
 */
package com.message.ui.models;

/**
 * 
 * 组织架构用户信息JSON实体类
 */
public class JsonOrganizationStructUser extends JsonStatus {

	private OrganizationStructUser organizationStructUser = new OrganizationStructUser();

	public OrganizationStructUser getOrganizationStructUser() {
		return organizationStructUser;
	}

	public void setOrganizationStructUser(OrganizationStructUser organizationStructUser) {
		this.organizationStructUser = organizationStructUser;
	}

}
