/*
 * Pairs a user's profile with membership in one group. The user fields are inherited from
 * UserSimpleInfo, and this class adds the group id and the member's remark for that group. Both
 * added fields map to the same JSON key and column name. The second constructor turns an existing
 * UserSimpleInfo into a member by copying its fields one by one.
 */
package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 *
 * 组成员数据类
 */
@Table(name = "GroupUser")
public class GroupUser extends UserSimpleInfo implements Serializable {


	/**
	 * 群备注
	 */
	@JSONField(name = "myGroupRemark")
	@Column(column = "myGroupRemark")
	private String myGroupRemark;

    /**
     * 群ID
     */
    @JSONField(name = "groupId")
    @Column(column = "groupId")
	private int groupId;


    /**
     * This no-argument constructor is also run first by the copying constructor through this().
     */
    public GroupUser(){}

    /**
     * Copies each listed inherited field from mUserSimpleInfo and sets groupId from groupChatId.
     * myGroupRemark is not copied and stays null. Any UserSimpleInfo field missing from this list
     * keeps its default value. A null mUserSimpleInfo fails with NullPointerException on the first
     * getter.
     */
    public GroupUser(int groupChatId, UserSimpleInfo mUserSimpleInfo) {
		this();
		groupId = groupChatId;
		id = mUserSimpleInfo.getId();
		icon = mUserSimpleInfo.getIcon();
		txid = mUserSimpleInfo.getTxid();
		name = mUserSimpleInfo.getName();
		nickName = mUserSimpleInfo.getNickName();
		dep = mUserSimpleInfo.getDep();
		depName = mUserSimpleInfo.getDepName();
		sex = mUserSimpleInfo.getSex();
		email = mUserSimpleInfo.getEmail();
		mobile = mUserSimpleInfo.getMobile();
		telephone = mUserSimpleInfo.getTelephone();
		signature = mUserSimpleInfo.getSignature();
		city = mUserSimpleInfo.getCity();
		title = mUserSimpleInfo.getTitle();
		address = mUserSimpleInfo.getAddress();
		type = mUserSimpleInfo.getType();
		stid = mUserSimpleInfo.getStid();
		cangotuserinfo = mUserSimpleInfo.getCangotuserinfo();
		sortLetters = mUserSimpleInfo.getSortLetters();
		isFriend = mUserSimpleInfo.getIsFriend();
		isCollection = mUserSimpleInfo.getIsCollection();
		msgNotice = mUserSimpleInfo.isMsgNotice();


    }

    public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getMyGroupRemark() {
		return myGroupRemark;
	}

	public void setMyGroupRemark(String myGroupRemark) {
		this.myGroupRemark = myGroupRemark;
	}
}
