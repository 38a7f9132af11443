/*
 * Holds ActInfo items in three separate lists named newacts, oldacts and notacts.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ActInfo;

import java.util.ArrayList;

public class RqMyActListInfo {
    public ArrayList<ActInfo> newacts;
    public ArrayList<ActInfo> oldacts;
    public ArrayList<ActInfo> notacts;
}
