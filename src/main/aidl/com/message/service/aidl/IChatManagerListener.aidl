package com.message.service.aidl;

import com.message.service.aidl.IChat;

interface IChatManagerListener {
	void chatCreated(IChat chat, boolean createdLocally);
}
