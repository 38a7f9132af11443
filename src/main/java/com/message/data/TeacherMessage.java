/*
 * Message of type 13 whose body is plain text, carried unchanged through content, sending and
 * parsing.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

public class TeacherMessage extends BaseMessage {
	public TeacherMessage() {
		super();
		type = 13;
	}

	public String text = null;
	public int totalHeight;

	@Override
	public void parseContent(String content) {
		text = content;
	}

	@Override
	public String buildContent() {
		return text;
	}

	/**
	 * Only the body is set; unlike TextMessage, no group or recipient id goes onto the KMessage.
	 */
	@Override
	public KMessage buildSendMessage() {
		KMessage kMessage = new KMessage(13, mUIId,
				from);
		kMessage.setMsgBody(text);
		return kMessage;
	}

	public String getMsgBody() {
		return text;
	}

	@Override
	public void parseKMessage(KMessage kMessage) {
		buildBaseMessage(kMessage);
		text = kMessage.getMsgBody();
	}
}
