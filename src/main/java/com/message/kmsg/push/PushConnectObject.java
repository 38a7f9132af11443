package com.message.kmsg.push;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.kmsg.KMsgConnectListener;
import com.message.service.KMsgService;
import com.message.service.KMsgSetting;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IPush;
import com.message.service.aidl.IPushListener;

import java.util.ArrayList;

/**
 * Keeps one per-process link between the app and KMsgService for push delivery. The constructor
 * reads key, keyVersion and appid from manifest meta-data. StartPush puts them into a KMsgSetting
 * and binds the service. When the binding completes, the service connection registers this object
 * through createPushConnect, fetches the push and connect managers and adds the listener object.
 * Incoming messages arrive at processMessage and go to registered PushMessageListeners. Kids are
 * kept in SharedPreferences under each user id, with CurrentUser naming the active user. Most
 * remote calls need the binding to have completed first, since mAdapter and mConnect are null
 * until then.
 */
public class PushConnectObject extends IPushListener.Stub {
	private static final String TAG = "ConnectKMsgObject";

	// Intent to KMsgService.
	public static Intent KMSG_SERVICE_INTENT;

	public static final String USE_CURRENT_ACCOUNT_KEY = "CurrentUser";

	/**
	 * Set by the constructor and null-checked before each write.
	 */
	static ZLog _log;

	static {
		KMSG_SERVICE_INTENT = new Intent();
		KMSG_SERVICE_INTENT.setAction("com.message.service.KMsgService");
	}

	public void RegEnd(int state, String msg) {

	}

	public boolean setNotifySetting(boolean bVibrate, String notifyString, String ringtone) {
		return false;
	}

	/**
	 * Creates the setting with an empty auth text when none exists yet, so notify options can be
	 * set before StartPush, which then reuses this same object.
	 */
	public void SetNotifySetting(int NotfiyFlags, int NotfiyDefaults, int smallIconId, String ring) {
		if (mSetting == null) {
			mSetting = new KMsgSetting("", 0, 0);
		}
		mSetting.setNotifySetting(NotfiyFlags, NotfiyDefaults, smallIconId, "", ring);
		setSetting(mSetting);
	}

	public static Intent getKmsgServiceIntent() {
		return KMSG_SERVICE_INTENT;
	}

	public static void setKmsgService(String packageName) {
	}

	/**
	 * After bindService succeeds, Android calls onServiceConnected on the main thread.
	 * createPushConnect runs first, then the push and connect managers are fetched and the
	 * listener object is added to the connect manager.
	 */
	private final class KMsgRegServiceConnection implements ServiceConnection {

		public KMsgRegServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			try {
				mAdapter.createPushConnect(mSetting, PushConnectObject.this);
				pushMananger = mAdapter.getPushManager();
				mConnect = mAdapter.getConnectManager();
				mConnect.addMessageListener(mConnectListenterObject);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the adapter is cleared; mBinded stays true, so Reconnect later sees a bound
			// state with no adapter and binds again.
			mAdapter = null;
		}
	}

	IConnectKMsgFacade mConnect;
	IKMsgFacade mAdapter;
	private boolean mBinded;

	IPush pushMananger;

	Application mApp;

	PushConnectListenerObject mConnectListenterObject;

	KMsgSetting mSetting;

	private SharedPreferences mSettings;

	/**
	 * A single connection instance is used for every bindService call, so unbindService releases
	 * the same binding.
	 */
	private final ServiceConnection mConn = new KMsgRegServiceConnection();

	/**
	 * Call only after the service connection has supplied mConnect; remote failures are swallowed.
	 */
	public void BindKid(String userId, String authText) {
		try {
			mConnect.BindUserKid(userId, authText);
		} catch (RemoteException e) {
		}
	}

	/**
	 * The first call with a non-null app creates the instance; later calls ignore their argument.
	 * Before creation, a null app yields null.
	 */
	public static PushConnectObject getInstance(Application app) {
		if (mDefaultKMsgObject == null) {
			if (app == null)
				return null;
			mDefaultKMsgObject = new PushConnectObject(app);
		}
		return mDefaultKMsgObject;
	}

	public int GetKMsgCurrentState() {
		// 2 is reported while there is no usable service connection
		if (!mBinded || mConnect == null)
			return 2;
		try {
			return mConnect.GetKMsgCurrentState();
		} catch (RemoteException e) {
			return 2;
		}
	}

	public PushConnectObject(Application app) {
		mApp = app;

		// Mutates the shared static intent.
		KMSG_SERVICE_INTENT.setClass(mApp.getApplicationContext(), KMsgService.class);

		mSettings = PreferenceManager.getDefaultSharedPreferences(app);
		mConnectListenterObject = new PushConnectListenerObject(this);

		_log = ZLog.getDefaultLog(app);

		// If the meta-data or any entry is missing, the exception is caught and the fields keep
		// their defaults (null or 0), so the no-argument StartPush then does nothing.
		try {
			// getting application metadata by PackageManager
			ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

			String key = appInfo.metaData.getString("key");
			appAuthText = key;
			keyVersion = appInfo.metaData.getInt("keyVersion");
			appId = appInfo.metaData.getInt("appid");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static PushConnectObject mDefaultKMsgObject = null;
	
	public void SetMsgConnectListener(KMsgConnectListener connectListener) {
		mConnectListener = connectListener;
	}

	public void AuthEnd(boolean bSuccess, String kid) {
	}

	public void KMsgStateChange(int state) {
	}

	KMsgConnectListener mConnectListener;

	/**
	 * Needs mAdapter from a completed binding.
	 */
	public boolean logout() {
		boolean ret = false;
		try {
			ret = mAdapter.logout(null);
		} catch (RemoteException e) {
		}
		return ret;
	}

	public boolean login(String kid, String auth) {
		return false;
	}

	private String appAuthText;
	private int keyVersion;
	private int appId;

	/**
	 * Returns true even when connectToServer declines because a binding already exists.
	 */
	public boolean StartPush(String appAuthText2, int ver, int appid) {
		this.appAuthText = appAuthText2;
		this.keyVersion = ver;
		this.appId = appid;
		if (mSetting == null) {
			mSetting = new KMsgSetting(appAuthText2, ver, appid);
		} else {
			mSetting.setSettingItem(appAuthText2, ver, appid);
		}
		connectToServer(mSetting);
		return true;
	}

	/**
	 * Reuses the manifest values or those from the last StartPush call, and is skipped while no
	 * auth text is known.
	 */
	public void StartPush() {

		if (appAuthText != null) {
			StartPush(appAuthText, keyVersion, appId);
		}
	}

	public void StopPush() {
		disconnectToServer();
	}

	boolean bStart = false;

	boolean bNeedLogin = true;

	/**
	 * Unlike disconnectToServer, this only unbinds and never stops the service.
	 */
	public void activityOnDestroy() {
		synchronized (this) {
			if (mBinded) {
				mApp.unbindService(mConn);
				mBinded = false;
			}
		}
	}

	public void disconnectToServer() {
		synchronized (this) {
			if (mBinded) {
				// unbind from service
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
	 * If the service is not running, it is started and then polled up to 10 times, sleeping 100,
	 * 200, ... 1000 ms. That blocks the calling thread for up to 5500 ms in total before it gives
	 * up and returns false.
	 */
	private boolean testConnectToServer(KMsgSetting setting) {
		KMsgService service = KMsgService.getRunningService();
		if (service == null) {// not start
			mApp.startService(KMSG_SERVICE_INTENT);
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(100 * (i + 1));
				} catch (Exception e) {

				}
				service = KMsgService.getRunningService();
				if (service != null) {
					break;
				}
			}
		}
		if (service == null) {
			return false;
		} else {
			try {
				mAdapter = service.getBind();
				mAdapter.createPushConnect(mSetting, PushConnectObject.this);
				mConnect = mAdapter.getConnectManager();
				mConnect.addMessageListener(mConnectListenterObject);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
			IntentFilter reg = new IntentFilter("KMessageConnectionClosed");
			reg.addAction("KMessageConnectBegin");
			reg.addAction("KMessageConnectEnd");
			reg.addAction("KMessageDisconnect");
			return true;
		}
	}

	/**
	 * mBinded is set right after bindService is requested, before the connection callback, so a
	 * second call returns false even while the first binding is still pending. The bindService
	 * result is only logged.
	 */
	private boolean connectToServer(KMsgSetting setting) {
		if (mBinded) {
			return false;
		}

		mSetting = setting;
		if (mBinded == false) {
			boolean ret = mApp.bindService(KMSG_SERVICE_INTENT, mConn, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "Bind com.message.service.KMsgService = " + ret);
			mBinded = true;
		}

		IntentFilter reg = new IntentFilter("KMessageConnectionClosed");
		reg.addAction("KMessageConnectBegin");
		reg.addAction("KMessageConnectEnd");
		reg.addAction("KMessageDisconnect");

		return true;
	}

	public boolean userCacheCanUse() {
		return mSetting != null;
	}

	/**
	 * A null setting keeps the current one, and fails only if none exists. If the object is bound
	 * but has no adapter, it binds again; if it has an adapter, the push connection is recreated
	 * directly; if it is unbound, it binds.
	 */
	private boolean Reconnect(KMsgSetting setting) {
		System.out.println("Reconnect " + setting + " " + mSetting);
		if (setting == null) {
			if (mSetting == null)
				return false;
		} else {
			mSetting = setting;
		}

		if (mBinded) {
			if (mAdapter == null) {
				boolean ret = mApp.bindService(KMSG_SERVICE_INTENT, mConn, Context.BIND_AUTO_CREATE);
				Log.d(TAG, "Bind com.message.service.KMsgService = " + ret);
				mBinded = true;
			} else {
				try {
					mAdapter.createPushConnect(mSetting, PushConnectObject.this);
					mConnect = mAdapter.getConnectManager();
					System.out.println("Reconnect " + setting + " " + mConnect);
					mConnect.addMessageListener(mConnectListenterObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			boolean ret = mApp.bindService(KMSG_SERVICE_INTENT, mConn, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "Bind com.message.service.KMsgService = " + ret);
			mBinded = true;
		}

		return true;
	}

	/**
	 * mSetting is replaced only when the service accepts the update; a remote failure or a missing
	 * adapter returns false.
	 */
	private boolean undateSetting(KMsgSetting setting) {
		if (mAdapter != null) {
			try {
				boolean ret = mAdapter.updateSetting(setting);
				if (ret)
					mSetting = setting;
				return ret;
			} catch (RemoteException e) {

			}
		}
		return false;
	}

	/**
	 * Guarded by locking the list itself.
	 */
	ArrayList<PushMessageListener> mPushMsgListeners = new ArrayList<PushMessageListener>();

	/**
	 * Duplicates are found by identity, so adding the same listener twice has no effect.
	 */
	public void SetPushMsgListener(PushMessageListener l) {
		synchronized (mPushMsgListeners) {
			int size = mPushMsgListeners.size();
			for (int i = 0; i < size; i++) {
				PushMessageListener obj = mPushMsgListeners.get(i);
				if (obj == l)
					return;
			}
			mPushMsgListeners.add(l);
		}
	}

	public void RemovePushMsgListener(PushMessageListener l) {
		if (l != null) {
			synchronized (mPushMsgListeners) {
				mPushMsgListeners.remove(l);
			}
		}
	}

	/**
	 * Dispatches over a copy, so listeners may add or remove themselves during dispatch. The first
	 * listener returning true stops the loop, and that result goes back to the service.
	 */
	@Override
	public boolean processMessage(IChat chat, KMessage message) {
		ArrayList<PushMessageListener> listeners;
		synchronized (mPushMsgListeners) {
			listeners = new ArrayList<PushMessageListener>(mPushMsgListeners);
		}
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			PushMessageListener obj = listeners.get(i);
			if (obj.MessageReceived(message)) {
				return true;
			}
		}
		return false;
	}

	private void setSetting(KMsgSetting setting) {
	}

	/**
	 * Only state 4 is handled. When the current user has no stored kid, it binds with a fixed push
	 * identity; other states are ignored.
	 */
	@Override
	public void ConnectState(int state, int id, String date) {
		switch (state) {
		case 4:
			String kid = getStoreKid();
			if (kid == null) {
				BindKid("__push__", "__push__");
			}
			break;
		}
	}

	public void sendMsgState(long msgId, int state) {
		if (pushMananger != null) {
			try {
				pushMananger.sendMessageState(msgId, state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the kid under the user id and marks that user as current; a null kid is only logged.
	 */
	public void BindKidCome(String userId, String kid) {
		if (kid == null) {
			Log.d(TAG, " BindKidCome error " + userId);
		} else {
			KID logKid = new KID(kid);
			Log.d(TAG, "Login BindKidCome = " + logKid.debugString());

			if (_log != null) {
				_log.writeLog(TAG, "Login BindKidCome = " + logKid.debugString());
			}

			SharedPreferences.Editor editor = mSettings.edit();
			KID storeKid = new KID(kid);

			editor.putString(userId, storeKid.toString());
			editor.putString(USE_CURRENT_ACCOUNT_KEY, userId);
			editor.commit();
		}
	}

	/**
	 * Same storage as BindKidCome, but the kid string is saved as given.
	 */
	public void SaveBindKid(String userId, String kid) {
		SharedPreferences.Editor editor = mSettings.edit();

		editor.putString(userId, kid);
		editor.putString(USE_CURRENT_ACCOUNT_KEY, userId);
		editor.commit();
	}
  
	/**
	 * Looks up the current user name, then that user's kid; returns null when no current user is
	 * recorded.
	 */
	private String getStoreKid() {
		// current user
		String kid = null;
		String user = mSettings.getString(USE_CURRENT_ACCOUNT_KEY, null);
		if (user != null) {
			/* the current logged user */
			kid = mSettings.getString(user, null);
			KID logKid = new KID(kid);
			Log.d(TAG, "Login User = " + logKid.debugString());

			if (_log != null) {
				_log.writeLog(TAG, "Login User = " + logKid.debugString());
			}
		}

		return kid;
	}

	/**
	 * Pseudo-user key under which a kid derived from the device id is stored.
	 */
	private static final String KMSG_PUSH_USER = "__push__user__";

	/**
	 * Falls back to building a KID from appId, the registered device id and 0. It stores that
	 * under the pseudo-user and makes it current, so later lookups find it. A device id of 0 means
	 * none yet, and null is returned.
	 */
	public String GetPushKid() {
		String kid = getStoreKid();
		if (kid == null && mAdapter != null) {
			try {
				long did = mAdapter.getRegDid();
				if (did != 0) {
					KID pushkid = new KID(appId, did, (short) 0);
					kid = pushkid.toString();
					if (_log != null) {
						_log.writeLog(TAG, "getpushkid = " + pushkid.debugString());
					}

					SharedPreferences.Editor editor = mSettings.edit();
					new KID(kid);
					editor.putString(KMSG_PUSH_USER, kid);
					editor.putString(USE_CURRENT_ACCOUNT_KEY, KMSG_PUSH_USER);
					editor.commit();
					return kid;
				}
			} catch (RemoteException e) {

			}
		}

		return kid;
	}

}
