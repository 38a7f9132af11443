/*
 * Keeps a KMessage body as a raw content string; it sets no message type of its own.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

public class XMLContentMessage extends BaseMessage {
	public String content;

	@Override
	public void parseKMessage(KMessage kMessage) {
		buildBaseMessage(kMessage);
		content = kMessage.getMsgBody();
	}

	public String getMsgBody() {
		return content;
	}
}
