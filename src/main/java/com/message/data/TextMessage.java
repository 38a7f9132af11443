/*
 * Plain text message of type 1; the text is carried unchanged as content and as the KMessage body.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

public class TextMessage extends BaseMessage {
	public TextMessage() {
		super();
		type = 1;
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
	 * Besides the body, groupId goes into the group field and the recipient `to` goes into SrcKid.
	 */
	@Override
	public KMessage buildSendMessage() {
		KMessage kMessage = new KMessage(1, mUIId,
				from);
		kMessage.setMsgBody(text);
		kMessage.setGroupId(groupId);
		kMessage.setSrcKid(to);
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
