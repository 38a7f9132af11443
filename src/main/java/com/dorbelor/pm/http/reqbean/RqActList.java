/*
 * Carries a list of ActInfo items with two paging integers, pages and pageid.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ActInfo;

import java.util.ArrayList;

public class RqActList {
    public ArrayList<ActInfo> acts;
    public int pages;
    public int pageid;
}
