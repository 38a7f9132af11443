/*
 * Client-side facade over a bound message service: it binds the shared service intent, and once
 * the service connects it creates a connection, keeps the returned connect manager and registers a
 * message listener object with it. Outgoing requests such as login, group management, data
 * collection and logout are forwarded to that manager or adapter. Incoming service callbacks
 * arrive on this object as an IMsgListener stub and are fanned out to the registered listener
 * lists. Per-user bound kid and type are kept in default SharedPreferences under the
 * current-account key scheme, while auth text lives only in an in-memory map. Callers should
 * obtain the singleton through getInstance and bind with connectToServer or Reconnect before
 * issuing requests, since most request methods do nothing while no connection exists.
 */
package com.message.kmsg;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.GroupArg;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.net.AgentRequestListener;
import com.message.net.ConnectListener;
import com.message.net.DataCollectionListener;
import com.message.net.ForcedOfflineListener;
import com.message.net.GroupManagerListener;
import com.message.net.GroupMsgListener;
import com.message.net.LogOutListener;
import com.message.service.IntArray;
import com.message.service.KMsgSetting;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMsgListener;
import com.message.uidata.UpgradeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * KID+消息调用方法的封装类
 */
public class ConnectKMsgObject extends IMsgListener.Stub {

	/**
	 * Preference key whose value is the name of the last selected user; that name is itself the
	 * key of the user's stored kid string, and name plus "_type" is the key of the user's type.
	 */
	public static final String USE_CURRENT_ACCOUNT_KEY = "CurrentUser";
	
	/**
	 * One static intent is used for bind, start and stop, so every instance shares it; the action
	 * can be replaced by setKmsgService and the constructor pins its package.
	 */
	public static Intent KMSG_SERVICE_INTENT = new Intent();	
	static {
		KMSG_SERVICE_INTENT.setAction("com.message.service.KMsgService");
	}
	/**
	 * Hands out the shared mutable intent itself, so any change a caller makes to it affects later
	 * binds and starts.
	 */
	public static Intent getKmsgServiceIntent() {
		return KMSG_SERVICE_INTENT;

	}
	/**
	 * A null value is ignored; the action only affects binds made after this call, because the
	 * intent is read at bind time.
	 */
	public static void setKmsgService(String Value) {
		if (Value != null) {
			KMSG_SERVICE_INTENT.setAction(Value);
		}

	}
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; login, loginBySection and
	 * VerifyApp call it without a null check.
	 */
	IKMsgFacade mAdapter;
	/**
	 * Assigned from the adapter only after createConnect succeeds; request methods skip their
	 * remote call while it is null.
	 */
	IConnectKMsgFacade mConnect;

	/**
	 * Created once in the constructor and added to the connect manager on every (re)connection.
	 */
	ConnectListenerObject mConnectListenterObject;
	/**
	 * Single receiver of RegEnd results, replaced rather than accumulated by
	 * SetMsgConnectListener.
	 */
	KMsgConnectListener mConnectListener;

	/**
	 * Every listener list below follows the same rules: add methods reject an instance already
	 * present by identity (==), removal uses ArrayList.remove, and dispatch walks the list in
	 * insertion order.
	 */
	ArrayList<ConnectListener> mUIConnectListenterObjects = new ArrayList<ConnectListener>();
	ArrayList<GroupMsgListener> mGroupMsgListenterObjects = new ArrayList<GroupMsgListener>();
	ArrayList<DataCollectionListener> mDataCollectionListenerObjects = new ArrayList<DataCollectionListener>();
	ArrayList<AgentRequestListener> mAgentRequestListenerObjects = new ArrayList<AgentRequestListener>();
	ArrayList<GroupManagerListener> mGroupManagerListenerObjects = new ArrayList<GroupManagerListener>();
	ArrayList<ForcedOfflineListener> mForcedOfflineListenerObjects = new ArrayList<ForcedOfflineListener>();
	ArrayList<LogOutListener> mLogOutListenerObjects = new ArrayList<LogOutListener>();

	/**
	 * Linear identity scan, so adding the same instance twice keeps one entry; a different but
	 * equal object is still added.
	 */
	public void addLogOutListener(LogOutListener l) {
		int size = mLogOutListenerObjects.size();
		for (int i = 0; i < size; i++) {
			LogOutListener obj = mLogOutListenerObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mLogOutListenerObjects.add(l);
	}

	public void removeLogOutListener(LogOutListener l) {
		mLogOutListenerObjects.remove(l);
	}

	public void addForcedOfflineListener(ForcedOfflineListener l) {
		int size = mForcedOfflineListenerObjects.size();
		for (int i = 0; i < size; i++) {
			ForcedOfflineListener obj = mForcedOfflineListenerObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mForcedOfflineListenerObjects.add(l);
	}

	public void removeForcedOfflineListener(ForcedOfflineListener l) {
		mForcedOfflineListenerObjects.remove(l);
	}

	/**
	 * Walks backwards so the index i stays valid after each removal shrinks the list; on an empty
	 * list the loop body never runs.
	 */
	public void removeAllForcedOfflineListener() {
		int size = mForcedOfflineListenerObjects.size();
		for (int i = (size - 1); i >= 0; i--) {
			mForcedOfflineListenerObjects.remove(mForcedOfflineListenerObjects
					.get(i));
		}
	}

	public void addGroupManagerListener(GroupManagerListener l) {
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mGroupManagerListenerObjects.add(l);
	}

	public void removeGroupManagerListener(GroupManagerListener l) {
		mGroupManagerListenerObjects.remove(l);
	}

	public void removeAllGroupManagerListener() {
		int size = mGroupManagerListenerObjects.size();
		for (int i = (size - 1); i >= 0; i--) {
			mGroupManagerListenerObjects.remove(mGroupManagerListenerObjects
					.get(i));
		}
	}

	public void addAgentRequestListener(AgentRequestListener l) {
		int size = mAgentRequestListenerObjects.size();
		for (int i = 0; i < size; i++) {
			AgentRequestListener obj = mAgentRequestListenerObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mAgentRequestListenerObjects.add(l);
	}

	public void removeAgentRequestListener(AgentRequestListener l) {
		mAgentRequestListenerObjects.remove(l);
	}

	public void removeAllAgentRequestListener() {
		int size = mAgentRequestListenerObjects.size();
		for (int i = (size - 1); i >= 0; i--) {
			mAgentRequestListenerObjects.remove(mAgentRequestListenerObjects
					.get(i));
		}
	}

	public void addDataCollectionListener(DataCollectionListener l) {
		int size = mDataCollectionListenerObjects.size();
		for (int i = 0; i < size; i++) {
			DataCollectionListener obj = mDataCollectionListenerObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mDataCollectionListenerObjects.add(l);
	}

	public void removeDataCollectionListener(DataCollectionListener l) {
		mDataCollectionListenerObjects.remove(l);
	}

	public void removeAllDataCollectionListener() {
		int size = mDataCollectionListenerObjects.size();
		for (int i = (size - 1); i >= 0; i--) {
			mDataCollectionListenerObjects
					.remove(mDataCollectionListenerObjects.get(i));
		}
	}
	public void addGroupMsgListener(GroupMsgListener l) {
		int size = mGroupMsgListenterObjects.size();
		for (int i = 0; i < size; i++) {
			GroupMsgListener obj = mGroupMsgListenterObjects.get(i);
			if (obj == l) {

				return;
			}
		}
		mGroupMsgListenterObjects.add(l);
	}

	public void removeGroupMsgListener(GroupMsgListener l) {
		mGroupMsgListenterObjects.remove(l);
	}

	/**
	 * Despite the name this adds rather than replaces, so every registered UI listener receives
	 * login, auth, state and upgrade callbacks.
	 */
	public void SetUIConnectListener(ConnectListener l) {
		int size = mUIConnectListenterObjects.size();
		for (int i = 0; i < size; i++) {
			ConnectListener obj = mUIConnectListenterObjects.get(i);
			if (obj == l) {
				return;
			}
		}
		mUIConnectListenterObjects.add(l);
	}

	public void RemoveUIConnectListener(ConnectListener l) {
		mUIConnectListenterObjects.remove(l);
	}

	Application mApp;
	/**
	 * Lazily created singleton returned by getInstance.
	 */
	static ConnectKMsgObject mDefaultKMsgObject = null;
	private final ServiceConnection mConn = new KMsgRegServiceConnection();

	/**
	 * Null until connectToServer, Reconnect or a successful undateSetting supplies one; it is the
	 * setting passed to createConnect on connection.
	 */
	KMsgSetting mSetting;

	private SharedPreferences mSettings;

	/**
	 * Set true immediately after bindService is called, whatever bindService returned, and cleared
	 * only by the unbind paths.
	 */
	private boolean mBinded;

	/**
	 * Holds only the first upgrade notice received; see KMsgUpgrade.
	 */
	UpgradeInfo upgradeInfo;

	/**
	 * Static, so the log fetched by the most recently constructed instance is the one every
	 * instance uses.
	 */
	static ZLog _log;
	/**
	 * Two-level lookup: the current-account key gives a user name and that name gives the kid
	 * string; with no current account it returns null without logging. Unlike getStoreKid it does
	 * not switch accounts or reject a non-positive user id.
	 */
	public String getCurrentStoreKid() {
		String userKid = null;
		String CurrentUser = mSettings.getString(USE_CURRENT_ACCOUNT_KEY, null);
		if (CurrentUser != null) {
			userKid = mSettings.getString(CurrentUser, null);
			KID kid = new KID(userKid);
			Log.d("ConnectKMsgObject", "Login User = "+kid.debugString());
			if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login User = "+kid.debugString());
		}
		return userKid;
	}
	/**
	 * Reading can switch the current account: if user differs (ignoring case) from the stored
	 * current name and has a kid stored under its exact spelling, user is committed as the new
	 * current account. Example: current is alice, bob has a stored kid, getStoreKid("bob") returns
	 * bob's kid and makes bob current. user must be non-null when a current account is stored.
	 */
	public String getStoreKid(String user) {
		String userKid = null;
		String CurrentUser = mSettings.getString(USE_CURRENT_ACCOUNT_KEY, null);
		if (CurrentUser != null) {
			if (user.equalsIgnoreCase(CurrentUser)) {
				userKid = mSettings.getString(CurrentUser, null);
				KID kid = new KID(userKid);
				Log.d("ConnectKMsgObject", "Login User = "+kid.debugString());
				if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login User = "+kid.debugString());
			} else {
				userKid = mSettings.getString(user, null);
				if(userKid!=null) {
					Editor editor = mSettings.edit();
					editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
					editor.commit();
				}
			}

		} else {
			userKid = mSettings.getString(user, null);
			if(userKid!=null) {
				Editor editor = mSettings.edit();
				editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
				editor.commit();
			}
		}
		
		// A stored kid whose parsed user id is zero or negative is reported as null, though the
		// current-account switch above has already been committed.
		if(userKid!=null) {
			
			KID kid = new KID(userKid);
			if(kid.getUserId()<=0) {
				userKid = null;
			}
		}
		return userKid;
	}

	/**
	 * Inherits getStoreKid's side effect of making user the current account when a kid is found.
	 */
	public long getCommunicationId(String user) {
		String kidString = getStoreKid(user);
		KID myKid = new KID(kidString);
		return myKid.getUserId();
	}
	
	/**
	 * Read-only counterpart of getCommunicationId for whichever account is currently selected.
	 */
	public long getCurrentCommunicationId() {
		String kidString = getCurrentStoreKid();
		KID myKid = new KID(kidString);
		return myKid.getUserId();
	}
	
	/**
	 * Auth text keyed by user name plus "_auth", filled only by LoginEnd with endType 3; being a
	 * plain field it does not survive the process, unlike kid and type.
	 */
	HashMap<String, String> mapAuth = new HashMap<String, String>();

	/**
	 * Same account-switching pattern as getStoreKid, but the value comes from the in-memory auth
	 * map, so the switch only happens for users who completed an endType 3 login in this process.
	 */
	public String getAuth(String user) {
		String authText = null;
		String CurrentUser = mSettings.getString(USE_CURRENT_ACCOUNT_KEY, null);
		if (CurrentUser != null) {
			if (user.equalsIgnoreCase(CurrentUser)) {
				authText = mapAuth.get(CurrentUser + "_auth");
				Log.d("ConnectKMsgObject", "auth = "+authText);
				if(_log!=null)_log.writeLog("ConnectKMsgObject", "auth = "+authText);
			} else {
				authText = mapAuth.get(user + "_auth");
				if(authText!=null) {
					Editor editor = mSettings.edit();
					editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
					editor.commit();
				}
			}

		} else {
			authText = mapAuth.get(user + "_auth");
			if(authText!=null) {
				Editor editor = mSettings.edit();
				editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
				editor.commit();
			}
		}
		return authText;
	}

	/**
	 * Same lookup and account-switching pattern as getStoreKid, reading the user's type from
	 * preferences under user plus "_type".
	 */
	public String getStoreType(String user) {
		String type = null;
		String CurrentUser = mSettings.getString(USE_CURRENT_ACCOUNT_KEY, null);
		if (CurrentUser != null) {
			if (user.equalsIgnoreCase(CurrentUser)) {
				type = mSettings.getString(CurrentUser + "_type", null);
				Log.d("ConnectKMsgObject", "type = "+type);
				if(_log!=null)_log.writeLog("ConnectKMsgObject", "type = "+type);
			} else {
				type = mSettings.getString(user + "_type", null);
				if(type!=null) {
					Editor editor = mSettings.edit();
					editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
					editor.commit();
				}
			}

		} else {
			type = mSettings.getString(user + "_type", null);
			if(type!=null) {
				Editor editor = mSettings.edit();
				editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
				editor.commit();
			}
		}
		return type;
	}

	/**
	 * Login completion callback. endType 1 stores the parsed kid and marks userId current; endType
	 * 3 does the same and also records auth in memory and type in preferences; endType 4 only
	 * notifies UI listeners and returns. For every other endType, including 1 and 3, the common
	 * block below stores the kid again when present and then notifies UI listeners once.
	 */
	public void LoginEnd(int endType, String userId,String serverKid,
			String authText,String type,long ruid) {
		if(endType == 1){
			if(serverKid!=null) {
				KID kid = new KID(serverKid);
				Log.d("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
				if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
				// 存储bindkid
				Editor editor = mSettings.edit();
				KID storeKid = new KID(serverKid);
				
				// The stored value is KID's string form of the parsed server kid, not the raw
				// serverKid text.
				editor.putString(userId, storeKid.toString());
				editor.putString(USE_CURRENT_ACCOUNT_KEY, userId);
				editor.commit();
			}
			
		}else if(endType == 3){
			if(serverKid!=null) {
				KID kid = new KID(serverKid);
				Log.d("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
				if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
				// 存储bindkid
				Editor editor = mSettings.edit();
				KID storeKid = new KID(serverKid);
				editor.putString(userId, storeKid.toString());
				if(authText!=null) {
					// Auth goes to the in-memory map only, never to preferences.
					mapAuth.put(userId + "_auth", authText);
				}
				
				if (type != null) {
					editor.putString(userId + "_type", type);
				}
				
				editor.putString(USE_CURRENT_ACCOUNT_KEY, userId);
				editor.commit();
			}
			
		}else if(endType == 4){
			int size = mUIConnectListenterObjects.size();
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.LoginEnd(endType, userId, serverKid, authText,type,ruid);
			}
			return;
		}else if(endType == 4){
			int size = mUIConnectListenterObjects.size();
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.LoginEnd(endType, userId, serverKid, authText,type,ruid);
			}
		}
		
		// Reached for every endType except 4; for 1 and 3 it rewrites the same kid and current
		// account already committed above.
		if(serverKid!=null) {
			KID kid = new KID(serverKid);
			Log.d("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
			if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login BindKidCome = "+kid.debugString());
			// 存储bindkid
			Editor editor = mSettings.edit();
			KID storeKid = new KID(serverKid);
			editor.putString(userId, storeKid.toString());
			editor.putString(USE_CURRENT_ACCOUNT_KEY, userId);
			editor.commit();
		}
		
		// Listeners are notified after the commit, so a listener calling getStoreKid or
		// getCurrentStoreKid sees the new kid.
		int size = mUIConnectListenterObjects.size();
		for (int i = 0; i < size; i++) {
			ConnectListener obj = mUIConnectListenterObjects.get(i);
			obj.LoginEnd(endType, userId, serverKid, authText,type,ruid);
		}
	}

	/**
	 * Stores kid exactly as given, without parsing it through KID, and makes user the current
	 * account.
	 */
	public void SaveBindKid(String user, String kid) {
		// 存储bindkid
		Editor editor = mSettings.edit();
		editor.putString(user, kid);
		editor.putString(USE_CURRENT_ACCOUNT_KEY, user);
		editor.commit();
	}

	public void AuthEnd(boolean bSuccess, String kid) {
		int size = mUIConnectListenterObjects.size();
		for (int i = 0; i < size; i++) {
			ConnectListener obj = mUIConnectListenterObjects.get(i);
			obj.AuthEnd(bSuccess, kid);
		}
	}

	public void KMsgStateChange(int NetState) {
		int size = mUIConnectListenterObjects.size();
		for (int i = 0; i < size; i++) {
			ConnectListener obj = mUIConnectListenterObjects.get(i);
			obj.KMsgStateChange(NetState);
		}
	}

	/**
	 * The first notice is cached for getUpgradeInfo and later notices do not overwrite it, though
	 * every notice is still forwarded to all UI listeners.
	 */
	@Override
	public void KMsgUpgrade(int param, String url, String UpgradeNotes) {
		if(upgradeInfo == null){
			upgradeInfo = new UpgradeInfo();
			upgradeInfo.setUpgradeType(param);
	        upgradeInfo.setUrl(url);
	        upgradeInfo.setUpgradeNotes(UpgradeNotes);
		}
		int size = mUIConnectListenterObjects.size();
		for (int i = 0; i < size; i++) {
			ConnectListener obj = mUIConnectListenterObjects.get(i);
			obj.KMsgUpgrade(param, url, UpgradeNotes);
		}

	}

	public UpgradeInfo getUpgradeInfo(){
		return upgradeInfo;
	}
	/**
	 * Dropped silently when there is no connection or the remote call fails.
	 */
	public void BindKid(String Kid, String AuthInfo) {
		try {
			if (mConnect != null) {
				mConnect.BindUserKid(Kid, AuthInfo);
			}
		} catch (RemoteException e) {}
	}

	/**
	 * Not synchronized; a null app before the first creation yields null, and after creation the
	 * argument is ignored.
	 */
	public static ConnectKMsgObject getInstance(Application app) {
		if (mDefaultKMsgObject == null) {
			if (app == null) {
				return null;
			}
			mDefaultKMsgObject = new ConnectKMsgObject(app);
		}
		return mDefaultKMsgObject;
	}

	/**
	 * Returns 2 when unbound, when no connection exists or when the remote call throws; otherwise
	 * the service's own value. login compares this result against 0x04 and 0x05.
	 */
	public int GetKMsgCurrentState() {
		int state = 2;
		if (!mBinded) {
			return state;
		}
		if (mConnect == null) {
			return state;
		}

		try {
			state = mConnect.GetKMsgCurrentState();
		} catch (RemoteException e) {
		}
		return state;
	}

	/**
	 * Chain of responsibility: listeners are asked in order and the first that returns true stops
	 * dispatch, making the result true; false means no listener consumed it. Every boolean
	 * callback below uses this pattern on its own list.
	 */
	@Override
	public boolean GroupLeaveMsgCountIn(IntArray groupIds,
                                        IntArray counts) {
		boolean bRet = false;
		int size = mGroupMsgListenterObjects.size();
		for (int i = 0; i < size; i++) {
			GroupMsgListener obj = mGroupMsgListenterObjects.get(i);
			if (obj.GroupLeaveMsgCountIn(groupIds, counts)) {
				return true;
			}
		}

		return bRet;
	}

	@Override
	public boolean GroupLeaveMsgIn(GroupMsgList gmsgs) {
		boolean bRet = false;
		int size = mGroupMsgListenterObjects.size();
		for (int i = 0; i < size; i++) {
			GroupMsgListener obj = mGroupMsgListenterObjects.get(i);
			if (obj.GroupLeaveMsgIn(gmsgs)) {
				return true;
			}
		}

		return bRet;
	}

	/**
	 * 获取群离线消息条数
	 * 
	 * @param groupids
	 *            群id数组
	 * @param times
	 *            请求的时间戳
	 */
	public void getGroupLeaveMsgCount(Vector<Integer> groupids,
			Vector<Long> times) {
		try {
			if (mConnect != null) {
				// The ids are wrapped in a GroupArg carrying the matching timestamps; nothing is
				// returned here, and a missing connection or remote failure leaves the caller with
				// no signal.
				GroupArg aid = new GroupArg(groupids);
				aid.setTimes(times);
				mConnect.getGroupLeaveMsgCount(aid);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * 指定群号获取群离线消息
	 * 
	 * @param groupid
	 *            群号
	 * @param times
	 *            请求的时间戳
	 */
	public void getGroupLeaveMsg(int groupid, long times) {
		// No-op without a connection; remote failures are swallowed.
		try {
			if (mConnect != null) {
				mConnect.getGroupLeaveMsg(groupid, times);
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * First listener returning true consumes the result; remaining data collection listeners are
	 * skipped.
	 */
	@Override
	public boolean DataCollectionResultCome(String siteKid, int Param,
			String resultStr) {
		boolean bRet = false;
		int size = mDataCollectionListenerObjects.size();
		for (int i = 0; i < size; i++) {
			DataCollectionListener obj = mDataCollectionListenerObjects.get(i);
			if (obj.DataCollectionResultCome(siteKid, Param, resultStr)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean DataCollectionClassificationCome(String siteKid,
			int Param, String resultStr) {
		boolean bRet = false;
		int size = mDataCollectionListenerObjects.size();
		for (int i = 0; i < size; i++) {
			DataCollectionListener obj = mDataCollectionListenerObjects.get(i);
			if (obj.DataCollectionClassificationCome(siteKid, Param, resultStr)) {
				return true;
			}
		}

		return bRet;

	}

	@Override
	public boolean DataCollectionDataCome(String siteKid, int Param,
			String resultStr) {
		boolean bRet = false;
		int size = mDataCollectionListenerObjects.size();
		for (int i = 0; i < size; i++) {
			DataCollectionListener obj = mDataCollectionListenerObjects.get(i);
			if (obj.DataCollectionDataCome(siteKid, Param, resultStr)) {
				return true;
			}
		}

		return bRet;

	}

	// ////////////////////数据收集///////////////////////////
	public void SendDataCollectionRequest_Select(String siteKid,
			boolean isGroup, int param, String select_info) {
		// Fire-and-forget: the request is skipped without a connection and RemoteException is
		// swallowed, so callers only learn an outcome through the data collection callbacks.
		try {
			if (mConnect != null) {
				mConnect.SendDataCollectionRequest_Select(siteKid, isGroup,
						param, select_info);
			}

		} catch (RemoteException e) {

		}
	}

	/**
	 * Same forwarding and error handling as the select request, with resultStr as the payload.
	 */
	public void SendDataCollectionRequest_Add(String siteKid, boolean isGroup,
			int param, String resultStr) {
		try {
			if (mConnect != null) {
				mConnect.SendDataCollectionRequest_Add(siteKid, isGroup, param,
						resultStr);
			}

		} catch (RemoteException e) {

		}

	}

	// ////////////////////业务请求///////////////////////////
	public void SendAgentRequest(String siteKid, boolean isGroup, int param,
			String resultStr) {
		// Any outcome comes back through AgentRequestResultCome to the agent request listeners.
		try {
			if (mConnect != null) {
				mConnect.SendAgentRequest(siteKid, isGroup, param, resultStr);
			}
		} catch (RemoteException e) {

		}
	}

	// //////////////////////群管理功能//////////////////////////////

	public void CreateGroup(String groupInfo) {
		// Group management requests share one shape: skipped without a connection, remote errors
		// swallowed; outcomes reach group manager listeners through the matching ResultCome
		// callbacks.
		try {
			if (mConnect != null) {
				mConnect.CreateGroup(groupInfo);
			}

		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by DeleteGroupResultCome.
	 */
	public void DeleteGroup(int groupId) {
		try {
			if (mConnect != null) {
				mConnect.DeleteGroup(groupId);
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by UpdateGroupResultCome.
	 */
	public void UpdateGroup(int groupId, String groupNick, String groupTxt,
			String groupAvatar) {
		try {
			if (mConnect != null) {
				mConnect.UpdateGroup(groupId, groupNick, groupTxt, groupAvatar);
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by AddGroupMemberResultCome.
	 */
	public void AddGroupMember(int groupId, long masterId,
			String MemberInfoArray) {
		try {
			if (mConnect != null) {
				mConnect.AddGroupMember(groupId, masterId, MemberInfoArray);
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by DeleteGroupMemberResultCome.
	 */
	public void DeleteGroupMember(int groupId, String MemberInfoArray) {
		try {
			if (mConnect != null) {
				mConnect.DeleteGroupMember(groupId, MemberInfoArray);
			}

		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by GetGroupMemberCome.
	 */
	public void GetGroupMember(int groupId) {
		try {
			if (mConnect != null) {
				mConnect.GetGroupMember(groupId);
			}

		} catch (RemoteException e) {

		}
	}

	/**
	 * Its outcome is reported by ExitGroupMemberResultCome.
	 */
	public void ExitGroup(int groupId, int nReserve) {
		try {
			if (mConnect != null) {
				mConnect.ExitGroup(groupId, nReserve);
			}

		} catch (RemoteException e) {

		}
	}

	// //////////////////////应用退出登录//////////////////
	public void LogOut() {
		// Only the remote logout is requested; binding, the started service and stored account
		// data are left as they are, and the result arrives via LogOutResultCome.
		try {

			if (mConnect != null) {

				mConnect.LogOut();

			}

		} catch (RemoteException e) {

		}
	}

	// ////////////////////执行结果回调 /////////////////////////
	@Override
	public boolean ForcedOfflineCome(int eMsgId, int nReserve) {
		// Dispatched to forced-offline listeners; the first one returning true consumes it.
		boolean bRet = false;
		int size = mForcedOfflineListenerObjects.size();
		for (int i = 0; i < size; i++) {
			ForcedOfflineListener obj = mForcedOfflineListenerObjects.get(i);
			if (obj.ForcedOfflineCome(eMsgId, nReserve)) {
				return true;
			}
		}
		return bRet;

	}

	/**
	 * Dispatched to the forced-offline listener list, not the group manager list, so a handler
	 * must be registered through addForcedOfflineListener to receive it.
	 */
	@Override
	public boolean DelGroupMemberCome(int eMsgId, int groupId, long masterId,
			long memberId) {
		boolean bRet = false;
		int size = mForcedOfflineListenerObjects.size();
		for (int i = 0; i < size; i++) {
			ForcedOfflineListener obj = mForcedOfflineListenerObjects.get(i);
			if (obj.DelGroupMemberCome(eMsgId, groupId, masterId, memberId)) {
				return true;
			}
		}
		return bRet;
	}

	/**
	 * Agent request results go only to agent request listeners.
	 */
	@Override
	public boolean AgentRequestResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mAgentRequestListenerObjects.size();
		for (int i = 0; i < size; i++) {
			AgentRequestListener obj = mAgentRequestListenerObjects.get(i);
			if (obj.AgentRequestResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;

	}

	/**
	 * This and the following group callbacks all dispatch to the group manager list, each calling
	 * the matching listener method.
	 */
	@Override
	public boolean CreateGroupResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.CreateGroupResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean DeleteGroupResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.DeleteGroupResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean UpdateGroupResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.UpdateGroupResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean AddGroupMemberResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.AddGroupMemberResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean DeleteGroupMemberResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.DeleteGroupMemberResultCome(eMsgId, boCookie, Result,
					errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean GetGroupMemberCome(int eMsgId, String boCookie, int Result,
			String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.GetGroupMemberCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	@Override
	public boolean ExitGroupMemberResultCome(int eMsgId, String boCookie,
			int Result, String errMsg) {
		boolean bRet = false;
		int size = mGroupManagerListenerObjects.size();
		for (int i = 0; i < size; i++) {
			GroupManagerListener obj = mGroupManagerListenerObjects.get(i);
			if (obj.ExitGroupMemberResultCome(eMsgId, boCookie, Result, errMsg)) {
				return true;
			}
		}
		return bRet;
	}

	/**
	 * Logout results go only to logout listeners; the first returning true consumes it.
	 */
	@Override
	public boolean LogOutResultCome(int eMsgId, String boCookie, int Result) {
		boolean bRet = false;
		int size = mLogOutListenerObjects.size();
		for (int i = 0; i < size; i++) {
			LogOutListener obj = mLogOutListenerObjects.get(i);
			if (obj.LogOutResultCome(eMsgId, boCookie, Result)) {
				return true;
			}
		}
		return bRet;
	}

	/**
	 * Only the param1 values listed in the cases (0x04 to 0x08 and 0x10, 0x11, 0x12, 0x14) are
	 * forwarded, as NetStateChange(param1) to every UI listener; any other value is dropped. This
	 * is separate from KMsgStateChange, which calls a different listener method.
	 */
	@Override
	public void ConnectState(int param1, int param2, String friendKid) {
		int size = mUIConnectListenterObjects.size();
		switch (param1) {

		case 0x04: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}
			break;

		case 0x05: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}
			break;
		case 0x10: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}
			break;
		case 0x11: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}
			break;
		case 0x06: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}

			break;
		case 0x07: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}

		}

			break;
		case 0x12: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}

			break;
		case 0x14: {
			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}

			break;

		case 0x08: {

			for (int i = 0; i < size; i++) {
				ConnectListener obj = mUIConnectListenterObjects.get(i);
				obj.NetStateChange(param1);
			}
		}
			break;
		default:
			break;

		}
	}

	/**
	 * True only while this object has started the service, so disconnectToServer stops only a
	 * service it started.
	 */
	boolean bStart = false;
	boolean bNeedLogin = true;

	/**
	 * Under the instance lock, param1 0x01 starts the service once and drops the binding, leaving
	 * mBinded false while mAdapter and mConnect keep their values; 0x08 sets bNeedLogin. The
	 * connect listener then receives every param1 and error string after the lock is released.
	 */
	@Override
	public void RegEnd(int param1, String strError) {

		synchronized (this) {
			if (param1 == 0x01) {
				if (!bStart) {
					mApp.startService(KMSG_SERVICE_INTENT);
					bStart = true;
				}
				if (mBinded) {
					mApp.unbindService(mConn);
					mBinded = false;
				}
			} else {
                if (param1 == 0x08) {
                    bNeedLogin = true;
                }
			}

		}

		if (mConnectListener != null) {
			mConnectListener.AppConnectEnd(param1, strError);
		}
	}

	/**
	 * 在activity的ondestroy 调用此方法释放调用本地服务端
	 */
	public void activityOnDestroy() {
		// Only unbinds; a service started through RegEnd keeps running, which disconnectToServer
		// handles instead.
		synchronized (this) {
			if (mBinded) {
				mApp.unbindService(mConn);
				mBinded = false;
			}
		}
	}

	/**
	 * 程序完全退出的时候调用
	 */
	public void disconnectToServer() {
		// Unbinds first, then stops the service only if bStart shows this object started it,
		// resetting both flags under the lock.
		synchronized (this) {
			if (mBinded) {
				mApp.unbindService(mConn);
				mBinded = false;
			}
			if (bStart) {
				mApp.stopService(KMSG_SERVICE_INTENT);
				bStart = false;
			}
		}
	}

	/**
	 * False when no setting is held; the three-argument login forces this flag true before
	 * connecting.
	 */
	public boolean isFilterUser() {
		return (mSetting == null) ? false : mSetting.getNeedAuthUser();
	}

	/**
	 * Replaces any previous connect listener; passing null stops RegEnd notifications.
	 */
	public void SetMsgConnectListener(KMsgConnectListener ConnectListener) {
		mConnectListener = ConnectListener;
	}

	public boolean setNotifySetting(boolean sound, String strTips,
			String szSoundPath) {
		return false;
	}

	/**
	 * Returns false and keeps the old setting when already bound. Otherwise the setting is stored
	 * and the bind requested; the setting is only consumed later, when onServiceConnected passes
	 * it to createConnect.
	 */
	public boolean connectToServer(KMsgSetting setting) {

		if (mBinded) {
			return false;
		} else {

			mSetting = setting;
			if (!mBinded) {
				boolean bindret = mApp.bindService(KMSG_SERVICE_INTENT, mConn,
						Context.BIND_AUTO_CREATE);
				Log.d("ConnectKMsgObject", "Bind com.message.service.KMsgService = "+bindret);
				mBinded = true;
			}

			IntentFilter reg = new IntentFilter(
					"KMessageConnectionClosed");
			reg.addAction("KMessageConnectBegin");
			reg.addAction("KMessageConnectEnd");
			reg.addAction("KMessageDisconnect");

			return true;

		}
	}

	/**
	 * True exactly when a setting is held.
	 */
	public boolean userCacheCanUse() {
		return (mSetting == null) ? false : true;
	}

	/**
	 * A null argument reuses the stored setting and fails only if none exists. Bound with a live
	 * adapter: the connection is recreated directly and the listener re-added. Bound without an
	 * adapter, or unbound: the service is bound again and onServiceConnected finishes the work.
	 * Example: after RegEnd(0x01) unbinds, Reconnect(null) takes the unbound branch and rebinds.
	 * Every path past the first check returns true, even when remote calls throw.
	 */
	public boolean Reconnect(KMsgSetting mSetting1) {
		System.out.println("Reconnect " + mSetting1 + " " + mSetting);
		if (mSetting1 == null) {
			if (mSetting == null) {
				return false;
			}
		} else {
			mSetting = mSetting1;
		}

		if (mBinded) {
			if (mAdapter == null) {
				boolean bindret = mApp.bindService(KMSG_SERVICE_INTENT, mConn,
						Context.BIND_AUTO_CREATE);
				Log.d("ConnectKMsgObject", "Bind com.message.service.KMsgService = "+bindret);
				mBinded = true;
			} else {
				try {

					// Passing this makes this object the service's callback receiver for the new
					// connection.
					mAdapter.createConnect(mSetting, this);

					mConnect = mAdapter.getConnectManager();
					System.out.println("Reconnect " + mSetting1 + " " + mConnect);
					mConnect.addMessageListener(mConnectListenterObject);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {
			boolean bindret = mApp.bindService(KMSG_SERVICE_INTENT, mConn,
					Context.BIND_AUTO_CREATE);
			Log.d("ConnectKMsgObject", "Bind com.message.service.KMsgService = "+bindret);
			mBinded = true;

		}
		return true;
	}

	/**
	 * Adopts the new setting only when the service accepts it; returns false when no adapter
	 * exists or the remote call fails.
	 */
	public boolean undateSetting(KMsgSetting mSetting1) {
		if (mAdapter != null) {
			try {
				boolean ret = mAdapter.updateSetting(mSetting1);
				if (ret) {
					mSetting = mSetting1;
				}
				return ret;
			} catch (RemoteException e) {
			}
		}
		return false;
	}

	public void setSetting(KMsgSetting setting) {

	}

	public KMsgSetting getSetting() {
		return mSetting;
	}

	/**
	 * 
	 * 先登陆 login
	 * 
	 * @param address
	 *            用户名
	 * @param password
	 *            密码
	 * @param type
	 *            服务端kid
	 * @param setting
	 *            连接设置
	 * @return 始终返回 false
	 */
	public boolean login(String address, String password, String type,
			KMsgSetting setting) {
		// 0x05 does nothing; 0x04 calls the four-argument login directly; any other state,
		// including the 2 reported when unbound, tears down binding and service and reconnects
		// with a setting forced to require auth, without using the credentials. setting must be
		// non-null in that branch.
		int state = GetKMsgCurrentState();

		if (state == 0x05) {
			return false;
		} else if (state == 0x04) {
			// Arguments are remapped: kid is null, password goes in as pwdWithMd5 and type as
			// serverKid.
			login(address, null, password, type);
			return false;
		} else {
			if (mBinded) {
				disconnectToServer();
			}

			setting.setNeedAuthUser(true);
			connectToServer(setting);
			return false;

		}

	}

	public void VerifyApp() {
		try {
			// Requires a connected adapter; with mAdapter null this throws NullPointerException,
			// which is not caught here.
			mAdapter.VerifyApp();
		} catch (RemoteException e) {

			e.printStackTrace();

		}
	}

	/**
	 * Passes kid before userName to the adapter and 0 as the final argument, where loginBySection
	 * passes 1; RemoteException yields false, but a null adapter throws.
	 */
	public boolean login(String userName, String kid, String pwdWithMd5, String serverKid) {
		boolean result = false;
		try {
			result = mAdapter.login(kid, userName, pwdWithMd5, serverKid,
                    0);
		} catch (RemoteException e) {
		}
		return result;
	}

	public boolean loginBySection(String username, String kid, String SectionStr,
			String verfiyServeKid) {
		boolean result = false;
		try {
			result = mAdapter.login(kid, username, SectionStr, verfiyServeKid,
                    1);
		} catch (RemoteException e) {
		}
		return result;
	}

	/**
	 * Logs in by section using the stored kid and in-memory auth, with a null verify kid. When the
	 * name matches the current account, both must exist or false is returned. For another name
	 * with a stored kid, auth is required and that name becomes current; with no stored kid the
	 * call is still made with null kid and auth. Any exception, including a null adapter, is
	 * swallowed and yields false.
	 */
	public boolean loginWithStoreSection(String CurrentUser) {
		boolean bRet = false;
		try {
			String userKid = null;
			String CurrentUserNew = mSettings.getString(
					USE_CURRENT_ACCOUNT_KEY, null);
			String authText = null;
			if (CurrentUserNew != null) {
				if (CurrentUser.equalsIgnoreCase(CurrentUserNew)) {
					userKid = mSettings.getString(CurrentUserNew, null);
					authText = mapAuth.get(CurrentUserNew + "_auth");
					if (userKid != null && authText != null) {
						KID kid = new KID(userKid);
						Log.d("ConnectKMsgObject", "Login User = "+kid.debugString());
						if(_log!=null)_log.writeLog("ConnectKMsgObject", "Login User = "+kid.debugString());
					} else {
						return false;
					}
				} else {
					userKid = mSettings.getString(CurrentUser, null);
					if(userKid!=null) {
						authText = mapAuth.get(CurrentUser + "_auth");
						if(authText!=null) {
							Editor editor = mSettings.edit();
							editor.putString(USE_CURRENT_ACCOUNT_KEY, CurrentUser);
							editor.commit();
						}else {
							return false;
						}
					}
				}

				bRet = loginBySection(CurrentUser, userKid, authText, null);
			} else {
				userKid = mSettings.getString(CurrentUser, null);
				if(userKid!=null) {
					authText = mapAuth.get(CurrentUser + "_auth");
					if(authText!=null) {
						Editor editor = mSettings.edit();
						editor.putString(USE_CURRENT_ACCOUNT_KEY, CurrentUser);
						editor.commit();
					}else {
						return false;
					}
				}
				
				bRet = loginBySection(CurrentUser, userKid, authText, null);
			}

		} catch (Exception e) {
		}

		return bRet;
	}

	/**
	 * Public, but getInstance is the shared entry point; each construction rewrites the static
	 * intent's package and the static log.
	 */
	public ConnectKMsgObject(Application app) {
		mApp = app;
		// Android 5+ binds and starts services only by explicit intents: the package limits the
		// action to this app's own service.
		KMSG_SERVICE_INTENT.setPackage(app.getPackageName());

		// Default preferences hold the kid, type and current-account entries read by the getters
		// above.
		mSettings = PreferenceManager.getDefaultSharedPreferences(app);

		// The listener object receives this instance so it can route connection events back here.
		mConnectListenterObject = new ConnectListenerObject(this);
		_log = ZLog.getDefaultLog(app);
	}

	/**
	 * On connection the binder is wrapped as the adapter, a connection is created with the current
	 * setting and this object as callback, and only then is the connect manager fetched and given
	 * the message listener; a RemoteException at any step leaves the later assignments undone.
	 */
	private final class KMsgRegServiceConnection implements ServiceConnection {
		public KMsgRegServiceConnection() {
			super();
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			_log.writeLog(TAG, "KMsgRegServiceConnection-onServiceConnected ");
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			try {

				mAdapter.createConnect(mSetting,
						ConnectKMsgObject.this);

				mConnect = mAdapter.getConnectManager();

				mConnect.addMessageListener(mConnectListenterObject);

			} catch (RemoteException e) {

				Log.e(TAG, String.valueOf(e.getMessage()));
			}

		}

		/**
		 * Only the adapter is cleared; mConnect and mBinded remain, which is why Reconnect then
		 * sees bound with no adapter and binds again.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mAdapter = null;

		}
	}

	/**
	 * Log tag used by the service connection callbacks.
	 */
	private static final String TAG = "ConnectKMsgObject";

}
