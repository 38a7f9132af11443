/*
 * Message of type 15 whose body text is itself a JSON string. Sending and parsing keep that text
 * raw; FormatReturnMessage then reads its result, type, sender, receiver and operation id into
 * fields. A KMessage is turned into this form by building the class registered for its type
 * through reflection, filling it, and then reading the JSON.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

import java.lang.reflect.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMessageResult extends BaseMessage {
	public ReturnMessageResult() {
		super();
		// 15 is the same code buildSendMessage passes to KMessage.
		type = 15;
	}

	/**
	 * Raw JSON body; the typed fields below are filled only by FormatReturnMessage.
	 */
	public String text = null;
	public int totalHeight;

	private String msgReturnResult;
	private int operateType;
	private long sendId;
	private long receiveId;
	private long operationId;

	@Override
	public void parseContent(String content) {
		text = content;
	}

	@Override
	public String buildContent() {
		return text;
	}

	@Override
	public KMessage buildSendMessage() {
		KMessage kMessage = new KMessage(15,
				mUIId, from);
		kMessage.setMsgBody(text);
		return kMessage;
	}

	public String getMsgBody() {
		return text;
	}

	public void setMsgBody(String msgBody) {
		text = msgBody;
	}

	@Override
	public void parseKMessage(KMessage kMessage) {
		buildBaseMessage(kMessage);
		text = kMessage.getMsgBody();
	}

	/**
	 * Casts without checking, so a message of any other class throws ClassCastException. A null
	 * input returns null.
	 */
	public static ReturnMessageResult FormatReturnMessage(BaseMessage message) {
		if (message != null) {
			ReturnMessageResult itemResult = (ReturnMessageResult) message;
			try {
				// All five values are read before any setter runs, so bad JSON or a missing key
				// leaves every field unchanged, and the message is still returned.
				JSONObject jsonObj = new JSONObject(itemResult.text);
				String msgReturnResult = jsonObj.getString("msgReturnResult");
				int operateType = jsonObj.getInt("type");
				long sendId = jsonObj.getLong("sendId");
				long receiveId = jsonObj.getLong("receiveId");
				long operationId = jsonObj.getLong("operationId");

				itemResult.setMsgReturnResult(msgReturnResult);
				itemResult.setOperateType(operateType);
				itemResult.setSendId(sendId);
				itemResult.setReceiveId(receiveId);
				itemResult.setOperationId(operationId);

				return itemResult;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return itemResult;
		} else
			return null;
	}

	/**
	 * The class name comes from the registry for the message's type, and the class is built
	 * through its no-argument constructor. Any failure is swallowed: if lookup or construction
	 * fails, message stays null and null is returned. A type that maps to another class fails
	 * later at the cast in the other overload.
	 */
	public static ReturnMessageResult FormatReturnMessage(KMessage kMessage) {
		BaseMessage message = null;
		int type = kMessage.getMsgType();
		try {
			String baseMessageClassName = BaseMessage
					.getMessageClassName(type);
			Class<?> cls = Class.forName(baseMessageClassName);
			Constructor<?> ct = cls.getConstructor();
			message = (BaseMessage) ct.newInstance();
			message.parseKMessage(kMessage);
		} catch (Exception e) {
		}
		return FormatReturnMessage(message);
	}

	public String getMsgReturnResult() {
		return msgReturnResult;
	}

	public void setMsgReturnResult(String msgReturnResult) {
		this.msgReturnResult = msgReturnResult;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public long getSendId() {
		return sendId;
	}

	public void setSendId(long sendId) {
		this.sendId = sendId;
	}

	public long getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(long receiveId) {
		this.receiveId = receiveId;
	}

	public long getOperationId() {
		return operationId;
	}

	public void setOperationId(long operationId) {
		this.operationId = operationId;
	}
}
