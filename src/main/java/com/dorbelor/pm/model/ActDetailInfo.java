/*
 * Models the full record of one activity, including the current user's standing in it, as public
 * fields that double as xUtils columns, each @Column named exactly like its field. Every instance
 * field also has a plain getter and setter with no checks, so any int code or string, including
 * null, is stored as given. The _id key is marked for fastjson to skip on both read and write, so
 * it is set only through the database side or set_id. Times and counts such as neednum and cost
 * are kept as raw strings, and several status codes are ints whose meanings live in the field
 * notes.
 */
package com.dorbelor.pm.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * Stores rows in the ActDetailInfo table. The TYPE_ constants below use 0 to 3 like ActInfo's, but
 * 0 and 1 carry different names there (NOSTART and START versus WAIT_AUDIT and NEW), so a code
 * must be read against the class it came from.
 */
@Table(name = "ActDetailInfo")
public class ActDetailInfo implements Serializable {

    /**
     * 待审核
     */
    public static final int TYPE_ITEM_WAIT_AUDIT = 0;
    /**
     * 新的项目
     */
    public static final int TYPE_ITEM_NEW = 1;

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
     * Int key of the activity; ActInfo has an actid column of the same name and type, while _id is
     * only the local row key.
     */
    @Column(column = "actid")
    public int actid;

    @Column(column = "acttype")
    public String acttype;

    @Column(column = "actname")
    public String actname;

    /**
     * Start and end are kept as unparsed strings; nothing here checks their format or that the end
     * follows the start.
     */
    @Column(column = "actstarttime")
    public String actstarttime;

    @Column(column = "actendtime")
    public String actendtime;

    @Column(column = "actarea")
    public String actarea;

    @Column(column = "actplace")
    public String actplace;

    /**
     * Like the other time fields these are plain strings, so any comparison needs parsing by the
     * reader.
     */
    @Column(column = "regstime")
    public String regstime;

    @Column(column = "regetime")
    public String regetime;

    @Column(column = "actpic")
    public String actpic;

    /**
     * 0非线上活动，1 线上活动
     */
    @Column(column = "online")
    public int online;

    /**
     * 0 不需要位置信息 1 需要位置信息
     */
    @Column(column = "needpos")
    public int needpos;

    @Column(column = "actcity")
    public String actcity;

    @Column(column = "sexlimit")
    public String sexlimit;

    /**
     * neednum is a String while currentregnum below is an int, so comparing them needs a parse
     * first, and Integer.parseInt throws NumberFormatException on null or non-numeric text.
     */
    @Column(column = "neednum")
    public String neednum;

    @Column(column = "cost")
    public String cost;

    @Column(column = "currentregnum")
    public int currentregnum;

    @Column(column = "weburl")
    public String weburl;

    @Column(column = "actdimencode")
    public String actdimencode;

    @Column(column = "actstatus")
    public int actstatus;

    @Column(column = "captainname")
    public String captainname;

    @Column(column = "captainphone")
    public String captainphone;

    @Column(column = "limitjoin")
    public int limitjoin;

    /**
     * Free text kept as a single string; this class sets no length limit.
     */
    @Column(column = "actdetails")
    public String actdetails;

    /**
     * endtime and starttime are separate columns from actendtime and actstarttime; both pairs are
     * stored and no code here keeps them in step.
     */
    @Column(column = "endtime")
    public String endtime;

    @Column(column = "starttime")
    public String starttime;

    @Column(column = "pass")
    public int pass;

    @Column(column = "nice")
    public int nice;

    @Column(column = "flagnice")
    public int flagnice;

    @Column(column = "qd")
    public int qd;

    @Column(column = "qt")
    public int qt;

    @Column(column = "flag")
    public int flag;

    /**
     * Both are ints, so an average taken as totalscore / scoreusernum drops the fraction (9 / 2
     * gives 4) and throws ArithmeticException when scoreusernum is 0.
     */
    @Column(column = "totalscore")
    public int totalscore;

    @Column(column = "scoreusernum")
    public int scoreusernum;

    /**
     * Both default to 0.0, itself a valid coordinate, so a zero pair alone does not show that no
     * position was given; needpos holds whether a position is required.
     */
    @Column(column = "longitude")
    public double longitude;

    @Column(column = "latitude")
    public double latitude;

    // 是否已经评论 已经评论后不可再次评论
    // 1已评论 0未评论
    @Column(column = "comm")
    public int comm;

    /**
     * 活动草稿时间
     */
    @Column(column = "actDraftsTime")
    public String actDraftsTime;

    /**
     * 报名 0未超过报名人数 1报名人数超过
     */
    @Column(column = "registration")
    public int registration;

    /**
     * 0未报名 第一次报名0，报名未审核1**,报名审核通过2,报名审核被拒3,志愿者被活动管理员删除4(审核不通过),5活动关闭(异常),6已签到,7已签退8:待定,9活动关闭(人数满)
     */
    @Column(column = "regstatus")
    public int regstatus;

    /**
     * 活动归属 如我部 O 归属于一级 G V通
     */
    @Column(column = "belong")
    public String belong;

    /**
     * regstatus3审核未通过的原因；
     * 如果：
     * 0代表志愿者不存在、
     * 1 代表志愿者未实名、
     * 2代表志愿者不是注册状态、
     * 3 代表项目不是激活状态、
     * 4 代表报名数据信息错误、
     * 5代表活动不存在、
     * 6代表活动关闭、
     * 7 代表活动类型错误、
     * 8 代表时间冲突、
     * 9代表志愿者级别错误、
     * 10代表服务等级错误、
     * 11 代表志愿者性别错误
     */
    @Column(column = "reg_check_status")
    public int reg_check_status;

    /**
     * 用户志愿者状态
     * 0未认证 1已认证 2服务站审核中 3,注册中心审核中 4审核不通过(当需要认证的活动报名时判断，实名认证信息填写后或者审核失败重新变为未认证)
     */
    @Column(column = "vstatus")
    public int vstatus;

    /**
     * 线上活动 （r_online）是否允许进入活动，1可以；0不可以
     */
    @Column(column = "enter")
    public int enter;

    /**
     * 用户在活动中的角色号, 0普通用户 1活动管理员（负责人）2签到签退管理员3扫码志愿者
     */
    @Column(column = "role")
    public int role;

    /**
     * 用户在活动中状态（属于活动的）0未报名； 1待审核，已报名但未审核；2报名审核通过；3报名审核被拒；4活动被删除；
     * 5活动处于关闭状态（线上活动独有）；6已签到；7已签退；8待定（不做传递，只用于登录成功）；9.活动关闭(活动人数已满，不在报名)
     */
    @Column(column = "vactstatus")
    public int vactstatus;
    // 当前活动是否是可报名活动
    @Column(column = "pending")
    public int pending;


    /**
     * Returns 0 on a record that fastjson filled and nothing else touched, because _id is excluded
     * from deserialization and keeps its int default.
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
    public String getActtype() {
        return acttype;
    }
    public void setActtype(String acttype) {
        this.acttype = acttype;
    }
    public String getActname() {
        return actname;
    }
    public void setActname(String actname) {
        this.actname = actname;
    }
    public String getActstarttime() {
        return actstarttime;
    }
    public void setActstarttime(String actstarttime) {
        this.actstarttime = actstarttime;
    }
    public String getActendtime() {
        return actendtime;
    }
    public void setActendtime(String actendtime) {
        this.actendtime = actendtime;
    }
    public String getActarea() {
        return actarea;
    }
    public void setActarea(String actarea) {
        this.actarea = actarea;
    }
    public String getActplace() {
        return actplace;
    }
    public void setActplace(String actplace) {
        this.actplace = actplace;
    }
    public String getRegstime() {
        return regstime;
    }
    public void setRegstime(String regstime) {
        this.regstime = regstime;
    }
    public String getRegetime() {
        return regetime;
    }
    public void setRegetime(String regetime) {
        this.regetime = regetime;
    }
    public String getActpic() {
        return actpic;
    }
    public void setActpic(String actpic) {
        this.actpic = actpic;
    }
    public int getOnline() {
        return online;
    }
    public void setOnline(int online) {
        this.online = online;
    }
    public int getNeedpos() {
        return needpos;
    }
    public void setNeedpos(int needpos) {
        this.needpos = needpos;
    }
    public String getActcity() {
        return actcity;
    }
    public void setActcity(String actcity) {
        this.actcity = actcity;
    }
    public String getSexlimit() {
        return sexlimit;
    }
    public void setSexlimit(String sexlimit) {
        this.sexlimit = sexlimit;
    }
    public String getNeednum() {
        return neednum;
    }
    public void setNeednum(String neednum) {
        this.neednum = neednum;
    }
    public String getCost() {
        return cost;
    }
    public void setCost(String cost) {
        this.cost = cost;
    }
    public int getCurrentregnum() {
        return currentregnum;
    }
    public void setCurrentregnum(int currentregnum) {
        this.currentregnum = currentregnum;
    }
    public String getWeburl() {
        return weburl;
    }
    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }
    public String getActdimencode() {
        return actdimencode;
    }
    public void setActdimencode(String actdimencode) {
        this.actdimencode = actdimencode;
    }
    public int getActstatus() {
        return actstatus;
    }
    public void setActstatus(int actstatus) {
        this.actstatus = actstatus;
    }
    public String getCaptainname() {
        return captainname;
    }
    public void setCaptainname(String captainname) {
        this.captainname = captainname;
    }
    public String getCaptainphone() {
        return captainphone;
    }
    public void setCaptainphone(String captainphone) {
        this.captainphone = captainphone;
    }
    public int getLimitjoin() {
        return limitjoin;
    }
    public void setLimitjoin(int limitjoin) {
        this.limitjoin = limitjoin;
    }
    public String getActdetails() {
        return actdetails;
    }
    public void setActdetails(String actdetails) {
        this.actdetails = actdetails;
    }
    public String getEndtime() {
        return endtime;
    }
    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }
    public String getStarttime() {
        return starttime;
    }
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }
    public int getPass() {
        return pass;
    }
    public void setPass(int pass) {
        this.pass = pass;
    }
    public int getNice() {
        return nice;
    }
    public void setNice(int nice) {
        this.nice = nice;
    }
    public int getFlagnice() {
        return flagnice;
    }
    public void setFlagnice(int flagnice) {
        this.flagnice = flagnice;
    }
    public int getQd() {
        return qd;
    }
    public void setQd(int qd) {
        this.qd = qd;
    }
    public int getQt() {
        return qt;
    }
    public void setQt(int qt) {
        this.qt = qt;
    }
    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }
    public int getTotalscore() {
        return totalscore;
    }
    public void setTotalscore(int totalscore) {
        this.totalscore = totalscore;
    }
    public int getScoreusernum() {
        return scoreusernum;
    }
    public void setScoreusernum(int scoreusernum) {
        this.scoreusernum = scoreusernum;
    }
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    /**
     * The default 0 reads as not yet commented, so a fresh record allows a comment until comm is
     * set to 1.
     */
    public int getComm() {
        return comm;
    }
    public void setComm(int comm) {
        this.comm = comm;
    }
    public String getActDraftsTime() {
        return actDraftsTime;
    }
    public void setActDraftsTime(String actDraftsTime) {
        this.actDraftsTime = actDraftsTime;
    }
    /**
     * 0 is both the default and the code for not over the limit, so a record that never got this
     * value reads as under the limit.
     */
    public int getRegistration() {
        return registration;
    }
    public void setRegistration(int registration) {
        this.registration = registration;
    }
    /**
     * regstatus and vactstatus use near-identical code lists (6 signed in, 7 signed out, 9 closed
     * as full) but are separate columns with separate setters, so one can change without the
     * other.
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
     * Meant to be read when regstatus is 3; its default 0 is also the first listed reason, so a 0
     * alone cannot tell an unset value from that reason.
     */
    public int getReg_check_status() {
        return reg_check_status;
    }
    public void setReg_check_status(int reg_check_status) {
        this.reg_check_status = reg_check_status;
    }
    /**
     * Uses the 0 to 4 scheme that RqRegistVtinfo.vstatus also documents, but this record holds its
     * own copy and reads nothing from that class.
     */
    public int getVstatus() {
        return vstatus;
    }
    public void setVstatus(int vstatus) {
        this.vstatus = vstatus;
    }
    /**
     * Defaults to 0, which the note reads as entry not allowed, so an unset value means no entry.
     */
    public int getEnter() {
        return enter;
    }
    public void setEnter(int enter) {
        this.enter = enter;
    }
    /**
     * Codes 0 to 3 per the note; the default 0 is the plain-user role, so a record without a role
     * reads as an ordinary user.
     */
    public int getRole() {
        return role;
    }
    public void setRole(int role) {
        this.role = role;
    }
    public int getVactstatus() {
        return vactstatus;
    }
    public void setVactstatus(int vactstatus) {
        this.vactstatus = vactstatus;
    }
    public int getPending() {
        return pending;
    }
    public void setPending(int pending) {
        this.pending = pending;
    }
}
