package com.message.service.aidl;

import com.message.service.KMsgSetting;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IMsgListener;
import com.message.service.aidl.IPush;
import com.message.service.aidl.IPushListener;
import com.message.service.aidl.IUIContactList;

/**
 * The binder KMsgService hands its clients.
 */
interface IKMsgFacade {
	void addGetContactListener(IUIContactList contactList);
	boolean VerifyApp();
	void createConnect(in KMsgSetting setting, IMsgListener listener);
	boolean updateSetting(in KMsgSetting setting);
	IConnectKMsgFacade getConnectManager();
	IChatManager getChatManager();
	boolean login(String kid, String account, String password, String serverKid, int type);
	void disConnect();
	boolean logout(String kid);
	void createPushConnect(in KMsgSetting setting, IPushListener listener);
	IPush getPushManager();
	long getRegDid();
}
