/*
 * Groups an activity's details, a join flag and a VactData record in one bean.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.model.VactData;

public class RqActDetailInfo {
    /**
     * 活动详情
     */
    public ActDetailInfo actDetailInfo;

    /**
     * 是否已经报名 1已经报名
     */
    public int hasjoin;
    public VactData vactdata;

}
