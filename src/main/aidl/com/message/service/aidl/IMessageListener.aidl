package com.message.service.aidl;

import cn.zenlatra.kmsg.service.KMessage;
import com.message.service.aidl.IChat;

/**
 * Events of one chat (or, registered on the chat manager, of every chat): a message came in, a
 * sent message got its server id, an attachment upload was answered, a sent message changed state.
 */
interface IMessageListener {
	boolean processMessage(IChat chat, in KMessage msg);
	void BindMsgId(int uiId, long msgId, long time);
	void AttachUpLoad(int uiId, int ver, String url, String verify);
	void MsgStateChange(IChat chat, long msgId, int uiId, int state);
}
