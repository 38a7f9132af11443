package com.message.service.aidl;

import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IMessageListener;

interface IChatManager {
	IChat createChat(in Contact contact, IMessageListener listener);
	IChat getChat(in Contact contact);
	void destroyChat(IChat chat);
	void deleteChatNotification(IChat chat);
	void addChatCreationListener(IChatManagerListener listener);
	void removeChatCreationListener(IChatManagerListener listener);
	void addMessageListener(IMessageListener listener);
	void removeMessageListener(IMessageListener listener);
	Contact getContact(String kid, int groupId);
	String getUserKid();
	void clearChats();
}
