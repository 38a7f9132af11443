/*
 * Carries CommentInfo items alongside the paging integers pages and pageid.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.CommentInfo;

import java.util.ArrayList;

public class RqCommentsInfo {
    public int pages;
    public int pageid;
    public ArrayList<CommentInfo> comments;
}
