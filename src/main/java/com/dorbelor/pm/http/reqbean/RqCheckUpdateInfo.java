package com.dorbelor.pm.http.reqbean;

/**
 * Update-check reply bean. updatelog holds several notes in one string and must be split on
 * semicolons before listing them.
 */
public class RqCheckUpdateInfo {
    public int utype;//检测更新类型 0 用户 1 商家
    public boolean hasnew;//有无新功能
    public int versioncode;//版本码
    public String versionname;//版本名称
    public String updatetime; //更新时间
    public String downloadurl;//app下载地址
    public String updatelog;//app功能更新说明，多个说明以分号分开
}
