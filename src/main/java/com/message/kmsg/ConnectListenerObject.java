/*
 * Binder callback object for IConnectListener that forwards each of its four callbacks, with
 * unchanged arguments, to the ConnectKMsgObject given at construction. As a stub, its methods run
 * on binder threads, not the UI thread.
 */
package com.message.kmsg;

import com.message.service.aidl.IConnectListener;

public class ConnectListenerObject extends IConnectListener.Stub {

	ConnectKMsgObject mConnectObject;

	public ConnectListenerObject(ConnectKMsgObject obj) {
		mConnectObject = obj;
	}
	
	@Override
	public void LoginEnd(int endType, String userId, String kid, String auth, String regAddress, long did) {
		mConnectObject.LoginEnd(endType, userId, kid, auth, regAddress, did);
	}

	@Override
	public void AuthEnd(boolean bSuccess, String kid) {
		mConnectObject.AuthEnd(bSuccess, kid);
	}

	@Override
	public void KMsgStateChange(int state) {
		mConnectObject.KMsgStateChange(state);
	}

	@Override
	public void KMsgUpgrade(int upgradeType, String url, String UpgradeNotes) {
		mConnectObject.KMsgUpgrade(upgradeType, url, UpgradeNotes);
	}

}
