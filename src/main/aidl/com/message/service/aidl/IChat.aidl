package com.message.service.aidl;

import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;
import com.message.service.Contact;
import com.message.service.aidl.IMessageListener;

/**
 * One conversation with a user or a group.
 */
interface IChat {
	void setOpen(boolean open);
	void addMessageListener(IMessageListener listener);
	void removeMessageListener(IMessageListener listener);
	Contact getParticipant();
	void sendMessage(in KMessage msg);
	void sendServerMsg(in ServerMessage msg);
	void sendMessageState(long msgId, int state);
	void deleteMsg(int uiId);
	int getUnreadMessageCount();
}
