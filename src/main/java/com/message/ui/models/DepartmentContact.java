/*
 * Extends Contact with the id of the department the contact belongs to, and stores it in the
 * "departmentContact" table.
 */
package com.message.ui.models;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 通讯录部门好友列表
 *
 */
@Table(name = "departmentContact")
public class DepartmentContact extends Contact implements Serializable {
	/**
	 * A fixed serialVersionUID stops Java serialization from deriving one from the class layout.
	 */
	private static final long serialVersionUID = -6487986507466905874L;
	@Column(column = "departmentId")
	private int departmentId;
	@Transient
	private String sortLetters; // 显示数据拼音的首字母

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

}
