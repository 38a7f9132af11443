/*
 * Connects an app to a separate messaging service by binding to it, taking an IKMsgConnection from
 * the bound IAppConnectFacade, and forwarding login, message, group and data-collection requests
 * to that handle. Most forwarding methods do nothing while the handle is null and ignore
 * RemoteException, so their results can only arrive later as callbacks. Those callbacks come in
 * through the private KMsgConnectionListener stub, which calls private handlers on the outer
 * class. The handlers update the connected and authenticated flags and the current KID, save group
 * messages to ChatMessageStorage, and pass events to the message, push, connect-object and chat
 * listeners. The expected order is construct, connect() to bind, wait for onServiceConnected to
 * set the handle, then VerifyApp and login; disconnect unbinds and clears chat data and the KID.
 */
package com.message.net;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.GroupArg;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.service.aidl.IAppConnectFacade;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnection;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnectionListener;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.kmsg.ConnectKMsgObject;
import com.message.kmsg.push.PushManagerObject;
import com.message.service.IntArray;
import com.message.service.KChatManager;
import com.message.service.KMsgService;
import com.message.service.KMsgSetting;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IMsgListener;
import com.message.service.aidl.IPushListener;
import com.message.storage.ChatMessageStorage;
import com.message.uidata.ChatManagerObject;
import com.message.uidata.ConnectMsgListener;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance owns one service binding and one remote connection handle, and the binder callbacks
 * change its state.
 */
public class KMsgConnection {
	private static final String TAG = "KMsgConnection";

	/**
	 * A number that uniquely identifies a connection.
	 */
	private static final AtomicInteger connectionCounter = new AtomicInteger(0);
	/**
	 * Remote handle created in onServiceConnected and set to null in onServiceDisconnected.
	 * Forwarding methods check it for null, while the send methods check only isConnected.
	 */
	private IKMsgConnection mConnection;
	private IAppConnectFacade mAdapter;
	/**
	 * Receives most server events relayed by the private handlers; while it is null those events
	 * are dropped.
	 */
	IMsgListener mMsgListener;
	private IPushListener mPushListener;
	/**
	 * Binder stub handed to createConnection; the service reports every event back through it.
	 */
	private KMsgConnectionListener mConnectListener = new KMsgConnectionListener();
	private Collection<String> compressionMethods;
	/**
	 * Receives numeric state changes from ConnectStateChange plus the LoginEnd and AuthEnd
	 * results.
	 */
	ConnectListener mConnectObjectListener;
	/**
	 * Registration data passed both to createConnection and to VerifyApp.
	 */
	private RegServiceObject mRegObj;
	private KMsgService mService;
	ZLog _log;
	/**
	 * Read only through getConnectionID, which hides it while not connected.
	 */
	String connectionID = null;
	private String user = null;
	/**
	 * KID of the current user. It is set by setUserKid from LoginEnd or from state 5, cleared by
	 * login and disconnect, and sent as the first argument of most remote requests.
	 */
	private String mKid = null;

	/**
	 * Connection configuration used for this connection.
	 */
	protected final ConnectionConfiguration config;

	private boolean bPush;
	/**
	 * True if the connection has been initialized sucessfully
	 */
	private boolean connected = true;
	private boolean serviceClosed = false;

	/**
	 * True once bindService reported success; it stops connect from binding twice and tells
	 * disconnect whether to unbind.
	 */
	private boolean bBind = false;

	/**
	 * Set true by state 5, dealLoginSuccessState and loginAnonymously; cleared by LogOut, logout,
	 * shutdown, dealConnectError, forced offline and logout results.
	 */
	private boolean authenticated = false;
	private boolean wasAuthenticated = false;
	/**
	 * Fixed by the second constructor as the inverse of the setting's need-auth-user flag;
	 * loginAnonymously also sets it.
	 */
	private boolean anonymous = false;

	/**
	 * Store current listeners of a KChatManager instance. In most cases, the
	 * chat communication only has one listener.
	 */
	private Set<ConnectMsgListener> chatMessageListeners = new CopyOnWriteArraySet<ConnectMsgListener>();
	/**
	 * Created lazily by getChatManagerObject; clearChatManager does nothing while it is null.
	 */
	protected ChatManagerObject chatManager = null;
	/**
	 * Copied from the setting and passed to the remote logout; updateSetting and setAppId4
	 * overwrite it.
	 */
	private int mAppId4;

	/**
	 * The same instance must go to bindService and unbindService, or the unbind will not match the
	 * binding.
	 */
	public ServiceConnection mConn = new KMsgServiceConnection();
	/**
	 * Set once by the first state-4 callback, which makes GetKMsgCurrentState report 4 before
	 * login.
	 */
	boolean bVerifyApp = false;
	PushManagerObject mPushManager;
	KMsgSetting mSetting;

	/**
	 * Creates a new connection to the specified KMsg server.
	 * 
	 * @param serviceName
	 *            the name of the service (i.e. KMsg domain) to which a
	 *            connection should be established.
	 */
	public KMsgConnection(String serviceName, RegServiceObject regObj,
			KMsgService Servicethis, boolean bEnableDebug) {
		// This constructor leaves _log null, so every guarded log write is skipped, and anonymous
		// stays false.
		mRegObj = regObj;
		mService = Servicethis;
		config = new ConnectionConfiguration(serviceName);
		config.setCompressionEnabled(false);
		config.setDebuggerEnabled(bEnableDebug);
	}

	public KMsgConnection(String serviceName, KMsgSetting setting,
			String packageName, KMsgService Servicethis, boolean push) {
		bPush = push;
		int AuthVersion = setting.getAuthTextVersion();
		int CompanyId = setting.getCommpanyId();
		int AppId = setting.getAppId();
		String AppSecret = setting.getAppAuthText();

		Date _valdate = new Date();
		// Current wall-clock time in milliseconds, stored in the registration object.
		long TimeVal = _valdate.getTime();
		
		mAppId4 = setting.getAppId4();
		mSetting = setting;
		// Registration data built from the app's credentials, package name and current time;
		// onServiceConnected later hands it to createConnection.
		mRegObj = new RegServiceObject(AppSecret, packageName, AuthVersion,
				TimeVal, CompanyId, AppId, setting.getPackageCRC(), setting.getNeedAuthUser(),push);
		
		Log.d(TAG,"new mRegObj "+mRegObj.isMsgNeedCheckUser()+setting.getNeedAuthUser());
		mRegObj.setNotifyActivity(setting.getNotifyActivity());
		mRegObj.setNotifySetting(setting.getNotifyFlags(),setting.getNotifyDefaults(),setting.getSmallIconId(),setting.getNotifyStr(),setting.getRingtone());
		mService = Servicethis;
		_log = ZLog.getDefaultLog(null);

		// The service name is later used as the class name of the component that initConnection
		// binds to.
		config = new ConnectionConfiguration(serviceName);
		config.setCompressionEnabled(false);
		config.setDebuggerEnabled(false);
		config.setLoginInfo(setting.getAuthUser(), setting.getUserAuthText(),
				"");

		if (setting.getNeedAuthUser() == true) {
			anonymous = false;
		} else {
			anonymous = true;
		}
	}

	/**
	 * Returns 0 while unbound or when the remote call fails.
	 */
	public long getRegDid() {
		long did = 0;
		if (this.mConnection != null) {
			try {
				did = this.mConnection.getRegDid();
			} catch (RemoteException e) {
			}
		}
		return did;
	}

	/**
	 * Same pattern as the methods below: skip while unbound, send the request, and drop a
	 * RemoteException. The caller learns nothing here, and any reply comes back through the
	 * listener stub.
	 */
	public void getGroupLeaveMsgCount(GroupArg ga) {
		if (this.mConnection != null) {
			try {
				this.mConnection.getGroupLeaveMsgCount(ga);
			} catch (RemoteException e) {
			}
		}
	}

	public void getGroupLeaveMsg(int GroupId, long StartId) {
		if (this.mConnection != null) {
			try {
				// Each request is tagged with the current KID, which is null before login
				// completes.
				String userKid = this.getUserKid();
				this.mConnection.recvGroupMsg(userKid, GroupId, StartId);
			} catch (RemoteException e) {
			}
		}
	}

	public void SendDataCollectionRequest_Select(String _SelectDateTime,
			boolean bInternetPriority, int BusinessType, String Context) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.SendDataCollectionRequest_Select(userKid,
						_SelectDateTime, bInternetPriority, BusinessType,
						Context);
			} catch (RemoteException e) {
			}
		}
	}

	public void SendDataCollectionRequest_Add(String _UseDateTime,
			boolean bInternetPriority, int BusinessType, String Context) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.SendDataCollectionRequest_Add(userKid,
						_UseDateTime, bInternetPriority, BusinessType, Context);
			} catch (RemoteException e) {
			}
		}
	}

	public void SendAgentRequest(String _AgentKid, boolean bInternetPriority,
			int BusinessType, String Context) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.SendAgentRequest(userKid, _AgentKid,
						bInternetPriority, BusinessType, Context);
			} catch (RemoteException e) {
			}
		}
	}

	public void CreateGroup(String Context) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.CreateGroup(userKid, Context);
			} catch (RemoteException e) {
			}
		}
	}

	public void DeleteGroup(int _GroupId) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.DeleteGroup(userKid, _GroupId);
			} catch (RemoteException e) {
			}
		}
	}

	public void UpdateGroup(int _GroupId, String _GroupName,
			String _GroupNote, String _GroupQccode) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.UpdateGroup(userKid, _GroupId, _GroupName,
						_GroupNote, _GroupQccode);
			} catch (RemoteException e) {
			}
		}
	}

	public void AddGroupMember(int _GroupId, long _CreateUid,
			String _AddUserLists) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.AddGroupMember(userKid, _GroupId, _CreateUid,
						_AddUserLists);
			} catch (RemoteException e) {
			}
		}
	}

	public void DeleteGroupMember(int _GroupId, String _DeleteUserLists) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.DeleteGroupMember(userKid, _GroupId,
						_DeleteUserLists);
			} catch (RemoteException e) {
			}
		}
	}

	public void GetGroupMember(int _GroupId) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.GetGroupMember(userKid, _GroupId);
			} catch (RemoteException e) {
			}
		}
	}

	public void ExitGroup(int _GroupId, int _ExitUid) {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.ExitGroup(userKid, _GroupId, _ExitUid);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * authenticated is cleared only if the remote call returns without throwing. logout(Kid) below
	 * clears it before calling.
	 */
	public void LogOut() {
		if (this.mConnection != null) {
			try {
				String userKid = this.getUserKid();
				this.mConnection.LogOut(userKid);
				this.authenticated = false;
			} catch (RemoteException e) {
			}
		}
	}

	public void setConnectListener(ConnectListener listener) {
		mConnectObjectListener = listener;
	}

	public void setMsgListener(IMsgListener listener) {
		mMsgListener = listener;
	}

	public void setPushListener(IPushListener listener) {

		mPushListener = listener;
	}

	/**
	 * Lazily creates the push manager, as getPushManagerObject does; repeated calls keep the first
	 * instance.
	 */
	public void createPushManagerObject() {
		if (mPushManager == null) {
			mPushManager = new PushManagerObject(this,mService);
		}
	}

	public PushManagerObject getPushManagerObject() {
		if (mPushManager == null) {
			mPushManager = new PushManagerObject(this,mService);
		}
		return mPushManager;
	}

	/**
	 * Returns 5 when authenticated, otherwise 4 once the app was verified, otherwise 3. Example:
	 * after a state-4 callback but before login, the result is 4.
	 */
	public int GetKMsgCurrentState() {
		if (this.authenticated) {
			return 5;
		} else {
			if (bVerifyApp) {
				return 4;
			}
			return 3;
		}
	}

	public void setAppId4(int appId4) {
		mAppId4 = appId4;
	}

	/**
	 * Unlike the group methods, this sends the caller's userId instead of the stored KID.
	 */
	public void BindUserKid(String userId, String _bindKID) {

		if (this.mConnection != null) {
			try {
				this.mConnection.BindKid(userId, _bindKID);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Stores the KID and logs its decoded form to ZLog and stdout; login and disconnect pass null
	 * here.
	 */
	public void setUserKid(String KID) {
		mKid = KID;
		KID pkid = new KID(KID);
		if (_log != null) {
			_log.writeLog(TAG,"___________________________________setUserKid " + KID + " "+ pkid.debugString());
		}
		System.out.println("___________________________________setUserKid " + KID + " "+ pkid.debugString());
		

	}

	/**
	 * mAppId4 is updated even when unbound. The method returns false when unbound or when anything
	 * throws, and otherwise returns the service's answer.
	 */
	public boolean updateSetting(KMsgSetting setting)
	{
		boolean bok = false;
		try
		{
			mAppId4 = setting.getAppId4();
			if(this.mConnection != null) {
				bok = this.mConnection.updateSetting(setting);
			}
		}catch(Exception e)
		{}
		return bok;
	}
	
	/**
	 * true means only that the request reached the service; the verification result arrives later
	 * as connect state 4.
	 */
	public boolean VerifyApp() {
		boolean bok = false;
		if (this.mConnection != null) {
			try {
				this.mConnection.VerifyApp(mRegObj);
				bok = true;
			} catch (RemoteException e) {
			}
		}
		return bok;
	}

	/**
	 * Push messages go first to the push listener; if it returns true, chat listeners never see
	 * the message. If that call throws RemoteException, the message falls through to the chat
	 * listeners.
	 */
	private void RecvNewMessag(KMessage _newMsg, boolean bPush) {
		if (_log != null) {
			_log.writeLog(TAG,"RecvNewMessag " + _newMsg.getMsgId());
		}
		
		if(bPush && this.mPushListener != null)
		{
			try {
				if(mPushListener.processMessage(null, _newMsg))
				{
					return;
				}
			} catch (RemoteException e) {
			}
		}
		
		boolean bDealFinish = false;
		// Listeners are asked in turn until one returns true. Example: with listeners A and B, if
		// A returns true, B is skipped.
		for (ConnectMsgListener _listener : this.chatMessageListeners) {
			if (_log != null) {
				_log.writeLog(TAG,"listener " + _listener);
			}
			bDealFinish = _listener.NewMessageCome(_newMsg, bPush);
			if (bDealFinish)
				break;
		}
		if (_log != null) {
			_log.writeLog(TAG,"RecvNewMessag " + _newMsg.getMsgId() + " end");
		}
	}

	/**
	 * Unlike RecvNewMessag, every listener is notified and none can stop the loop.
	 */
	public void AttachUpLoad(int timerId, int state, String UpUrl, String errMsg) {
		for (ConnectMsgListener _listener : this.chatMessageListeners) {
			_listener.AttachUpLoad(timerId, state, UpUrl, errMsg);
		}
	}

	private void BindMsgId(int timerId, long regDid, long msgId) {
		for (ConnectMsgListener _listener : this.chatMessageListeners) {
			_listener.BindMsgId(timerId, regDid, msgId);
		}
	}

	private void MessageStateChange(long msgId, int state, int sendType) {
		for (ConnectMsgListener _listener : this.chatMessageListeners) {
			_listener.MsgStateChange(msgId, state, sendType);
		}
	}

	/**
	 * Adds a new listener to listen all the incoming messages. If the listener
	 * is already registered then this new attempt will be ignored.
	 * 
	 * @param listener
	 *            the new message listener.
	 */
	public void addMessageListener(ConnectMsgListener listener) {
		if (_log != null) {
			_log.writeLog(TAG,"addMessageListener " + listener);
		}
		// The copy-on-write set ignores duplicates, and a dispatch loop that is already running
		// keeps iterating its own snapshot even while listeners are added or removed.
		chatMessageListeners.add(listener);

	}

	/**
	 * Stops notifying listener of incoming messages.
	 * 
	 * @param listener
	 *            stops notifying listener of incoming messages.
	 */
	public void removeMessageListener(ConnectMsgListener listener) {
		chatMessageListeners.remove(listener);
	}

	/**
	 * Returns the connection ID for this connection, or null if not
	 * connected.
	 * 
	 * @return the ID of this connection.
	 */
	public String getConnectionID() {
		return !isConnected() ? null : connectionID;

	}

	public int getAppId4() {
		return mAppId4;
	}

	/**
	 * May be null before login completes or after disconnect.
	 */
	public String getUserKid() {
		if (_log != null) {
			_log.writeLog(TAG,"___________________________________getUserKid " + mKid);
		}
		System.out.println("___________________________________getUserKid " + mKid);
		
	
	
		return mKid;
	}

	/**
	 * Returns the user that is logged in to the connection or null if not
	 * logged in yet.
	 * 
	 * @return the user logged in.
	 */
	public String getUser() {
		if (!isAuthenticated()) {
			return null;
		}
		return user;
	}

	/**
	 * Logout current user in Kmsg server.
	 */
	public boolean logout(String Kid) {
		// The flag is cleared before the call, so a failed remote logout still leaves the
		// connection unauthenticated; the method returns the service's result.
		boolean bOK = false;
		if (this.mConnection != null) {
			authenticated = false;
			try {
				bOK = this.mConnection.logout(mAppId4, Kid);
			} catch (RemoteException e) {

			}
		}
		return bOK;
	}

	/**
	 * Sends an authentication request to the service. Chat data is cleared
	 * when a different KID logs in. The connection must be connected and not
	 * yet authenticated.
	 */
	public synchronized boolean login(String Kid, String ImeiVal,
			String UserAuthToken, String userName, int loginType)
			throws KMsgException {
		// The IllegalStateExceptions thrown below are unchecked. Returning true means only that
		// Authenticate was delivered; authenticated becomes true later, when state 5 arrives.
		if (_log != null) {
			_log.writeLog(TAG,"login isConnected()=" + isConnected());
			_log.writeLog(TAG,"this.mConnection ==null?"
					+ (this.mConnection == null));
		}
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		String oldKid = null;
		try
		{
			// Building the chat manager or reading its KID may throw; oldKid then stays null and
			// no chat data is cleared.
			oldKid = this.getChatManager().getUserKid();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The old KID is dropped before authenticating; the new one arrives through LoginEnd or
		// state 5.
		setUserKid(null);
		boolean bOK = false;
		if (this.mConnection != null) {
			try {
				
				try
				{
					// Example: with old KID "A" and new KID "B", chats and chat-manager data are
					// wiped. With "A" again, or with no previous KID, they are kept.
					if (oldKid != null && !oldKid.equals("")
							&& !oldKid.equals(Kid)) {
						// empty all data
						this.getChatManager().clearChats();
						clearChatManager();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Reached only when the handle is not null; a RemoteException leaves bOK false.
				this.mConnection.Authenticate(Kid, ImeiVal, UserAuthToken,
						userName, loginType);
				bOK = true;
			} catch (RemoteException e) {

			}
		}
		return bOK;
	}

	/**
	 * Returns true if currently connected to the server.
	 * 
	 * @return true if connected.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true if currently authenticated by successfully calling the login
	 * method.
	 * 
	 * @return true if authenticated.
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Returns true if currently authenticated anonymously.
	 * 
	 * @return true if currently authenticated anonymously.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	private void setConnect(boolean bOK) {
		connected = bOK;
	}

	/**
	 * Shuts the current connection down.
	 */
	protected void shutdown() {
		if (_log != null) {
			_log.writeLog(TAG,"___________________________shutdown ");
		}
		// Authentication is cleared first. Any error from disconnect, including a null handle, is
		// ignored.
		this.authenticated = false;
		try {
			mConnection.disconnect();
		} catch (Exception e) {
		}
		try {
			// Callbacks arriving during this 150 ms pause still see connected as true.
			Thread.sleep(150);
		} catch (Exception e) {
		}
		// Set connected to false since the connection has been closed
		setConnect(false);
	}

	// KChatManager methods

	/**
	 * Returns the ChatManagerObject of this connection, creating it on first
	 * use.
	 * 
	 * @return the ChatManagerObject of this connection.
	 */
	public synchronized ChatManagerObject getChatManagerObject() {
		if (chatManager == null) {
			chatManager = new ChatManagerObject(this);
		}
		return chatManager;
	}

	public void clearChatManager() {
		if (this.chatManager != null) {
			chatManager.clearData();
		}
	}

	/**
	 * Closes the connection and clears the chat data and the current KID.
	 */
	public synchronized void disconnect() {
		// Order: close the remote connection, unbind if bound, wipe chat data, then forget the KID
		// and the earlier authentication.
		shutdown();
		if (bBind) {
			mService.unbindService(mConn);
			bBind = false;
		}
		clearChatManager();
		this.setUserKid(null);
		wasAuthenticated = false;
	}

	/**
	 * Unlike the forwarding methods, this throws when not connected or given null, and it passes
	 * RemoteException on to the caller.
	 */
	public void SendMessage(KMessage message) throws RemoteException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (message == null) {
			throw new NullPointerException("Message is null.");
		}

		mConnection.sendMsg(message);
	}

	public void sendMessageState(long msgId, int state) throws RemoteException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		mConnection.sendMessageState(msgId, state);
	}

	public void SendServerMessage(ServerMessage message) throws RemoteException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (message == null) {
			throw new NullPointerException("Message is null.");
		}

		mConnection.SendServerMsg(message);
	}

	/**
	 * Only the first state-4 callback notifies the object listener with 4; later ones change
	 * nothing, because bVerifyApp stays true and disconnect does not reset it.
	 */
	private void dealConnectSuccessState() {
		try
		{
			if (this.bVerifyApp) {
				} else {
					this.bVerifyApp = true;
					if (mConnectObjectListener != null) {
						mConnectObjectListener
								.KMsgStateChange(4);
					}
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * If RegEnd throws, the exception skips the flag assignment and authenticated keeps its old
	 * value.
	 */
	private void dealLoginSuccessState() {
		try
		{
		if (mMsgListener != null) {
			mMsgListener.RegEnd(1, null);
		}
		this.authenticated = true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void dealConnectState(int ChangeState, int address, String errorStr) {
		try{
		if (mMsgListener != null) {
			mMsgListener.ConnectState(ChangeState, address, errorStr);
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The state code is not used; any error state clears both connection and authentication.
	 */
	private void dealConnectError(int ChangeState) {
		setConnect(false);
		this.authenticated = false;
	}

	/**
	 * A null kid keeps the KID already stored before the object listener is told.
	 */
	public void LoginEnd(int _type, String userId, String kid, String auth,
			String type, long ruid) {
		if (kid != null) {
			setUserKid(kid);
		}
		if (mConnectObjectListener != null) {
			mConnectObjectListener.LoginEnd(_type, userId, kid, auth, type,
					ruid);
		}
	}

	public void AuthEnd(boolean _bAuth, String kid) {
		if (mConnectObjectListener != null) {
			mConnectObjectListener.AuthEnd(_bAuth, kid);
		}
	}

	/**
	 * Stores a group message locally, returns false if it was already stored
	 * or does not belong to the current app.
	 */
	private boolean saveGroupMsg(KMessage newMsg) {
		ConnectKMsgObject kmsgObject = ConnectKMsgObject.getInstance(null);
		ChatMessageStorage chatMessageStorage = ChatMessageStorage.getInstance(null);
		if (chatMessageStorage != null) {
			long msgid = newMsg.getMsgId();
			int groupid = newMsg.getGroupId();
			long time = newMsg.getMsgTime();
			String mykid = kmsgObject.getCurrentStoreKid();
			String msgkid;
			if (newMsg.m_bSendOut) {
				msgkid = newMsg.getDesKid();
			} else {
				msgkid = newMsg.getSrcKid();
			}
			if (chatMessageStorage.InserMsgIdCome(msgid, mykid, msgkid, groupid, time) <= 0L) {
				if (_log != null) {
					_log.writeLog(TAG,"msgId is same " + newMsg.getMsgId());
				}
				return false;
			}
		}
		String tokid = newMsg.getSrcKid();
		if (kmsgObject != null) {
			kmsgObject.isFilterUser();
		}
		KID kid = new KID(tokid);
		String myKidStr = getUserKid();
		KID myKid = new KID(myKidStr);
		// Example: if the sender's KID decodes to a different app id than the user's own KID, the
		// message is logged and not saved.
		if (myKid.getAppId4() != kid.getAppId4()) {
			if (_log != null) {
				_log.writeLog(TAG,"error myKid.getAppId4() != kid.getAppId4() "
						+ myKid.getAppId4() + " " + kid.getAppId4());
			}
			Log.d(TAG,"myKid.getAppId4() != kid.getAppId4() " + myKid.getAppId4() + " " + kid.getAppId4());
			return false;
		}
		if (_log != null) {
			_log.writeLog(TAG,"msgId is to " + kid.debugString() + " " + newMsg.getMsgBody());
		}
		if (tokid != null) {
			try {
				// A message without a destination is treated as addressed to the current user.
				if (newMsg.getDesKid() == null) {
					newMsg.setDesKid(myKidStr);
				}
				boolean isSendout = false;
				// A group message whose sender is the current user is stored as sent out.
				if (newMsg.m_bGroup && newMsg.getSrcKid().equals(myKidStr)) {
					isSendout = true;
				}
				// The storage row id becomes the message's UI id, so listeners can match it later.
				int uiid = chatMessageStorage.saveMessage(newMsg, isSendout, "", 30);
				newMsg.setUIMsgId(uiid);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Messages are saved from the last list entry to the first. Example: with three messages,
	 * indices 2, 1 and 0 are saved in that order.
	 */
	private void GroupLeaveMsgIn(GroupMsgList GroupLeaveMsg) {
		if (GroupLeaveMsg.getMsgNum() > 0) {
			Vector<KMessage> msgs = GroupLeaveMsg.getMsgList();
			int size = msgs.size();
			if (size > 0) {
				for (int i = size - 1; i >= 0; i--) {
					KMessage msg = msgs.get(i);
					saveGroupMsg(msg);
				}
			}
		}
		// The whole list is forwarded even when some messages were skipped as duplicates or as
		// belonging to another app.
		try {
			if (mMsgListener != null) {
				mMsgListener.GroupLeaveMsgIn(GroupLeaveMsg);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * GroupIds and MsgCounts are parallel lists. Example: groups [7, 9] with counts [3, 0] set
	 * group 7's unread count to 3 and group 9's to 0.
	 */
	private void GroupLeaveMsgCountIn(IntArray GroupIds, IntArray MsgCounts) {
		ChatMessageStorage chatMessageStorage = ChatMessageStorage.getInstance(null);
		if (chatMessageStorage != null) {
			String myKidStr = getUserKid();
			Vector<Integer> groupArray = GroupIds.getIntArray();
			Vector<Integer> countArray = MsgCounts.getIntArray();
			int size = groupArray.size();
			// When the lengths differ, storage is left unchanged, but both lists are still
			// forwarded below.
			if (size == countArray.size()) {
				for (int i = 0; i < size; i++) {
					Integer gId = groupArray.get(i);
					Integer count = countArray.get(i);
					chatMessageStorage.updateGroupUnreadCount(myKidStr, gId, count);
				}
			}
		}
		try {
			if (mMsgListener != null) {
				mMsgListener.GroupLeaveMsgCountIn(GroupIds, MsgCounts);
			}
		} catch (RemoteException e) {
		}
	}

	private void DataCollectionResultCome(String recvKid, int result, String note) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DataCollectionResultCome(recvKid, result, note);
			}
		} catch (RemoteException e) {
		}
	}

	private void DataCollectionClassificationCome(String recvKid, int result, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DataCollectionClassificationCome(recvKid, result, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void ForcedOfflineCome(int appId4, int uid) {
		// Cleared before the listener runs, so the listener already sees isAuthenticated() as
		// false.
		this.authenticated = false;
		try {
			if (mMsgListener != null) {
				mMsgListener.ForcedOfflineCome(appId4, uid);
			}
		} catch (RemoteException e) {
		}
	}

	private void DelGroupMemberCome(int appId4, int groupId, long createUid, long noticeUid) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DelGroupMemberCome(appId4, groupId, createUid, noticeUid);
			}
		} catch (RemoteException e) {
		}
	}

	private void LogOutResultCome(int appId4, String Kid_Des, int _Result) {
		try {
			// Any logout result clears authentication, whatever the result code.
			this.authenticated = false;
			if (mMsgListener != null) {
				mMsgListener.LogOutResultCome(appId4, Kid_Des, _Result);
			}
		} catch (RemoteException e) {
		}
	}

	private void AgentRequestResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.AgentRequestResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void CreateGroupResultCome(int appId4, String Kid_Des, int _GroupId, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.CreateGroupResultCome(appId4, Kid_Des, _GroupId, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void DeleteGroupResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DeleteGroupResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void UpdateGroupResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.UpdateGroupResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void AddGroupMemberResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.AddGroupMemberResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void DeleteGroupMemberResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DeleteGroupMemberResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void GetGroupMemberCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.GetGroupMemberCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void ExitGroupMemberResultCome(int appId4, String Kid_Des, int state, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.ExitGroupMemberResultCome(appId4, Kid_Des, state, Context);
			}
		} catch (RemoteException e) {
		}
	}

	private void DataCollectionDataCome(String recvKid, int result, String Context) {
		try {
			if (mMsgListener != null) {
				mMsgListener.DataCollectionDataCome(recvKid, result, Context);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Public, so service code can call it too; any exception from the listener is caught and
	 * printed.
	 */
	public void KMsgUpgrade(int UpgradeType, String Url, String UpgradeNotes) {
		try {
			if (mMsgListener != null) {
				mMsgListener.KMsgUpgrade(UpgradeType, Url, UpgradeNotes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The service calls these methods through the binder, so they may run on binder threads rather
	 * than the main thread. Each one delegates to an outer-class handler; several are empty.
	 */
	private class KMsgConnectionListener extends
			IKMsgConnectionListener.Stub {

		public KMsgConnectionListener() {

		}

		public void setMsgId(int timeId, long regId, long msgId) {
			BindMsgId(timeId, regId, msgId);
		}
		public void NewMessageCome(int ChangeState) {
		}

		public void LoginEnd(int _type, String userId, String kid,
				String auth, String type, long ruid)
		{
			KMsgConnection.this.LoginEnd(_type, userId, kid, auth, type, ruid);
		}
		public void AuthEnd(boolean _bAuth, String Session) 
		{
			KMsgConnection.this.AuthEnd(_bAuth, Session);
		}
		public void MsgStateChange(long msgId, int state, int sendType) {

			MessageStateChange(msgId, state, sendType);
		}

		public void AttachUpLoad(int timerId, int state, String UpUrl,
				String errMsg) {
			KMsgConnection.this.AttachUpLoad(timerId, state, UpUrl, errMsg);
		}

		public void NewMessage(KMessage message, boolean bPush)
		{
			RecvNewMessag(message,bPush);
		}

		public void GroupLeaveMsgIn(GroupMsgList GroupLeaveMsg) {
			KMsgConnection.this.GroupLeaveMsgIn(GroupLeaveMsg);

		}

		public void GroupLeaveMsgCountIn(IntArray GroupIds, IntArray MsgCounts) {
			KMsgConnection.this.GroupLeaveMsgCountIn(GroupIds, MsgCounts);

		}

		/**
		 * Arguments are passed by position; the outer handler receives them as recvKid, result and
		 * note.
		 */
		public void DataCollectionResultCome(String _ExpirationTime,
				int _AllUsedCount, String Context) {
			KMsgConnection.this.DataCollectionResultCome(_ExpirationTime, _AllUsedCount, Context);

		}

		public void DataCollectionClassificationCome(String _DateTime,
				int _UseTime, String Context) {
			KMsgConnection.this.DataCollectionClassificationCome(_DateTime, _UseTime, Context);

		}

		public void DataCollectionDataCome(String _Sequence,
				int _SequenceAddCount, String Context) {
			KMsgConnection.this.DataCollectionDataCome(_Sequence, _SequenceAddCount, Context);

		}

		/**
		 * The two ints arrive in the outer handler as appId4 and uid.
		 */
		public void ForcedOfflineCome(int ClientTerminalType,
				int UserDisconnecType) {
			KMsgConnection.this.ForcedOfflineCome(ClientTerminalType, UserDisconnecType);

		}

		public void AgentRequestResultCome(int ClientTerminalType,
				String Kid_Des, int MsgState, String Context) {
			KMsgConnection.this.AgentRequestResultCome(ClientTerminalType, Kid_Des, MsgState,
					Context);

		}

		public void CreateGroupResultCome(int ClientTerminalType,
				String Kid_Des, int _GroupId, String Context) {
			KMsgConnection.this.CreateGroupResultCome(ClientTerminalType, Kid_Des, _GroupId,
					Context);

		}

		public void DeleteGroupResultCome(int ClientTerminalType,
				String Kid_Des, int _DeleteGroupId, String Context) {
			KMsgConnection.this.DeleteGroupResultCome(ClientTerminalType, Kid_Des, _DeleteGroupId,
					Context);

		}

		public void UpdateGroupResultCome(int ClientTerminalType,
				String Kid_Des, int _UpdateGroupId, String Context) {
			KMsgConnection.this.UpdateGroupResultCome(ClientTerminalType, Kid_Des, _UpdateGroupId,
					Context);

		}

		public void AddGroupMemberResultCome(int ClientTerminalType,
				String Kid_Des, int _CreateUserId, String ListUserId) {
			KMsgConnection.this.AddGroupMemberResultCome(ClientTerminalType, Kid_Des,
					_CreateUserId, ListUserId);

		}

		public void DeleteGroupMemberResultCome(int ClientTerminalType,
				String Kid_Des, int _CreateUserId, String _DeleteUserList) {
			KMsgConnection.this.DeleteGroupMemberResultCome(ClientTerminalType, Kid_Des,
					_CreateUserId, _DeleteUserList);

		}

		public void GetGroupMemberCome(int ClientTerminalType, String Kid_Des,
				int _GroupId, String GroupMemberIdLists) {
			KMsgConnection.this.GetGroupMemberCome(ClientTerminalType, Kid_Des, _GroupId,
					GroupMemberIdLists);

		}

		public void ExitGroupMemberResultCome(int bExitFlag, String Kid_Des,
				int _GroupId, String _ExitUserId) {
			KMsgConnection.this.ExitGroupMemberResultCome(bExitFlag, Kid_Des, _GroupId, _ExitUserId);

		}

		public void LogOutResultCome(int ClientTerminalType, String Kid_Des,
				int _Result) {
			KMsgConnection.this.LogOutResultCome(ClientTerminalType, Kid_Des, _Result);

		}

	
		
		/**
		 * Dispatches on the service's numeric state code. Only 4 to 7 change this object's flags
		 * or notify the connect-object listener, 16 to 20 are forwarded to the message listener,
		 * and all other codes are ignored.
		 */
		public void ConnectStateChange(int ChangeState, int address,
				String errorStr) 
		{
			if (_log != null) {
				_log.writeLog(TAG,"_________ConnectStateChange " + ChangeState + " "+address + " "+errorStr);
			}
			switch (ChangeState) {
			// 客户端认可服务器的认证，可以发送注册信息
			case 4:
				// State 4 counts only while the connection is marked connected.
				if (KMsgConnection.this.connected) {
					dealConnectSuccessState();
				}
				break;
			case 5:
				if (mConnectObjectListener != null) {
					mConnectObjectListener.KMsgStateChange(ChangeState);
				}
				// State 5 marks login as done, and the KID is taken from the errorStr argument.
				KMsgConnection.this.authenticated = true;
				KMsgConnection.this.setUserKid(errorStr);
				break;
			case 6:
				if (mConnectObjectListener != null) {
					mConnectObjectListener.KMsgStateChange(ChangeState);
				}
				// Listener first, then the flags; the listener still sees the connection as
				// connected and authenticated.
				dealConnectError(ChangeState);
				break;
			case 7:
				// State 7 is reported to the object listener as 8.
				if (mConnectObjectListener != null) {
					mConnectObjectListener
							.KMsgStateChange(8);
				}
				dealConnectError(ChangeState);
				break;
			
			case 16:
			case 17:
				dealConnectState(ChangeState, address, errorStr);
				break;
			case 18:
				// State 18 marks the connection connected again before the message listener is
				// told.
				KMsgConnection.this.setConnect(true);
				dealConnectState(ChangeState, address, errorStr);
				break;
				
				// 暂时挂起，等待重连的超时检测和处理
				
			case 19:
				dealConnectState(ChangeState, address, errorStr);
				break;
				
				// 服务器认可客户端的版本号等信息，可以继续登录了。
			case 20:
				dealConnectState(ChangeState, address, errorStr);
				break;
			
			default:
				break;
			}
		}

		public void KMsgUpgrade(int UpgradeType, String Url,
				String UpgradeNotes) {
			KMsgConnection.this.KMsgUpgrade(UpgradeType, Url, UpgradeNotes);

		}

		public void connectionClosed() {
		}

		public void connectionClosedOnError() {
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionFailed() {
		}

		public void reconnectionSuccessful() {
		}

		public void connectionFailed(String errorMsg) {
		}

		public void DelGroupMemberCome(int appId4, int groupId,
				long createUid, long noticeUid) {
			KMsgConnection.this.DelGroupMemberCome(appId4, groupId, createUid, noticeUid);
		}
	}

	/**
	 * Android calls these methods on the main thread once the bind started in initConnection
	 * completes or the service process goes away.
	 */
	private class KMsgServiceConnection implements ServiceConnection {

		public KMsgServiceConnection() {
			Log.d(TAG, "LoginBackServiceConnection ");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected " + name);
			mAdapter = IAppConnectFacade.Stub.asInterface(service);

			try {
				// connected becomes true only if createConnection returns without throwing; on
				// failure the handle stays unset.
				mConnection = mAdapter.createConnection(mRegObj,
						mConnectListener);
				KMsgConnection.this.setConnect(true);
			} catch (RemoteException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Afterwards the null-checking forwarding methods become no-ops, but the connected
			// flag is left as it was.
			mAdapter = null;
			mConnection = null;
		}
	}

	/**
	 * Lazily wraps the chat manager object; later calls return the same instance.
	 */
	public IChatManager getChatManager() {
		if(mChatManager == null) {
			mChatManager = new KChatManager(getChatManagerObject(),mService);
		}
		return mChatManager;
	}

	private IChatManager mChatManager;

	/**
	 * The intent names the service class explicitly, and BIND_AUTO_CREATE starts the service if
	 * needed. The handle appears only later, in onServiceConnected.
	 */
	private void initConnection() throws KMsgException {
		if (!bBind) {

			Intent it = new Intent();
			it.setClassName(mService.getApplicationContext(),
					config.getServiceName());
			// If bindService fails, bBind stays false and a later connect() tries again.
			bBind = mService.bindService(it, mConn, KMsgService.BIND_AUTO_CREATE);
		}
		if (bBind) {
			KMsgConnection.this.usingCompression = false;
		}
	}

	// Compression

	/**
	 * Set to true if the connection is using compression.
	 */
	private boolean usingCompression;

	/**
	 * Binds to the KMsg service if not bound yet.
	 * 
	 * @throws KMsgException
	 *             if an error occurs while trying to establish the connection.
	 */
	public void connect() throws KMsgException {
		// Returns once binding has been requested; callers must wait for onServiceConnected before
		// using the remote methods.
		initConnection();

	}

	void setAvailableCompressionMethods(Collection<String> methods) {
		compressionMethods = methods;
	}

	private boolean hasAvailableCompressionMethod(String method) {
		// false when no methods were ever set.
		return compressionMethods != null
				&& compressionMethods.contains(method);
	}

	public boolean isUsingCompression() {
		return usingCompression;
	}

	void streamCompressionDenied() {
		// Wakes one thread waiting on this object's monitor, if there is one.
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Marks the connection as authenticated anonymously, without contacting
	 * the server.
	 */
	public synchronized void loginAnonymously() throws KMsgException {
		// Contacts no server and leaves the stored KID alone; GetKMsgCurrentState then reports 5.
		this.user = null;
		this.authenticated = true;
		this.anonymous = true;

	}

}
