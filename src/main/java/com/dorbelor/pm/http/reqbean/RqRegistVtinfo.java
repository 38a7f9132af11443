/*
 * Holds a user's volunteer registration state: a status code, identifiers, profile strings, three
 * ticket URLs, a dynamic flag and an auth code, each behind a plain getter and setter. uname,
 * vname, pic, mobile and idnum start as empty strings and vnum as "0", so those read non-null on a
 * new object, while vdimencode, uid, the ticket URLs and authCode start as null.
 */
package com.dorbelor.pm.http.reqbean;

public class RqRegistVtinfo {
    public int vstatus;//用户认证状态 0未认证 1已认证 2服务站审核中 3注册中心审核中 4待审核,当需要认证的活动报名时判断，实名认证信息填写后或者审核失败重新变为未认证，其它情况认为是已认证
    public String vnum = "0"; //志愿者信息编号或志愿者的信息ｉｄ

    public String vdimencode; //志愿者二维码
    public String uid;
    public String uname = "";
    public String vname = "";
    public String pic = "";
    public String mobile = "";
    public float jf;

    /**
     * Sits above the idnum field it writes; Java lets members refer to fields declared later in
     * the class, and the matching getIdnum sits near the end.
     */
    public void setIdnum(String idnum) {
        this.idnum = idnum;
    }

    public String idnum = "";

    public String ticket_url_1;
    public String ticket_url_2;
    public String ticket_url_3;
    public int dynamic;   //是否有新动态 1有 0没有
    public String authCode;

    /**
     * setVstatus accepts any int; the field note lists 0 to 4, and the default 0 reads as not
     * verified.
     */
    public int getVstatus() {
        return vstatus;
    }


    public void setVstatus(int vstatus) {
        this.vstatus = vstatus;
    }


    public String getVnum() {
        return vnum;
    }


    public void setVnum(String vnum) {
        this.vnum = vnum;
    }


    public String getVdimencode() {
        return vdimencode;
    }


    public void setVdimencode(String vdimencode) {
        this.vdimencode = vdimencode;
    }


    public String getUid() {
        return uid;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }


    public String getUname() {
        return uname;
    }


    public void setUname(String uname) {
        this.uname = uname;
    }


    public String getVname() {
        return vname;
    }


    public void setVname(String vname) {
        this.vname = vname;
    }


    public String getPic() {
        return pic;
    }


    public void setPic(String pic) {
        this.pic = pic;
    }


    public String getMobile() {
        return mobile;
    }


    public void setMobile(String mobile) {
        this.mobile = mobile;
    }


    public float getJf() {
        return jf;
    }


    public void setJf(float jf) {
        this.jf = jf;
    }



    public String getTicket_url_1() {
        return ticket_url_1;
    }


    public void setTicket_url_1(String ticket_url_1) {
        this.ticket_url_1 = ticket_url_1;
    }


    public String getTicket_url_2() {
        return ticket_url_2;
    }


    public void setTicket_url_2(String ticket_url_2) {
        this.ticket_url_2 = ticket_url_2;
    }


    public String getTicket_url_3() {
        return ticket_url_3;
    }


    public void setTicket_url_3(String ticket_url_3) {
        this.ticket_url_3 = ticket_url_3;
    }


    public String getAuthCode() {
        return authCode;
    }


    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Returns "" rather than null on a new object, since idnum starts empty.
     */
    public String getIdnum() {
        return idnum;
    }

    public int getDynamic() {
        return dynamic;
    }

    public void setDynamic(int dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * Builds a bracketed field=value line; idnum and dynamic are not included, so they never show
     * in this text, and null fields print as "null".
     */
    @Override
    public String toString() {
        return "RqRegistVtinfo [vstatus=" + vstatus + ", vnum=" + vnum + ", vdimencode=" + vdimencode + ", uid=" + uid + ", uname=" + uname +
                ", vname=" + vname + ", pic=" + pic + ", mobile=" + mobile + ", jf=" + jf + ", " +
                "ticket_url_1=" + ticket_url_1 + ", ticket_url_2=" + ticket_url_2 + ", ticket_url_3=" + ticket_url_3 +
                ", authCode=" + authCode + "]";
    }


}
