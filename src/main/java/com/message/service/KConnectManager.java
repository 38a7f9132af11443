/*
 * Exposes a KMsgConnection to binder clients. Most request methods pass their arguments straight
 * to the connection. The connection reports auth, login, state and upgrade events back through
 * this object, which the constructor installs as its ConnectListener. Those events are fanned out
 * through one RemoteCallbackList to every IConnectListener that clients registered with
 * addMessageListener. A client therefore hears events only after registering, and only until it
 * unregisters or its process dies.
 */
package com.message.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cn.zenlatra.kmsg.service.GroupArg;

import com.message.net.ConnectListener;
import com.message.net.KMsgConnection;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IConnectListener;

public class KConnectManager extends IConnectKMsgFacade.Stub implements ConnectListener {

	KMsgService mService;
	KMsgConnection mConnection;
	/**
	 * RemoteCallbackList keys callbacks by their binder, so registering the same listener twice
	 * keeps one entry, and entries of dead client processes are dropped without an explicit
	 * unregister.
	 */
	private final RemoteCallbackList<IConnectListener> mRemoteListeners = new RemoteCallbackList<IConnectListener>();
	private String mMyKid;
	
	public KConnectManager(KMsgService t, KMsgConnection c) {
		mService = t;
		mConnection = c;
		// Hooks this object into the connection at construction, so connection events fired from
		// then on are relayed to whatever clients are registered at that moment.
		mConnection.setConnectListener(this);
	}

	public void UserLogin(String myServerKid, String authString) {
	}

	public void BindUserKid(String username, String kid) throws RemoteException {
		mConnection.BindUserKid(username, kid);
	}

	public void getGroupLeaveMsgCount(GroupArg arg) throws RemoteException {
		mConnection.getGroupLeaveMsgCount(arg);
	}

	public void getGroupLeaveMsg(int groupId, long puid) throws RemoteException {
		mConnection.getGroupLeaveMsg(groupId, puid);
	}

	public void SendDataCollectionRequest_Select(String kid,
			boolean bEncry, int encryType, String encryInfo)
			throws RemoteException {
		mConnection.SendDataCollectionRequest_Select(kid, bEncry, encryType, encryInfo);
	}
	
	public void SendDataCollectionRequest_Add(String kid,
			boolean bEncry, int encryType, String encryInfo)
			throws RemoteException {
		mConnection.SendDataCollectionRequest_Add(kid, bEncry, encryType, encryInfo);
	}
	
	public void SendAgentRequest(String kid,
			boolean bEncry, int encryType, String encryInfo)
			throws RemoteException {
		mConnection.SendAgentRequest(kid, bEncry, encryType, encryInfo);
	}

	public void CreateGroup(final String xml) throws RemoteException {
		mConnection.CreateGroup(xml);
	}

	public void DeleteGroup(final int groupId) throws RemoteException {
		mConnection.DeleteGroup(groupId);
	}

	public void UpdateGroup(int groupId, String name, String notice, String mark)
			throws RemoteException {
		mConnection.UpdateGroup(groupId, name, notice, mark);
	}

	public void AddGroupMember(int groupId, long groupUserId, String userids)
			throws RemoteException {
		mConnection.AddGroupMember(groupId, groupUserId, userids);
	}

	public void DeleteGroupMember(int groupId, String userids)
			throws RemoteException {
		mConnection.DeleteGroupMember(groupId, userids);
	}

	public void GetGroupMember(int groupId) throws RemoteException {
		mConnection.GetGroupMember(groupId);
	}

	@Override
	public void UserLogoff() throws RemoteException {
	}

	@Override
	public void NetStateChange(int NetState) {
	}

	@Override
	public void ExitGroup(int groupId, int rUserID) throws RemoteException {
		mConnection.ExitGroup(groupId, rUserID);
	}

	public void LogOut() {
		mConnection.LogOut();
	}

	/**
	 * The connection is queried on each call and nothing is cached here, so the value reflects the
	 * connection at call time.
	 */
	public int GetKMsgCurrentState() {
		return mConnection.GetKMsgCurrentState();
	}

	@Override
	public void AuthEnd(boolean success, String strKid) {
		// beginBroadcast snapshots the registered listeners and returns their count, and it must
		// be matched by finishBroadcast below. RemoteCallbackList allows only one broadcast at a
		// time, so these callbacks must not run nested or concurrently on this list.
		int len = mRemoteListeners.beginBroadcast();
		for (int i = 0; i < len; ++i) {
			try {
				IConnectListener listener = mRemoteListeners
						.getBroadcastItem(i);
				if (listener != null) {
					try {
						// A RemoteException from one client, such as one whose process has died,
						// is swallowed so the remaining listeners still get the event.
						listener.AuthEnd(success, strKid);
					} catch (RemoteException e) {

					}
				}
			} catch (Exception e) {
				// Any other failure stops the loop, so later listeners miss this event, but
				// finishBroadcast still runs.
				e.printStackTrace();
				break;
			}
		}
		// Must follow every beginBroadcast, even when the loop ended early; otherwise the next
		// broadcast on this list fails.
		mRemoteListeners.finishBroadcast();
	}

	@Override
	public void LoginEnd(int result, String myServerKid, String info,
			String username, String id, long registerBuyerId) {
		// Same broadcast pattern as AuthEnd, and each listener receives all six login values
		// unchanged.
		int len = mRemoteListeners.beginBroadcast();
		for (int i = 0; i < len; ++i) {
			try {
				IConnectListener listener = mRemoteListeners
						.getBroadcastItem(i);
				if (listener != null) {
					try {
						listener.LoginEnd(result, myServerKid, info,
								username, id, registerBuyerId);
					} catch (RemoteException e) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		mRemoteListeners.finishBroadcast();
	}

	/* 监听 */
	public void addMessageListener(IConnectListener l) {
		// A null listener is ignored rather than handed to register.
		if (l != null) {
			mRemoteListeners.register(l);
		}
	}

	public void removeMessageListener(IConnectListener l) {
		if (l != null) {
			// Unregistering a listener that was never registered only makes unregister return
			// false, with no effect on the list.
			mRemoteListeners.unregister(l);
		}
	}

	@Override
	public void KMsgStateChange(int newState) {
		// Relays the new state number unchanged to each client, using the same pairing of
		// beginBroadcast and finishBroadcast.
		int len = mRemoteListeners.beginBroadcast();
		for (int i = 0; i < len; ++i) {
			try {
				IConnectListener listener = mRemoteListeners
						.getBroadcastItem(i);
				if (listener != null) {
					try {
						listener.KMsgStateChange(newState);
					} catch (RemoteException e) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		mRemoteListeners.finishBroadcast();
	}

	@Override
	public void KMsgUpgrade(int upgradeType, String Upgradeurl,
			String UpgradeNotes) {
		// Upgrade type, address and notes are passed through to the clients as received, without
		// any checking here.
		int len = mRemoteListeners.beginBroadcast();
		for (int i = 0; i < len; ++i) {
			try {
				IConnectListener listener = mRemoteListeners
						.getBroadcastItem(i);
				if (listener != null) {
					try {
						listener.KMsgUpgrade(upgradeType, Upgradeurl,
								UpgradeNotes);
					} catch (RemoteException e) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		mRemoteListeners.finishBroadcast();
	}
}
