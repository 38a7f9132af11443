/*
 * Holds one showcase category's id and name, with plain getters.
 */
package com.dorbelor.pm.model;

/**
 * 风采展示分类 (funid 23 pearltypes)
 */
public class PearlTypeInfo {

	public int id;
	public String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
