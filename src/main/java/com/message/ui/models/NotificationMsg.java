/*
 * Holds the fields of a pushed notification message. They can be set one at a time through the
 * setters, or parsed all at once from a JSON string by the String constructor.
 */
package com.message.ui.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	推送的参数结构消息 
 * 
 *
 */
public class NotificationMsg {

	//消息类型
	private int type; 
	private long uid;
	private String title;
	private String content;
	private int actid;
	private String pic;
	private long friendUid;
	
	public NotificationMsg(){
		
	}
	
	/**
	 * Parses msg with org.json. Each opt call returns 0 or "" for a missing key, so a partial
	 * message still builds; for example {"uid":5} gives uid 5, type 0 and title "". Malformed JSON
	 * throws JSONException, which is only printed. That leaves every field at its Java default,
	 * with numbers 0 and strings null instead of "".
	 */
	public NotificationMsg(String msg){
		try {
			JSONObject jsonObject = new JSONObject(msg);
			this.uid = jsonObject.optLong("uid");
			this.title = jsonObject.optString("title");
			this.content = jsonObject.optString("content");
			this.type = jsonObject.optInt("type");
			this.actid = jsonObject.optInt("actid");
			this.pic = jsonObject.optString("pic");
			this.friendUid = jsonObject.optLong("friendUid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getActid() {
		return actid;
	}
	public void setActid(int actid) {
		this.actid = actid;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public long getFriendUid() {
		return friendUid;
	}
	public void setFriendUid(long friendUid) {
		this.friendUid = friendUid;
	}

}
