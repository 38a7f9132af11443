/*
 * Serializable profile record in public fields: identity, contact, emergency contact, organization
 * membership, score, status and login data.
 */
package com.dorbelor.pm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class VolunteerInfo implements Serializable {

    /**
     * Most string fields start as empty strings, so reading them before assignment gives an empty
     * string rather than null. pic and regtime have no initializer and start null.
     */
    public String vnum = "";
    public String vname = "";
    public int sex;
    public String idnum = "";
    /** 地址 */
    public String address = "";
    /** 手机 */
    public String telephone = "";
    /** 邮箱 */
    public String email = "";
    public String birth = "";
    public String edu = "";
    public String servicetype = "";
    /** 服务时间 */
    public String service = "";
    /** 专长 */
    public String workname = "";
    /** 紧急联系人 */
    public String urgent_contact = "";
    /** 紧急联系人电话 */
    public String urgent_contact_phone = "";
    /**
     * Starts null until assigned, unlike most string fields.
     */
    public ArrayList<VlounteerTeam> organizes;
    public String orgname = "";
    /** 积分 */
    public float jf;
    /** 黑名单 */
    public int black;
    /** 等级 */
    public int vstars;
    /** 权限 */
    public int role;
    /** 志愿时间 */
    public float shours;
    /** 标识 */
    public int reg_check_status;
    public String uid = "";
    public String uname = "";
    public String password = "";
    public String confirmpassword = "";
    /** 头像标示 */
    public String pic;
    public String regtime;
    public int vactstatus;
    public int sk;
}
