/*
 * Holds one contact row as plain text. Each field is a String that xUtils maps through @Column to
 * a column of the same name, with a getter and setter apiece and no logic, checks or defaults, so
 * every field reads null until set.
 */
package com.message.ui.models;

import com.lidroid.xutils.db.annotation.Column;

import java.io.Serializable;

/**
 * 通讯录联系人: the fields common to group and department contacts, all text as the contact
 * tables store them.
 */
public class Contact implements Serializable {
	/**
	 * Declared explicitly so Java serialization does not derive the value from the class shape;
	 * adding a field keeps old serialized contacts readable, with the new field coming back null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each annotation names the stored column; renaming a field while keeping its annotation
	 * string leaves the table unchanged.
	 */
	@Column(column = "active")
	private String active;

	@Column(column = "createTime")
	private String createTime;

	@Column(column = "device")
	private String device;

	@Column(column = "email")
	private String email;

	@Column(column = "endTime")
	private String endTime;

	@Column(column = "friendsName")
	private String friendsName;

	@Column(column = "icon")
	private String icon;

	/**
	 * Held as text like every other field; callers that need a number must parse it.
	 */
	@Column(column = "id")
	private String id;

	@Column(column = "kid")
	private String kid;

	/**
	 * Login status and times are kept as the text the table holds; any numeric or time comparison
	 * needs parsing by the caller.
	 */
	@Column(column = "loginStatus")
	private String loginStatus;

	@Column(column = "loginTime")
	private String loginTime;

	@Column(column = "name")
	private String name;

	@Column(column = "nickname")
	private String nickname;

	@Column(column = "organizationName")
	private String organizationName;

	@Column(column = "phone")
	private String phone;

	@Column(column = "roleId")
	private String roleId;

	@Column(column = "roleName")
	private String roleName;

	@Column(column = "schemaId")
	private String schemaId;

	@Column(column = "sex")
	private String sex;

	@Column(column = "signature")
	private String signature;

	@Column(column = "twoCode")
	private String twoCode;

	/**
	 * A text type; no set of allowed values is enforced here.
	 */
	@Column(column = "type")
	private String type;

	@Column(column = "updateTime")
	private String updateTime;

	/**
	 * The only constructor takes nothing; instances are filled field by field through the setters.
	 */
	public Contact() {
	}

	/**
	 * Getters hand back the stored reference as is, so a field never set returns null rather than
	 * "".
	 */
	public String getActive() {
		return active;
	}

	/**
	 * Setters accept any value, null included, with no trimming or validation.
	 */
	public void setActive(String active) {
		this.active = active;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getFriendsName() {
		return friendsName;
	}

	public void setFriendsName(String friendsName) {
		this.friendsName = friendsName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKid() {
		return kid;
	}

	public void setKid(String kid) {
		this.kid = kid;
	}

	public String getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(String loginStatus) {
		this.loginStatus = loginStatus;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getTwoCode() {
		return twoCode;
	}

	public void setTwoCode(String twoCode) {
		this.twoCode = twoCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
