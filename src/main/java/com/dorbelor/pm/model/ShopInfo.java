/*
 * Carries one shop's fields for the list and detail screens. It is Serializable so it can travel
 * as an Intent extra, as the search list passes it.
 */
package com.dorbelor.pm.model;

import java.io.Serializable;

/**
 * 商家信息 (funid 20/21 dealers)
 */
public class ShopInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String pic;
	public String address;
	public String phonenum;
	public String sellinginfo;
	public String details;
	public double longitude;
	public double latitude;
	/** 评分 0-100 */
	public int score;
	public String distance;

	public String getPic() {
		return pic;
	}
}
