/*
 * Plain pair of an integer id and a name string.
 */
package com.dorbelor.pm.model;

public class ShopTypeInfo {

	public int id;
	public String name;
}
