/*
 * Audio attachment of type 3 whose content string is the duration as an integer, stored in files
 * with the "caf" extension and sent through the shared attachment builder.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

public class AudioMessage extends AttachedMessage {
	public boolean isPlaying;
	public int audioDuration;
	public double playTime;

	public AudioMessage() {
		type = 3;
	}

	/**
	 * Unparseable text yields a duration of 0, per parseAudioHint.
	 */
	public void parseContent(String text) {
		audioDuration = parseAudioHint(text);
	}

	public String buildContent() {
		return Integer.toString(audioDuration);
	}

	public String getDataExtension() {
		return "caf";
	}

	public String getThumbExtension() {
		assert (false); //NOTE: not reachable
		return null;
	}

	public String getFavDataFile() {
		return null;
	}
	
	public KMessage buildSendMessage(){
		return super.buildSendMessage(type);
	}
}
