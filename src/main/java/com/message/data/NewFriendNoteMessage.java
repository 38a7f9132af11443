/*
 * Plain-text note message whose body maps straight to text in both directions; it sets type 1, the
 * code getMessageClassName maps to TextMessage.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

public class NewFriendNoteMessage extends BaseMessage {

	public String text;
	public int totalHeight;

	public NewFriendNoteMessage() {
		type = 1;
	}

	public void parseContent(String text) {
		this.text = text;
	}

	public String buildContent() {
		return text;
	}

	/**
	 * Copies only body and group; from becomes the peer and to the source.
	 */
	public KMessage buildSendMessage(){
		KMessage m = new KMessage(1,mUIId,from);
		m.setMsgBody(text);
		m.setGroupId(groupId);
		m.setSrcKid(to);
		return m;
	}

	public String getMsgBody(){
		return text;
	}
	
	public void parseKMessage(KMessage m){
		buildBaseMessage(m);
		text = m.getMsgBody();
	}
	
}
