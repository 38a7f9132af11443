/*
 * Image attachment of type 2 that keeps thumbnail dimensions as "WxH" content and carries
 * thumbnail data in the KMessage extend field both when parsing and when building; data and
 * thumbnail files both use "png".
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.util.tools.CGSize;

public class ImageMessage extends AttachedMessage {
	public CGSize thumbSize;
	public String thumbData;

	public ImageMessage() {
		type = 2;
	}

	public void parseKMessage(KMessage m) {
		super.parseKMessage(m);
		thumbData = m.getExtendMsg();
	}

	public void parseContent(String text) {
		thumbSize = parseImageHint(text);
	}

	/**
	 * Needs thumbSize set, for instance by parseContent, before it is called.
	 */
	public String buildContent() {
		return Integer.toString(thumbSize.width) + "x" + Integer.toString(thumbSize.height);
	}

	public String getDataExtension() {
		return "png";
	}

	public String getThumbExtension() {
		return "png";
	}

	public KMessage buildSendMessage(){
		KMessage m = super.buildSendMessage(type);
		m.setExtendMsg(thumbData);
		return m;
	}
}
