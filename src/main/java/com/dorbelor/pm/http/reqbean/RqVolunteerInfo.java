/*
 * Bundles volunteer data, a VolunteerInfo, a VactData record, a join flag and activity details in
 * one bean; the integer datatype selects which of these a reader should treat as meaningful.
 */
package com.dorbelor.pm.http.reqbean;

import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.model.VactData;
import com.dorbelor.pm.model.VolunteerDataInfo;
import com.dorbelor.pm.model.VolunteerInfo;

public class RqVolunteerInfo {
    /**
     * 志愿者信息
     */
    public VolunteerDataInfo volunteerData;
    /**
     * 如果:【datatype为1】则：志愿者信息
     * 【datatype为2和3】则：基本信息
     */
    public VolunteerInfo volunteerinfo;
    /**
     * 【datatype为2和3】则：时长信息
     */
    public VactData vactdata;
    /**
     * 数据类型1(志愿者信息)2（时长信息）3（响铃分享转发时）
     */
    public int datatype;
    /**
     * 是否已经报名 1已经报名
     */
    public int hasjoin;
    /**
     * 活动详情
     */
    public ActDetailInfo actDetailInfo;
}
