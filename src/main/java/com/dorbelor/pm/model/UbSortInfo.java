/*
 * Plain holder of a type id, sort name, sort id and icon id.
 */
package com.dorbelor.pm.model;

public class UbSortInfo {

	public String typeid;
	public String sortname;
	public int sortid;
	public int iconId;
}
