/*
 * Carries a list of ScoreBean entries, named tickets, with paging integers pages and pageid.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ScoreBean;

import java.util.ArrayList;

/**
 * 奖券模型
 */
public class RqScoreList {
    public ArrayList<ScoreBean> tickets;
    public int pages;
    public int pageid;

}
