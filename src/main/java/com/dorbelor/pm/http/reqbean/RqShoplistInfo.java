/*
 * Carries ShopInfo items, named dealers, with the paging integers pageid and pages.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ShopInfo;

import java.util.ArrayList;

public class RqShoplistInfo {
    public int pageid;
    public int pages;
    public ArrayList<ShopInfo> dealers;
}
