package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * A group chat: a normal group (type 1) or a discussion group (type 2), stored locally and
 * passed between screens as "GroupItem_key".
 */
@Table(name = "GroupItem")
public class GroupItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The local row key only; fastjson neither writes nor reads it (nor its accessors, which it
	 * would otherwise name "id").
	 */
	@Id
	@Column(column = "_id")
	@JSONField(name = "_id", serialize = false, deserialize = false)
	private long _id;

	@Column(column = "groupId")
	@JSONField(name = "groupId")
	private int groupId;

	@Column(column = "groupName")
	@JSONField(name = "groupName")
	private String groupName = "";

	/**
	 * The group's picture: a path relative to the IM API, or a URL.
	 */
	@Column(column = "img")
	@JSONField(name = "img")
	private String img = "";

	/** Number of members. */
	@Column(column = "count")
	@JSONField(name = "count")
	private int count;

	/** The group's messaging id. */
	@Column(column = "txid")
	@JSONField(name = "txid")
	private long txid;

	/** 1 group, 2 discussion group. */
	@Column(column = "type")
	@JSONField(name = "type")
	private int type;

	/** The face-to-face code of a group made by meeting; "" for other groups. */
	@Column(column = "twoCode")
	@JSONField(name = "twoCode")
	private String twoCode = "";

	/** The creator's user id. */
	@Column(column = "userId")
	@JSONField(name = "userId")
	private long userId;

	/** The members' messaging ids, separated by commas. */
	@Column(column = "memberTxIdList")
	@JSONField(name = "memberTxIdList")
	private String memberTxIdList = "";

	/** Whether new messages of this group are notified; stored only. */
	@Column(column = "msgNotice")
	@JSONField(serialize = false, deserialize = false)
	private boolean msgNotice = true;

	public GroupItem() {
	}

	@JSONField(serialize = false, deserialize = false)
	public long get_id() {
		return _id;
	}

	@JSONField(serialize = false, deserialize = false)
	public void set_id(long _id) {
		this._id = _id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTxid() {
		return txid;
	}

	public void setTxid(long txid) {
		this.txid = txid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTwoCode() {
		return twoCode;
	}

	public void setTwoCode(String twoCode) {
		this.twoCode = twoCode;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getMemberTxIdList() {
		return memberTxIdList;
	}

	public void setMemberTxIdList(String memberTxIdList) {
		this.memberTxIdList = memberTxIdList;
	}

	public boolean isMsgNotice() {
		return msgNotice;
	}

	public void setMsgNotice(boolean msgNotice) {
		this.msgNotice = msgNotice;
	}
}
