/*
 * Message of type 14 whose text holds a JSON reply with a result, operation type, sender, receiver
 * and operation ids and an optional list of options, each with shown and data strings.
 * FormatReturnMessage builds the message reflectively from a KMessage or casts an existing one,
 * then parses text into the private fields read by the getters. Option lists accumulate, so
 * parsing the same object twice duplicates entries.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMessage extends BaseMessage {

	public static final int AddFriendType = 1;
	
	public String text;
	public int totalHeight;

	private String msgBody;
	private String msgReturnResult;
	private int operateType;
	private List<String> msgReturnOptionShow = new ArrayList<String>();
	private List<String> msgReturnOptionData = new ArrayList<String>();
	private long sendId;
	private long receiveId;
	private long operationId;
	
	
	
	public ReturnMessage() {
		type = 14;
	}

	public void parseContent(String text) {
		this.text = text;
	}

	public String buildContent() {
		return text;
	}

	public KMessage buildSendMessage(){
		KMessage m = new KMessage(14,mUIId,from);
		m.setMsgBody(text);
		return m;
	}

	public String getMsgText(){
		return text;
	}
	
	public void setMsgText(String msgText)
	{
		this.text = msgText;
	}
	
	public void parseKMessage(KMessage m){
		buildBaseMessage(m);
		text = m.getMsgBody();
	}
	
	/**
	 * The argument must really be a ReturnMessage or the cast throws ClassCastException; null
	 * returns null. A JSONException from a missing required key such as "sendId" is only printed
	 * and leaves the private fields unchanged; msgBody alone is optional and defaults to null.
	 */
	public static ReturnMessage FormatReturnMessage(BaseMessage m)
	{
		ReturnMessage returnMessage = null;
		if(m != null){
			returnMessage = (ReturnMessage)m;
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(returnMessage.text);
				JSONArray msgReturnOption;
				String msgbodyString = jsonObject.optString("msgBody", null);
				String msgReturnResult = jsonObject.getString("msgReturnResult");
				int type = jsonObject.getInt("type");
				long sendId = jsonObject.getLong("sendId");
				long receiveId = jsonObject.getLong("receiveId");
				long operationId = jsonObject.getLong("operationId");
				returnMessage.msgBody = msgbodyString;
				returnMessage.msgReturnResult = msgReturnResult;
				returnMessage.operateType = type;
				returnMessage.sendId = sendId;
				returnMessage.receiveId = receiveId;
				returnMessage.operationId = operationId;
				msgReturnOption = jsonObject.optJSONArray("msgReturnOption");
				// Shown and data lists grow in step, so index i in both refers to the same option.
				for (int i = 0; msgReturnOption != null && i < msgReturnOption.length(); i++) {
					JSONObject jsonObjectReturnOption = msgReturnOption.getJSONObject(i);
					String data = jsonObjectReturnOption.getString("data");
					String show = jsonObjectReturnOption.getString("show");
					
					returnMessage.msgReturnOptionData.add(data);
					returnMessage.msgReturnOptionShow.add(show);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnMessage;
	}
	
	/**
	 * Any failure while creating or filling the message is swallowed and passes null on, which
	 * returns null; a type code other than 14 yields a different subclass and the cast in the
	 * other overload throws.
	 */
	public static ReturnMessage FormatReturnMessage(KMessage m)
	{
		BaseMessage msg = null;
		int type = m.getMsgType();
		try {
			String messageClassName = BaseMessage.getMessageClassName(type);
			Class<?> clazz = Class.forName(messageClassName);
			Constructor<?> ct = clazz.getConstructor(new Class[] {});
			msg = (BaseMessage)ct.newInstance(new Object[] {});
			msg.parseKMessage(m);
		}
		catch (Exception e)
		{
		}
		return ReturnMessage.FormatReturnMessage(msg);
	}
	
	/**
	 * Returns the "msgBody" value parsed from JSON, not the raw text; null until
	 * FormatReturnMessage succeeds or when the key is absent.
	 */
	public String getMsgBody() {
		return msgBody;
	}

	public String getMsgReturnResult() {
		return msgReturnResult;
	}

	public int getOperateType() {
		return operateType;
	}

	public List<String> getMsgReturnOptionShow() {
		return msgReturnOptionShow;
	}
	
	public List<String> getMsgReturnOptionData() {
		return msgReturnOptionData;
	}
	
	public long getSendId() {
		return sendId;
	}
	
	public long getReceiveId() {
		return receiveId;
	}
	
	public long getOperationId()
	{
		return operationId;
	}
}
