/*
 * Models one row of an activity list as public fields mapped to xUtils columns, with a plain
 * getter and setter for each of its 22 fields. Besides activity data, mType holds one of the TYPE_
 * codes and tagName a label, and a new object starts as TYPE_ITEM_NOSTART with empty tagName and
 * regtime. The class has no @Table of its own; ActInfo_ActList extends it to give these columns a
 * table and copies every field through these accessors, so a field added here needs a matching
 * copy step there.
 */
package com.dorbelor.pm.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

/**
 * mType defaults to TYPE_ITEM_NOSTART (0), so an entry whose type is never set counts as not
 * started rather than as a tag (3).
 */
public class ActInfo {
    /**
     * 报名未开始
     */
    public static final int TYPE_ITEM_NOSTART = 0;
    /**
     * 报名中
     */
    public static final int TYPE_ITEM_START = 1;

    /**
     * 老的项目，说明报名已经过期了
     */
    public static final int TYPE_ITEM_OLD = 2;

    /**
     * 标签
     */
    public static final int TYPE_TAG = 3;
    /**
     * 数据库中id
     */
    @Id
    @Column(column = "_id")
    @JSONField(name = "_id", deserialize = false, serialize = false)
    public int _id;
    /**
     * 列表项类型
     */
    @Column(column = "mType")
    public int mType = TYPE_ITEM_NOSTART;
    /**
     * 标签名称
     */
    @Column(column = "tagName")
    public String tagName = "";

    /** 活动id */
    @Column(column = "actid")
    public int actid;
    /** 活动名称 */
    @Column(column = "actname")
    public String actname;
    /** 活动时间 */
    @Column(column = "acttime")
    public String acttime;
    /**
     * 0,未报名
     * 1已经报名，报名可被看到
     * 2报名状态,报名审核通过，即可以去签到、签退、开始、关闭活动（状态合为2）
     * 3报名状态，被拒，待定，活动失效
     * 6已签到
     * 7已签退
     */
    @Column(column = "regstatus")
    public int regstatus;
    /** 是否已经评论 已经评论后不可再次评论 */
    @Column(column = "alreadycomment")
    public int alreadycomment;
    /**
     * vstatus and reg_check_status share names and int types with ActDetailInfo's columns but are
     * stored separately; nothing here copies between them.
     */
    @Column(column = "vstatus")
    public int vstatus;
    @Column(column = "reg_check_status")
    public int reg_check_status;
    /**
     * Three time strings live side by side here, acttime, actstarttime and starttime; none is
     * parsed or checked against another.
     */
    @Column(column = "actstarttime")
    public String actstarttime;

    /** 活动图片 */
    @Column(column = "actpic")
    public String actpic;

    /** 是否显示点赞 */
    @Column(column = "nice")
    public int nice;

    /** 活动状态，1进行中 2结束 */
    @Column(column = "actstatus")
    public int actstatus;
    @Column(column = "pass")
    public int pass;
    @Column(column = "starttime")
    public String starttime;
    @Column(column = "actdetails")
    public String actdetails;
    /**
     * Kept without the totalscore column that ActDetailInfo pairs with it.
     */
    @Column(column = "scoreusernum")
    public int scoreusernum;
    @Column(column = "flag")
    public int flag;
    /**
     * 线上活动 （r_online）是否允许进入活动，1可以；0不可以
     */
    @Column(column = "enter")
    public int enter;
    /** 活动归属 */
    @Column(column = "belong")
    public String belong;
    /**
     * Starts as "" like tagName, so getRegtime returns non-null on a new object, while actname,
     * acttime and the other text columns start as null.
     */
    @Column(column = "regtime")
    public String regtime = "";

    /**
     * Returns 0 for an object filled only by fastjson, since _id is excluded from deserialization
     * and keeps its int default.
     */
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
    public int getActid() {
        return actid;
    }
    public void setActid(int actid) {
        this.actid = actid;
    }
    public String getActname() {
        return actname;
    }
    public void setActname(String actname) {
        this.actname = actname;
    }
    public String getActtime() {
        return acttime;
    }
    public void setActtime(String acttime) {
        this.acttime = acttime;
    }
    public int getAlreadycomment() {
        return alreadycomment;
    }
    public void setAlreadycomment(int alreadycomment) {
        this.alreadycomment = alreadycomment;
    }
    public int getVstatus() {
        return vstatus;
    }
    public void setVstatus(int vstatus) {
        this.vstatus = vstatus;
    }
    public int getReg_check_status() {
        return reg_check_status;
    }
    public void setReg_check_status(int reg_check_status) {
        this.reg_check_status = reg_check_status;
    }
    public String getActstarttime() {
        return actstarttime;
    }
    public void setActstarttime(String actstarttime) {
        this.actstarttime = actstarttime;
    }
    public String getActpic() {
        return actpic;
    }
    public void setActpic(String actpic) {
        this.actpic = actpic;
    }
    public int getNice() {
        return nice;
    }
    public void setNice(int nice) {
        this.nice = nice;
    }
    public int getActstatus() {
        return actstatus;
    }
    public void setActstatus(int actstatus) {
        this.actstatus = actstatus;
    }
    public int getPass() {
        return pass;
    }
    public void setPass(int pass) {
        this.pass = pass;
    }
    public String getStarttime() {
        return starttime;
    }
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
    public String getActdetails() {
        return actdetails;
    }
    public void setActdetails(String actdetails) {
        this.actdetails = actdetails;
    }
    public int getScoreusernum() {
        return scoreusernum;
    }
    public void setScoreusernum(int scoreusernum) {
        this.scoreusernum = scoreusernum;
    }
    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }
    public int getEnter() {
        return enter;
    }
    public void setEnter(int enter) {
        this.enter = enter;
    }
    /**
     * The note lists 0 to 3, 6 and 7 only, a shorter set than ActDetailInfo.regstatus; the setter
     * accepts any int.
     */
    public int getRegstatus() {
        return regstatus;
    }
    public void setRegstatus(int regstatus) {
        this.regstatus = regstatus;
    }
    public String getBelong() {
        return belong;
    }
    public void setBelong(String belong) {
        this.belong = belong;
    }
    /**
     * The lower-case m in getmType and setmType is the spelling ActInfo_ActList calls, so renaming
     * them breaks that copy.
     */
    public int getmType() {
        return mType;
    }
    public void setmType(int mType) {
        this.mType = mType;
    }
    public String getTagName() {
        return tagName;
    }
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
    public String getRegtime() {
        return regtime;
    }
    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }
}
