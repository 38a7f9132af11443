package com.message.service.aidl;

import com.message.service.aidl.IMessageListener;

interface IPush {
	void addMessageListener(IMessageListener listener);
	void removeMessageListener(IMessageListener listener);
	void sendMessageState(long msgId, int state);
}
