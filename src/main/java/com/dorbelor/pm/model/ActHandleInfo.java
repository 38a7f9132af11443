package com.dorbelor.pm.model;

/**
 * Plain reply bean with no table.
 */
public class ActHandleInfo {
    public int empower;//授权 1允许访问 0禁止访问
    public String comment;//评价,例如：赞一个、评价等。
    /**
     * ctime is an int, so it can hold a seconds timestamp but not a millisecond one.
     */
    public int ctime;//留言时间（时间戳）
    public String vname;//志愿者姓名
    public int score;//获取的积分
    public int signin; //签到
    public int signout; //签退
    public int viewsignoutdimencode;//是否进行了签退的动作，签退的验证码查看
    public int startact; //开启活动
    public int endact; //结束活动
}
