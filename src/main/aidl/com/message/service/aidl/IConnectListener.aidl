package com.message.service.aidl;

interface IConnectListener {
	void LoginEnd(int endType, String userId, String kid, String auth, String type, long ruid);
	void AuthEnd(boolean success, String kid);
	void KMsgStateChange(int state);
	void KMsgUpgrade(int upgradeType, String url, String upgradeNotes);
}
