/*
 * Reacts to three broadcast actions. The heartbeat alarm clears BaseService's network-change flag
 * and sends a heartbeat. Boot and connectivity changes try a server login only when isAutoLogin is
 * set. A boot with no network leaves the login pending, and a later connectivity change with the
 * network up performs it. Each login first runs Init, which fetches the shared ConnectKMsgObject,
 * registers this receiver with it and builds the KMsgSetting that LoginServer connects with.
 */
package cn.zenlatra.kmsg;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.kmsg.ConnectKMsgObject;
import com.message.kmsg.KMsgConnectListener;
import com.message.net.ConnectListener;
import com.message.service.KMsgSetting;
import com.message.util.tools.NetworkUtil;

import java.util.List;

/**
 * Handles the heartbeat alarm, boot and connectivity broadcasts. Once Init has registered it, it
 * also receives connection callbacks. The deferred-login flag is static, so it carries from one
 * broadcast to the next. Other login state lives in this instance's fields.
 */
public class HeartBeatReceiver extends BroadcastReceiver implements
		KMsgConnectListener, ConnectListener {

	/**
	 * Set on every onReceive. NetStateChange and AppConnectEnd use it to reach the Application, so
	 * they need an earlier broadcast on this same instance.
	 */
	public Context context;
	static boolean isLoginDelay = false;
	boolean isAutoLogin = false;
	ConnectKMsgObject kmsgObject;
	String userId;
	String authText;
	ZLog _zlog = ZLog.getDefaultLog(null);
	String TAG ="HeartBeatReceiver";
	KMsgSetting setting;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("KMsgHeartBeat")) {
			Log.d("kmsg_trace", "KMsgHeartBeat------------");
			String serviceName_kmsg = "cn.zenlatra.kmsg.BaseService";
			// The running check only feeds the log line below; the heartbeat is sent whether or
			// not BaseService is found.
			boolean isServiceRun =  isServiceRunning(context,serviceName_kmsg);
			if (_zlog == null) {
				_zlog = ZLog.getDefaultLog(null);
			}
			_zlog.writeLog(TAG, "KMsgHeartBeat------------"+
					"BaseService isRunning =" + isServiceRun);
			// The flag is cleared before the heartbeat goes out, whereas the connectivity branch
			// sets it to true.
			BaseService.setIsNetWorkChange(false);
			BaseService.SendHeartBeat();
		} else if (intent.getAction().equals(
				"android.intent.action.BOOT_COMPLETED")) {
			Log.d("kmsg_trace", "android.intent.action.BOOT_COMPLETED------------");
			if (isAutoLogin) {
				NetworkUtil networkUtil = new NetworkUtil(context);
				boolean isNetWorkConnect = networkUtil.isNetworkConnected();
				Log.d("kmsg_trace", "isNetWorkConnect=" + isNetWorkConnect);
				if (isNetWorkConnect) {
					this.Init(context);
					LoginServer();
				} else {
					isLoginDelay = true;
				}
			}
		} else if (intent.getAction().equals(
				"android.net.conn.CONNECTIVITY_CHANGE")) {
			Log.d("kmsg_trace", "android.net.conn.CONNECTIVITY_CHANGE------------");
			if (isAutoLogin) {
				// Set on every connectivity change while auto-login is on, even when the network
				// is now down.
				BaseService.setIsNetWorkChange(true);
				NetworkUtil networkUtil = new NetworkUtil(context);
				boolean isNetWorkConnect = networkUtil.isNetworkConnected();
				Log.d("kmsg_trace", "isNetWorkConnect=" + isNetWorkConnect
						+ ",loginDelayed=" + isLoginDelay);
				if (isNetWorkConnect && isLoginDelay) {
					// Cleared before logging in, so further connectivity broadcasts don't start a
					// second login. When no boot login is pending, nothing is sent here.
					isLoginDelay = false;
					this.Init(context);
					LoginServer();
				}
			}
		}

	}

	@Override
	public void ConnectStateChange(int state, String errorString) {

	}

	@Override
	public void NetStateChange(int newstate) {
		switch (newstate) {
		case 18:
			// For state 18 the application-wide ConnectKMsgObject is fetched and the returned
			// object is not kept; every other state is ignored.
			Application joyappr = (Application) context.getApplicationContext();
			ConnectKMsgObject
					.getInstance(joyappr);
			break;
		}

	}

	@Override
	public void AuthEnd(boolean bSuccess, String currentKid) {

	}

	@Override
	public void KMsgUpgrade(int upgradeType, String url, String upgradeNotes) {

	}

	@Override
	public void KMsgStateChange(int newstate) {

	}

	@Override
	public void AppConnectEnd(int gcode, String errinfo) {
		// On code 1, the userId and authText set by Init are bound only when the connection holds
		// no stored KID yet; with one already stored it just logs.
		if (gcode == 1) {
			Application joyappr = (Application) context.getApplicationContext();
			ConnectKMsgObject connectObj = ConnectKMsgObject
					.getInstance(joyappr);

			String currentStoreKid = connectObj.getCurrentStoreKid();
			if (currentStoreKid == null) {
				connectObj.BindKid(userId, authText);
			} else {
				Log.d("kmsg_trace", "AppConnectEnd-------------------");
			}
		}
	}

	/**
	 * kmsgObject and setting come from Init, so it must run first. A stored KID is parsed and
	 * re-encoded through KID before it becomes the login user, and the connect is made with or
	 * without one.
	 */
	public void LoginServer() {
		String currentStoreKid = kmsgObject.getCurrentStoreKid();
		if (currentStoreKid != null) {
			KID myKid = new KID(currentStoreKid);
			setting.setLoginUser(myKid.toString(), "abc");
		}
		kmsgObject.connectToServer(setting);
	}

	public void BindKidCome(String userId, String bindKid) {

	}

	@Override
	public void LoginEnd(int ret, String phone, String nickName, String headicon,
			String token, long ruid) {

	}

	@Override
	public void LoginEnd(int gcode, String errinfo) {

	}

	/**
	 * Registers this instance as both the message and the UI connection listener of the shared
	 * object, so later connection callbacks land here. Each call also replaces setting with a new
	 * KMsgSetting.
	 */
	private void Init(Context context) {
		ZLog mLog = ZLog.getDefaultLog((Application) context
				.getApplicationContext());
		mLog.writeLog("MainActivity", "onCreate");
		Application joyappr = (Application) context.getApplicationContext();
		kmsgObject = ConnectKMsgObject.getInstance(joyappr);
		kmsgObject.SetMsgConnectListener(this);
		kmsgObject.SetUIConnectListener(this);
		userId = "test1";
		authText = "test1";

		setting = new KMsgSetting(
				"Iwen2eL3xC5ux8K1p35xraxgU8rmNXBH0PilEv1jc2JIZU91U86nvoJehverGy4kcHunHZiqxZDR8gmC6lcTc1MEtkuXSTtO6OW0tKW1X9rPP1+4TbKnI5Cob2W5aHN6b8nfAHwiHM5VXQp0Rn99I65ci2RE8pmlsRDhXcqMO+k=",
				1386313557, 102401);
		setting.setNotifySetting(16,
				7,
				android.R.drawable.alert_light_frame, // 启动后状态栏的icon
				"有新消息到达", // 启动notification后，点击通知后显示的ticker
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	/**
	 * Static, so it keeps the hash of the service ComponentName matched by the previous check on
	 * any instance; it is logged next to the current one.
	 */
	static int lastHashCode = 0;
	/**
	 * Asks ActivityManager for at most 100 running services and stops at the first whose class
	 * name equals className exactly. An empty list returns false at once.
	 */
	public boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(100);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				if (_zlog == null) {
					_zlog = ZLog.getDefaultLog(null);
				}
				_zlog.writeLog(TAG, "lastHashCode ="+lastHashCode);
				_zlog.writeLog(TAG, "thisHashCode ="+serviceList.get(i).service.hashCode());
				
				lastHashCode = serviceList.get(i).service.hashCode();
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	Handler mHandler = new Handler();
}
