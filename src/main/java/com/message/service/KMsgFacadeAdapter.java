/*
 * Implements the binder facade IKMsgFacade by delegating each call to the KMsgService given to the
 * constructor. Each method first checks that reference for null and, when it is null, returns a
 * fixed fallback instead of throwing. The fallback is false for updateSetting, login and logout,
 * null for the manager getters, 0 for getRegDid and true for VerifyApp, while void calls do
 * nothing.
 */
package com.message.service;

import android.os.RemoteException;

import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMsgListener;
import com.message.service.aidl.IPush;
import com.message.service.aidl.IPushListener;
import com.message.service.aidl.IUIContactList;

public class KMsgFacadeAdapter extends IKMsgFacade.Stub{
	
	KMsgService mService;
	
	public KMsgFacadeAdapter(KMsgService t){
		mService = t;
	}
	
	
	public void addGetContactListener(IUIContactList l) throws RemoteException {
        if (mService != null){
			mService.addGetContactListener(l);
		}		
	}

	public boolean VerifyApp() throws RemoteException {
		boolean result = false;
		if (mService != null){
			result = mService.VerifyApp();
		}else{
			// With no service attached, verification reports success, unlike the other boolean
			// calls here, which report false.
			result = true;
		}
		return result;
	}
	
	public void createConnect(KMsgSetting setting, IMsgListener l) {
		if (mService != null){
			mService.initConnect(setting, l);
		}
	}

	@Override
	public boolean updateSetting(KMsgSetting setting) throws RemoteException {
		boolean result = false;
		if (mService != null) {
			result = mService.updateSetting(setting);
		}
		return result;
	}
	
	/**
	 * Hands back whatever the service returns, or null with no service, so clients must check for
	 * null before use.
	 */
	public IConnectKMsgFacade getConnectManager() {
		IConnectKMsgFacade result = null;
		if (mService != null){
			result = mService.getConnectManager();
		}
		
		return result;
	}
	
	public IChatManager getChatManager() {
		IChatManager result = null;
		if(mService != null){
			result = mService.getChatManager();
		}
		return result;
	}

	public boolean login(String serverKid , String username, String passwd, String desc, int type) {
		
		boolean result = false;
		if (mService != null){
			// An empty server kid is passed to the service as null, so "" and null reach login
			// alike, while any other value, for example "k1", is passed unchanged.
			String sKid = "".equals(serverKid)?null:serverKid;
			result = (mService.login(sKid, username, passwd, desc, type));
		}
		
		return result;
	}

	public void disConnect() {
		
		if (mService != null){
			mService.disConnect();
		}
	}

	public boolean logout(String username) {
		boolean result = false;
		if (mService != null){
			result = (mService.logout(username));
		}
		
		return result;
	}

	@Override
	public void createPushConnect(KMsgSetting setting, IPushListener pushListener) throws RemoteException {
		if (mService != null){
			mService.pushInitConnect(setting, pushListener);
		}
	}


	@Override
	public IPush getPushManager() throws RemoteException {
		IPush pushManager = null;
		if (mService != null){
			pushManager = mService.getPushManager();
		}
		return pushManager;
	}

	@Override
	public long getRegDid() throws RemoteException {
		// Zero is both the fallback when no service is attached and a value the service could
		// return, so callers cannot tell those two cases apart.
		long  result = 0;
		if (mService != null){
			result = mService.getRegDid();
		}
	
		return result;
	}
	
}
