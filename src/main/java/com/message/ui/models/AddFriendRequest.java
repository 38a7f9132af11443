/*
 * Holds one friend request both as a fastjson-mapped object and as a row of the xUtils
 * "AddFriendRequest" table. Each persisted field other than _id uses the same name as its JSON key
 * and as its column. The result field is compared against RESULT_ACCEPT_REQUEST ("1") or
 * RESULT_REJECT_REQUEST ("2"). Because result starts as an empty string, a request that has not
 * been handled matches neither constant. userSimpleInfo carries neither @JSONField nor @Column,
 * unlike the other fields.
 */
package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "AddFriendRequest")
public class AddFriendRequest implements Serializable {

	/**
	 * 同意添加好友的返回值
	 */
	public static final String RESULT_ACCEPT_REQUEST = "1";
	/**
	 * 拒绝添加好友的返回值
	 */
	public static final String RESULT_REJECT_REQUEST = "2";

	@Id
	@Column(column = "_id")
	private int 	_id;
	
	/**
	 * 发送请求的userID
	 */
	@JSONField(name = "sendUserId")
	@Column(column = "sendUserId")
	private long sendUserId;
	/**
	 * 被申请用户的userID
	 */
	@JSONField(name = "receiveUserId")
	@Column(column = "receiveUserId")
	private long receiveUserId;
	/**
	 * 验证消息
	 */
	@JSONField(name = "authInfo")
	@Column(column = "authInfo")
	private String authInfo = "";
	/**
	 * 处理结果
	 */
	@JSONField(name = "result")
	@Column(column = "result")
	private String result = "";
	
	/**
	 * 类型
	 */
	@JSONField(name = "type")
	@Column(column = "type")
	private int type;
	
	/**
	 * 唯一性ID
	 */
	@JSONField(name = "operationId")
	@Column(column = "operationId")
	private long operationId;
	
	
	/**
	 * 消息ID
	 */
	@JSONField(name = "msgId")
	@Column(column = "msgId")
	private long msgId;	
	
	/**
	 * 用户基本信息
	 */
	private UserSimpleInfo userSimpleInfo;		
	
	
	/**
	 * The key accessors are spelled get_Id/set_Id with a capital I, while OrganizationStruct and
	 * JsonResultFriend use get_id/set_id, so calls written against one of those classes will not
	 * match this one.
	 */
	public int get_Id() {
		return _id;
	}
	public void set_Id(int _id) {
		this._id = _id;
	}
	public long getSendUserId() {
		return sendUserId;
	}
	public void setSendUserId(long sendUserId) {
		this.sendUserId = sendUserId;
	}
	public long getReceiveUserId() {
		return receiveUserId;
	}
	public void setReceiveUserId(long receiveUserId) {
		this.receiveUserId = receiveUserId;
	}
	public String getAuthInfo() {
		return authInfo;
	}
	public void setAuthInfo(String authInfo) {
		this.authInfo = authInfo;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getOperationId() {
		return operationId;
	}
	public void setOperationId(long operationId) {
		this.operationId = operationId;
	}
	public long getMsgId() {
		return msgId;
	}
	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}
	public UserSimpleInfo getUserSimpleInfo() {
		return userSimpleInfo;
	}
	public void setUserSimpleInfo(UserSimpleInfo userSimpleInfo) {
		this.userSimpleInfo = userSimpleInfo;
	}	

}
