package com.message.uidata;

import cn.zenlatra.kmsg.service.KMessage;

/**
 * Events of one Chat: a message came in, a sent message got its server id and time, an
 * attachment upload was answered, a sent message changed state.
 */
public interface MessageListener {
	public void processMessage(Chat chat, KMessage msg);

	public void BindMsgId(int uiId, long msgId, long msgTime);

	public void AttachUpLoad(int uiId, int version, String upUrl, String crypt);

	public void MsgStateChange(long msgId, int uiId, int state);
}
