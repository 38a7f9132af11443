/*
 * Carries PearlInfo items with the paging integers pageid and pages.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.PearlInfo;

import java.util.ArrayList;

public class RqPearlsInfo {
    public int pageid;
    public int pages;
    public ArrayList<PearlInfo> pearls;
}
