/*
 * Binder callback for IConnectListener on the push side. Only AuthEnd and KMsgStateChange are
 * forwarded to the owning PushConnectObject; LoginEnd and KMsgUpgrade return without acting.
 */
package com.message.kmsg.push;

import android.os.RemoteException;

import com.message.service.aidl.IConnectListener;

public class PushConnectListenerObject  extends IConnectListener.Stub {

	PushConnectObject mConnectObject;

	public PushConnectListenerObject(PushConnectObject obj) {
		mConnectObject = obj;
	}
	
	@Override
	public void LoginEnd(int endType, String userId, String kid, String auth, String regAddress, long did) {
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
	public void KMsgUpgrade(int upgradeType, String url, String UpgradeNotes)
			throws RemoteException {
		
	}
}
