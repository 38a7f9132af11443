/*
 * Video attachment message of type 4, with "mov" data and a "png" thumbnail. The content string
 * holds the thumbnail size and duration, while the thumbnail data travels in the KMessage extend
 * field.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.util.tools.CGSize;

public class VideoMessage extends AttachedMessage {
	public VideoMessage() {
		super();
		type = 4;
	}

	public CGSize thumbSize;
	public int audioDuration;

	public String thumbData;

	@Override
	public void parseKMessage(KMessage kMessage) {
		super.parseKMessage(kMessage);
		thumbData = kMessage.getExtendMsg();
	}

	@Override
	public void parseContent(String content) {
		// Expects exactly two comma-separated parts, each handed to a hint parser; any other count
		// leaves thumbSize and audioDuration unchanged.
		String[] partList = content.split(",");
		if (partList.length == 2) {
			thumbSize = parseImageHint(partList[0]);
			audioDuration = BaseMessage.parseAudioHint(partList[1]);
		}
	}

	@Override
	public String buildContent() {
		// thumbSize must be set before this call. A 320x240 thumbnail with duration 15 gives
		// "320x240,15".
		String msg = new StringBuilder()
				.append(Integer.toString(thumbSize.width)).append("x")
				.append(Integer.toString(thumbSize.height)).append(",")
				.append(Integer.toString(audioDuration)).toString();
		return new StringBuilder().append(msg).toString();
	}

	@Override
	public String getDataExtension() {
		return "mov";
	}

	@Override
	public String getThumbExtension() {
		return "png";
	}

	@Override
	public KMessage buildSendMessage() {
		// Uses the inherited builder for the common fields, then adds the thumbnail data.
		KMessage kMessage = buildSendMessage(type);
		kMessage.setExtendMsg(thumbData);
		return kMessage;
	}
}
