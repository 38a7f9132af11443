/*
 * Runs a background Android service that loads the native kmsg library, owns one shared
 * NetAdapter, and routes that adapter's callbacks to the client apps registered through
 * createConnection. Each client app is an AppConnectItem keyed by appId4 in mAppConnectTable. Most
 * network callbacks look up that item and forward to its KMsgConnectionAdapter. When no adapter
 * takes an event, the service falls back to KMsgDataStorage or to a system notification. onCreate
 * must run first, because it builds the adapter, storage, notification manager, receiver,
 * heartbeat alarm and binder that the other methods read.
 */
package cn.zenlatra.kmsg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.zenlatra.kmsg.data.AppConnectItem;
import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.netcall.ControlPackage;
import cn.zenlatra.kmsg.netcall.MessageProgress;
import cn.zenlatra.kmsg.netcall.NDKNotifyPackage;
import cn.zenlatra.kmsg.netcall.NetAdapter;
import cn.zenlatra.kmsg.service.AppConnectFacade;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.KMsgConnectionAdapter;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.service.aidl.IAppConnectFacade;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnectionListener;
import cn.zenlatra.kmsg.storage.AppDescItem;
import cn.zenlatra.kmsg.storage.KMsgDataStorage;
import cn.zenlatra.kmsg.storage.MessgeComeItem;
import cn.zenlatra.kmsg.utils.KMsgUtils;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.service.KMsgSetting;
import com.message.util.tools.DataCollectionUtil;
import com.message.util.tools.FileUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BaseService extends Service {
	private class BackLoginServiceConnection implements ServiceConnection {

		public BackLoginServiceConnection() {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	public static final String TAG = "BaseService";
	/**
	 * Set only in onBind. Every writeLog call below that checks it for null is skipped until a
	 * client has bound; onUnbind and onDestroy use their own local log instead.
	 */
	ZLog _log;
	static {
		System.out
				.println("_________________________________Loading_________\n");
		// Runs once when the class is loaded, before any instance exists, so the native library is
		// in place before onCreate builds the adapter.
		System.loadLibrary("kmsg");
	}

	public static boolean IsNetWorkChange = false;

	public static boolean getIsNetWorkChange() {
		return IsNetWorkChange;
	}

	public static void setIsNetWorkChange(boolean isNetWorkChange) {
		IsNetWorkChange = isNetWorkChange;
	}

	private NotificationManager mNotificationManager;
	/**
	 * Static, so the adapter is shared with the static SendHeartBeat and outlives a single
	 * instance until onDestroy clears it. initNetAdapter builds a new one only while this is null.
	 */
	private static NetAdapter mNetAdapter = null;
	/**
	 * Built during field initialization with this service as its owner, before onCreate runs.
	 */
	private MessageProgress mMsgProgress = new MessageProgress(this);
	/**
	 * Registered client apps keyed by appId4. createConnection fills it; the only removal is a
	 * verify result of 0 in dealAppVerifyNotify.
	 */
	Hashtable<Integer, AppConnectItem> mAppConnectTable = new Hashtable<Integer, AppConnectItem>();

	/**
	 * Heartbeat repeat interval in milliseconds: 120000 ms is two minutes.
	 */
	public final static int HeartBeatTime = 120000;
	private LoginServiceBroadcastReceiver mReceiver = new LoginServiceBroadcastReceiver();

	/**
	 * Binder handed to clients. It stays null until onCreate assigns it, so onBind depends on
	 * onCreate having run.
	 */
	private IAppConnectFacade.Stub mBind;

	/**
	 * Registered in onCreate for connectivity changes and HeartBeatAction. A heartbeat broadcast
	 * matches neither branch below and is ignored here.
	 */
	public class LoginServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (intentAction.equals("KMessageConnectionClosed")) {

				Log.d(TAG, "KMsgBroadcastReceiver.KMSG_CONNECTION_CLOSED--");
				if (_log != null) {
					_log.writeLog(TAG,
							"KMsgBroadcastReceiver.KMSG_CONNECTION_CLOSED--");
				}
				boolean normally = intent.getExtras().getBoolean("normally");

			} else if (intentAction
					.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log
						.d(TAG,
								"ConnectivityManager.CONNECTIVITY_ACTION--");
				if (_log != null) {
					_log.writeLog(TAG,
							"KMsgBroadcastReceiver.CONNECTIVITY_ACTION--");
				}

				// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without that extra
				// counts as having a network.
				boolean hasConnectivity = !intent
						.getBooleanExtra(
								ConnectivityManager.EXTRA_NO_CONNECTIVITY,
								false);

				NetworkChangeState(hasConnectivity);
			}

		}

	}

	/**
	 * Returns the shared static adapter, which is null after onDestroy.
	 */
	public NetAdapter getNetAdapter() {
		return mNetAdapter;
	}

	/**
	 * Builds the shared adapter with the private data directory and starts its connection. The
	 * null guard makes a later onCreate reuse an adapter that still exists.
	 */
	private void initNetAdapter() {
		if (mNetAdapter == null) {

			mNetAdapter = new NetAdapter(mMsgProgress, this, getDataFilePath());

			mNetAdapter.InitConnect();
		}
	}

	/**
	 * Stores the default log in the field so later callbacks can write to it, then returns the
	 * binder built in onCreate.
	 */
	public IBinder onBind(Intent intent) {
		_log = ZLog.getDefaultLog(null);
		_log.writeLog(TAG, "ONBIND() " + intent);
		Log.d(TAG, "ONBIND() " + intent);
		return mBind;
	}

	/**
	 * Stops the service when a client unbinds. Returning true asks the system to call onRebind,
	 * not onBind, for later binds.
	 */
	public boolean onUnbind(Intent intent) {
		ZLog _log = ZLog.getDefaultLog(null);
		_log.writeLog(TAG, "ONUNBIND() " + intent);
		Log.d(TAG, "ONUNBIND() " + intent);

		stopSelf();
		return true;
	}

	/**
	 * Resolves the app-private directory named ndkdata, creates it when it is missing, and returns
	 * its absolute path; initNetAdapter gives this path to NetAdapter.
	 */
	public String getDataFilePath() {
		File dir = getDir("ndkdata", Context.MODE_PRIVATE);
		boolean ex = false;
		if (dir != null) {
			if (!dir.exists()) {
				ex = false;
			} else {
				if (dir.isDirectory()) {
					ex = true;
				}
			}
		}

		if (!ex) {
			dir.mkdirs();
		}

		return dir.getAbsolutePath();
	}

	KMsgDataStorage mKMsgDataStorage;

	/**
	 * The adapter and storage must exist before loadStoreData starts its thread, which reads both.
	 * The receiver and alarm are set up before the binder that clients use.
	 */
	public void onCreate() {
		super.onCreate();
		ZLog.getDefaultLog(null).writeLog(TAG, "onCreate() BaseService ");

		initNetAdapter();
		mKMsgDataStorage = KMsgDataStorage.getInstance(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		loadStoreData();
		IntentFilter intent = new IntentFilter();

		intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.addAction(HeartBeatAction);
		registerReceiver(mReceiver, intent);

		heartBeatIntent = new Intent(this, LoginServiceBroadcastReceiver.class);
		heartBeatIntent.setAction(HeartBeatAction);
		// Starts the repeating heartbeat alarm at HeartBeatTime, two minutes.
		setHearBeatTimer(HeartBeatTime);
		mBind = new AppConnectFacade(this);

		Log.d(TAG, "Create BaseService");
	}

	/**
	 * Heartbeat sequence number. SendHeartBeat sends the current value and then increments it, so
	 * the first beat carries 0.
	 */
	static int HeartBeatSeq = 0;
	public static final String HeartBeatAction = "KMsgHeartBeat";

	Intent heartBeatIntent;

	/**
	 * Schedules a wakeup alarm that broadcasts HeartBeatAction to HeartBeatReceiver. It first
	 * fires 5 seconds from now and then every time milliseconds; with 120000 the beats fall at 5
	 * s, 125 s, 245 s and so on.
	 */
	public void setHearBeatTimer(int time) {
		Intent newintent = new Intent();
		newintent.setAction(HeartBeatAction);
		newintent.setClass(this, HeartBeatReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, newintent, 0);
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(java.util.Calendar.SECOND, 5);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				time, sender);

	}

	/**
	 * Rebuilds the same action, target class and request code 0 as setHearBeatTimer, so the
	 * PendingIntent matches and the alarm is cancelled. Changing only one side would leave the
	 * alarm running.
	 */
	public void CancelHearBeatTimer() {
		Intent intent = new Intent(this, HeartBeatReceiver.class);
		intent.setAction(HeartBeatAction);
		PendingIntent sender = PendingIntent
				.getBroadcast(this, 0, intent, 0);
		AlarmManager alarm = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);
	}

	/**
	 * Stops the native side, cancels the heartbeat and unregisters the receiver before clearing
	 * the static adapter, so the next onCreate builds a fresh one.
	 */
	public void onDestroy() {
		super.onDestroy();
		ZLog _log = ZLog.getDefaultLog(null);
		_log.writeLog(TAG, "Stopping the service BaseService");

		mNetAdapter.stopNDK();
		CancelHearBeatTimer();
		unregisterReceiver(mReceiver);
		mNetAdapter = null;
		Log.i(TAG, "Stopping the service BaseService");
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d(TAG, "onStart");
		ZLog.getDefaultLog(null).writeLog(TAG, "onStart");
		createConnectAsync();

	}

	public IBinder getBind() {
		return mBind;
	}

	/**
	 * Logs out only when the caller's adapter is the very one stored for appId4, compared by
	 * identity, so a connection replaced by a later createConnection gets false. It clears the
	 * user flag before asking the network adapter and returns that result, or false when there is
	 * no adapter.
	 */
	public boolean logout(KMsgConnectionAdapter adpter, int appId4, String kid) {
		boolean bRet = false;
		AppConnectItem app = mAppConnectTable.get(appId4);
		if (app != null) {
			if (app.getAdapter() == adpter) {
				if (_log != null)
					_log.writeLog(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@logout  "
							+ appId4);

				app.setUserCertify(false);

				if (mNetAdapter != null) {
					bRet = mNetAdapter.logout(kid);
				}
			}
		}
		return bRet;
	}

	/**
	 * Uses the same identity check as logout. On a match the new notification settings are stored
	 * through NotfiySetting and true is returned.
	 */
	public boolean updateSetting(KMsgConnectionAdapter adpter, KMsgSetting setting) {
		boolean bRet = false;
		AppConnectItem app = mAppConnectTable.get(setting.getAppId4());
		if (app != null) {
			if (app.getAdapter() == adpter) {
				NotfiySetting(app, setting.getNotifyFlags(),
						setting.getNotifyDefaults(), setting.getSmallIconId(),
						setting.getRingtone(), setting.getNotifyStr());
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * Registers or refreshes a client app. A known app gets a new adapter that replaces the stored
	 * one, and is sent for certification only if it is not yet certified. A new app gets its
	 * receive type, is added to the table and is always sent for certification. In both cases
	 * notification settings are applied only when flags, defaults, notify text or ringtone differ
	 * from 0 or empty.
	 */
	public KMsgConnectionAdapter createConnection(RegServiceObject obj,
			IKMsgConnectionListener listener) throws RemoteException {
		if (_log != null) {
			_log.writeLog(TAG, "createConnection  " + obj.toString());
		}

		AppConnectItem app = mAppConnectTable.get(obj.getAppId4());
		KMsgConnectionAdapter adpter = null;
		if (app != null) {
			adpter = app.getAdapter();
			adpter = new KMsgConnectionAdapter(obj, this, app);
			adpter.addConnectionListener(listener);
			app.setAdapter(adpter);
			if (obj.getNotifyFlags() != 0 || obj.getNotifyDefaults() != 0
					|| !obj.getNotifyStr().equals("")
					|| !obj.getRingtone().equals("")) {
				NotfiySetting(app, obj.getNotifyFlags(),
						obj.getNotifyDefaults(), obj.getSmallIconId(),
						obj.getRingtone(), obj.getNotifyStr());
			}

			if (!app.isCertified()) {
				if (mNetAdapter != null) {
					mNetAdapter.CertifyApp(obj);
				}
			}
			if (_log != null) {
				_log.writeLog(TAG, "createConnection app!=null "
						+ app.getMsgReciveType());
			}
		} else {
			AppConnectItem app1 = new AppConnectItem(obj);
			if (_log != null) {
				_log.writeLog(TAG, "createConnection app==null "
						+ obj.isMsgNeedCheckUser());
			}
			// The receive type is 2 with the push library, 1 when messages need user checks, and 0
			// otherwise. It decides when held messages are replayed: type 1 after a user verify in
			// dealUserVerifyCome, types 0 and 2 after an app verify in dealAppVerifyNotify.
			if (obj.isUsePushLib()) {
				app1.setMsgReciveType(2);
			} else {
				app1.setMsgReciveType(obj.isMsgNeedCheckUser() ? 1 : 0);
			}

			if (app1.mAppDesc != null) {
				if (obj.getNotifyFlags() != 0 || obj.getNotifyDefaults() != 0
						|| !obj.getNotifyStr().equals("")
						|| !obj.getRingtone().equals("")) {
					NotfiySetting(app1, obj.getNotifyFlags(),
							obj.getNotifyDefaults(), obj.getSmallIconId(),
							obj.getRingtone(), obj.getNotifyStr());
				}
			}
			adpter = new KMsgConnectionAdapter(obj, this, app1);
			adpter.addConnectionListener(listener);
			app1.setAdapter(adpter);
			// Added before CertifyApp is sent, so a verify reply handled in dealAppVerifyNotify
			// can look the app up.
			mAppConnectTable.put(app1.mAppId4, app1);

			if (mNetAdapter != null) {
				mNetAdapter.CertifyApp(obj);
			}
		}

		return adpter;

	}

	/**
	 * Certifies without touching the table and does nothing without an adapter.
	 */
	public void CertifyApp(RegServiceObject obj) {
		if (mNetAdapter != null) {
			mNetAdapter.CertifyApp(obj);
		}
	}

	/**
	 * Resolves the activity class by name and wraps it in an activity PendingIntent that brings a
	 * running instance forward. Any failure, such as an unknown class name, yields null, and then
	 * no notification is built.
	 */
	private PendingIntent makeAppStartNotifyIntent(String activityName) {
		PendingIntent contentIntent = null;

		try {
			Class<?> onlineActivity = Class.forName(activityName);
			if (onlineActivity != null) {
				Intent notificationIntent = new Intent(this, onlineActivity);
				notificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} catch (Exception e) {

		}

		return contentIntent;
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void deleteNotification(int id) {
	}

	/**
	 * Overwrites the notification's defaults and flags with the caller's values and fixes a blue
	 * LED blinking one second on and one second off. The sound comes from notfiyStr, or the system
	 * default notification sound when it is null. Posting with an id already in use replaces that
	 * notification.
	 */
	public void sendNotification(int id, Notification notif, int NotfiyFlags,
			int NotfiyDefaults, String notfiyStr) {

		notif.defaults = NotfiyDefaults;
		notif.ledARGB = Color.BLUE;
		notif.ledOnMS = 1000;
		notif.ledOffMS = 1000;
		notif.flags = NotfiyFlags;
		String soundfile;
		if (notfiyStr == null) {
			soundfile = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
					.toString();
		} else {
			soundfile = notfiyStr;
		}

		try {
			notif.sound = Uri.parse(soundfile);
		} catch (java.lang.Exception e) {

		}
		mNotificationManager.notify(id, notif);

	}

	/**
	 * Builds a notification only when an activity name is given and its class resolves. The large
	 * icon is the app's icon when it is a BitmapDrawable, and the count is whatever the caller
	 * passes.
	 */
	private void sendStarAppNotify(PackageInfo packageInfo, String desc,
			int count, String startAppActivityName, int Notfiyflags,
			int NotifyDefaults, int smallIconId, String notifySound) {
		if (startAppActivityName != null) {
			PendingIntent intent = makeAppStartNotifyIntent(startAppActivityName);
			if (intent != null) {

				NotificationCompat.Builder notif = new NotificationCompat.Builder(
						this);
				Bitmap icon;

				Drawable appIcon = packageInfo.applicationInfo
						.loadIcon(getPackageManager());
				if (appIcon instanceof BitmapDrawable) {
					icon = ((BitmapDrawable) appIcon).getBitmap();
					notif.setLargeIcon(icon);
				}
				notif.setSmallIcon(smallIconId);

				notif.setNumber(count);

				notif.setContentText(desc);
				notif.setContentIntent(intent);

				notif.setAutoCancel(true).setWhen(
						System.currentTimeMillis());

				// The id is the package name's hashCode, so each package keeps one notification
				// that each new one replaces. notifySound becomes sendNotification's sound string;
				// callers here pass the ringtone setting.
				sendNotification(packageInfo.packageName.hashCode(),
						notif.getNotification(), Notfiyflags, NotifyDefaults, notifySound);
			}
		}
	}

	private void installPackageNotify(String packageName) {

	}

	public void dealRegDidCome(boolean isOk, String did) {
	}

	/**
	 * Returns 0 when no adapter exists.
	 */
	public long getRegDid() {
		if (mNetAdapter != null)
			return mNetAdapter.getRegDid();
		else
			return 0;
	}


	/**
	 * Parses packageName as name,activity[,rest]. For example com.x.app,com.x.app.Main,5 gives
	 * pName com.x.app and activityName com.x.app.Main, and com.x.app,Main gives activityName Main.
	 * With packageId above 0 the pair is saved to storage and copied into the live AppConnectItem
	 * if the app is connected, otherwise into its cached AppDescItem.
	 */
	public void dealPackageNameCome(int packageId, long appid,
			String packageName) {
		
		String pName = null;
		String activityName = null;
		
		// A null packageName leaves both names null, and they are still saved when packageId is
		// positive.
		if(packageName!=null)
		{
			int index = packageName.indexOf(',');
			
			pName = packageName.substring(0,index);
			
			int index1 = packageName.indexOf(',',index+1);
			if(index1>0)
			{
				activityName = packageName.substring(index+1,index1);
			}
			else
			{
				activityName = packageName.substring(index+1);
			}
			
		}
		

		if (packageId > 0) {

			mKMsgDataStorage.updateAppTableItem((int) appid, packageId,
					pName, activityName);

			AppConnectItem app = mAppConnectTable.get((int) appid);
			if (app != null) {
				if (app.mAppDesc != null) {
					app.mAppDesc.setPackage(pName, activityName, packageId);
				}
				app.mPackageString = pName;
				app.mVersion = packageId;
			} else {
				AppDescItem item = mAppDescTable.get((int) appid);
				if (item != null) {
					item.setPackage(pName, activityName, packageId);
				}
			}

		}

	}


	/**
	 * Persists the notification settings under the app's id and mVersion, then updates the app's
	 * in-memory AppDescItem. When the app has none, one is created from its id, version and
	 * package. Returns the constant 5 in every case.
	 */
	public int NotfiySetting(AppConnectItem appItem, int NotifyFlags,
			int NotfiyDefaults, int smallIconId, String ringtone, String notfiyStr) {
		mKMsgDataStorage.updateAppTableItemNotify(appItem.mAppId4,
				appItem.mVersion, NotifyFlags, NotfiyDefaults, smallIconId,
				null, notfiyStr, ringtone);
		if (appItem.mAppDesc != null) {

			appItem.mAppDesc.setNotifySetting(NotifyFlags, NotfiyDefaults,
					smallIconId, ringtone, notfiyStr);

		} else {
			AppDescItem appDescItem = new AppDescItem(appItem.mAppId4,
					appItem.mVersion, appItem.mPackageString, null);
			appDescItem.setNotifySetting(NotifyFlags, NotfiyDefaults,
					smallIconId, ringtone, notfiyStr);
			appItem.mAppDesc = appDescItem;

		}
		return 5;
	}

	/**
	 * Cached app descriptions keyed by appId4. It is null until the thread in loadStoreData
	 * assigns it, and each reload replaces it as a whole.
	 */
	Hashtable<Integer, AppDescItem> mAppDescTable = null;

	/**
	 * Returns true once the notify activity name, package name and installed PackageInfo are all
	 * found. Settings come from the connected app's AppDescItem, then the cached AppDescItem,
	 * otherwise fixed defaults. sendStarAppNotify can still post nothing if the activity class
	 * fails to load. A package that is not installed goes to installPackageNotify and yields
	 * false.
	 */
	private boolean sendNotifyMessageCome(long msgId, KID kid) {
		boolean bRet = false;
		String activeName = getActiveName(kid.getAppId4());
		if (activeName != null) {
			String packageName = getPackageName(kid.getAppId4());
			if (packageName != null) {
				PackageInfo packageInfo = getPackageInfo(packageName);
				if (packageInfo != null) {

					AppConnectItem app = mAppConnectTable
							.get(kid.getAppId4());
					if (app != null) {

						if (app.mAppDesc != null) {

							sendStarAppNotify(packageInfo, app.mAppDesc
									.getNotifyStr(), 1, app.mAppDesc
									.getNotfiyActivityName(), app.mAppDesc
									.getNotifyFlags(), app.mAppDesc
									.getNotifyDefaults(), app.mAppDesc
									.getSmallIconId(), app.mAppDesc
									.getRingtone());
						} else {

							// Fallback with fixed text, fixed flag and default values and a
							// platform icon, used when no description is held.
							sendStarAppNotify(packageInfo, "接收到消息", 1,
									activeName, 7, 16,
									android.R.drawable.alert_light_frame, null);
						}
					} else {
						// mAppDescTable is non-null here, because getActiveName returned a name
						// and it can only get one from that table.
						AppDescItem item = mAppDescTable.get(kid.getAppId4());
						if (item != null) {

							String activity = item.getNotfiyActivityName();
							if (activity == null) {
								activity = activeName;
							}
							sendStarAppNotify(packageInfo, item.getNotifyStr(),
									1, activity, item.getNotifyFlags(), item
											.getNotifyDefaults(), item
											.getSmallIconId(), item
											.getRingtone());
						} else {

							sendStarAppNotify(packageInfo, "接收到消息", 1,
									activeName, 7, 16,
									android.R.drawable.alert_light_frame, null);
						}
					}
					bRet = true;

				} else {
					installPackageNotify(packageName);
				}
			}
		}
		return bRet;

	}


	/**
	 * Returns null when the package is not installed, after printing the stack trace.
	 */
	public PackageInfo getPackageInfo(String packageName) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {

			packageInfo = null;
			e.printStackTrace();
		}

		return packageInfo;
	}

	/**
	 * Overloads Context.getPackageName(). It answers only from the cached description table. On a
	 * miss it asks the network adapter to look the app up and still returns null; while the table
	 * is not loaded it returns null without asking.
	 */
	public String getPackageName(int appId4) {
		String packageName = null;
		if (mAppDescTable != null) {
			AppDescItem item = mAppDescTable.get(appId4);
			if (item != null) {
				packageName = item.getPackageName();
			} else {
				mNetAdapter.findAppPackageName(appId4);
			}
		}
		return packageName;
	}

	/**
	 * Same lookup pattern as getPackageName(int), but returns the stored notify activity name.
	 */
	public String getActiveName(int appId4) {
		String activeName = null;
		if (mAppDescTable != null) {
			AppDescItem item = mAppDescTable.get(appId4);
			if (item != null) {
				activeName = item.getNotfiyActivityName();
			} else {
				mNetAdapter.findAppPackageName(appId4);
			}
		}
		return activeName;

	}

	private void StoreMessagePacakgeId(int uiId, long msgId, int appId4) {
		mKMsgDataStorage.inserMsgIdTable(uiId, appId4, msgId);
	}


	/**
	 * Stores a state that no adapter accepted, keyed by the ui id and app.
	 */
	private void StoreMessageState(int uiId, int state, int appId4) {
		mKMsgDataStorage.updateMsgState(uiId, state, appId4);
	}

	/**
	 * Saves a message arrival for later replay and returns the storage result.
	 */
	private long StoreMsgComeNotify(long msgId, KID kid) {
		long bRet = 0;
		bRet = mKMsgDataStorage.inserMsgComeTable(msgId, kid);

		return bRet;
	}


	/**
	 * Routes a new message by its KID's appId4. A connected app that is message-certified, or
	 * certified with user id 0, offers it to its adapter first: true deletes it from the network
	 * adapter, false stores it and reports state 20. Other connected apps have it stored with
	 * state 20. With no connection a system notification is tried, reporting 60 if none could be
	 * prepared and 20 if it could, and the message is stored either way.
	 */
	public void dealMsgComeNoftify(long msgId, String kidStr) {
		KID kid = new KID(kidStr);
		int appId4 = kid.getAppId4();

		AppConnectItem app = mAppConnectTable.get(kid.getAppId4());
		if (app != null) {
			if (app.isMessageCerified()) {
				if (!app.getAdapter().NewMessageCome(msgId, kid)) {
					StoreMsgComeNotify(msgId, kid);
					mNetAdapter.sendMessageState(msgId, 20, appId4);
				} else {
					mNetAdapter.DeleteMsgById(msgId);
				}
			}

			else {
				if (app.isCertified() && kid.getUserId() == 0) {
					if (_log != null) {
						_log.writeLog(TAG, "dealMsgComeNoftify System msg come");
					}
					if (!app.getAdapter().NewMessageCome(msgId, kid)) {
						StoreMsgComeNotify(msgId, kid);
						mNetAdapter.sendMessageState(msgId, 20, appId4);
					} else {
						mNetAdapter.DeleteMsgById(msgId);
					}
				} else {
					if (_log != null) {
						_log.writeLog(TAG,
								"dealMsgComeNoftify isMessageCerified ==false");
					}
					Log
							.d(TAG,
									"dealMsgComeNoftify isMessageCerified ==false");
					StoreMsgComeNotify(msgId, kid);

					mNetAdapter.sendMessageState(msgId, 20, appId4);
				}
			}
		}

		else {
			if (_log != null) {
				_log.writeLog(TAG, "dealMsgComeNoftify find app"
						+ kid.debugString());
			}
			Log
					.d(TAG, "dealMsgComeNoftify find app"
							+ kid.debugString());
			if (!sendNotifyMessageCome(msgId, kid)) {
				mNetAdapter.sendMessageState(msgId, 60, appId4);
			} else {
				mNetAdapter.sendMessageState(msgId, 20, appId4);
			}
			StoreMsgComeNotify(msgId, kid);
		}
	}

	public static final int NDK_WRITER_STATE_CLEAN = 1;
	public static final int NDK_WRITER_ERROR = 2;

	/**
	 * Sends a state change to every registered app that has an adapter and skips the others.
	 */
	public void dealAllConnectState(int state, int param, String error) {
		Enumeration<AppConnectItem> allApp = mAppConnectTable.elements();
		while (allApp.hasMoreElements()) {
			AppConnectItem app = allApp.nextElement();
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				adapter.ConnectStateChange(state, param, error);
			}
		}
	}

	// 升级信息
	public void KMsgUpgrade(int upgradeType, String url, String UpgradeNotes) {
		// Passes upgrade info to every app that has an adapter, in the same way as
		// dealAllConnectState.
		Enumeration<AppConnectItem> allApp = mAppConnectTable.elements();
		while (allApp.hasMoreElements()) {
			AppConnectItem app = allApp.nextElement();
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				adapter.KMsgUpgrade(upgradeType, url, UpgradeNotes);
			}
		}
	}

	/**
	 * Handles the server's verdict for an app whose id is read from the control package; with no
	 * package nothing happens. When the app has an adapter, Verify 0 reports state 6 and drops the
	 * app from the table, and a negative value reports state 7. A positive value certifies the
	 * app, records its package, replays stored messages for receive types 0 and 2, and reports
	 * state 4 with Verify as the parameter.
	 */
	public void dealAppVerifyNotify(int Verify, String packageName,
			ControlPackage p) {

		int appId4 = 0;
		AppConnectItem app = null;
		if (p != null) {
			appId4 = p.getCmdParamValue1();
			app = mAppConnectTable.get(appId4);

		}
		if (Verify <= 0) {

			if (app != null) {
				KMsgConnectionAdapter adapter = app.getAdapter();
				if (adapter != null) {
					if (Verify == 0) {

						adapter.ConnectStateChange(6, 0, null);
						mAppConnectTable.remove(appId4);

					} else {

						adapter.ConnectStateChange(7, 0, null);

					}
				}
			}
		}

		else {
			if (app != null) {
				app.setCertified(true);
				app.mPackageString = packageName;
				int msgReciveType = app.getMsgReciveType();

				if ((msgReciveType == 0) || (msgReciveType == 2)) {
					if (mKMsgDataStorage != null) {

						List<MessgeComeItem> msgIds = mKMsgDataStorage
								.findMsgComeByAppId(appId4, null);
						if (msgIds != null) {
							mNetAdapter.dealMsgCome(appId4, msgIds);
						}
						// Stored arrivals are deleted right after being handed over, so each
						// replay happens once.
						mKMsgDataStorage.deleteMsgComeByAppId(appId4, null);
					}
				}

				KMsgConnectionAdapter adapter = app.getAdapter();
				if (adapter != null) {
					adapter.ConnectStateChange(4, Verify, null);

				}
			}
		}
	}

	/**
	 * Runs on a new thread so storage reads stay off the caller's thread. It replaces
	 * mAppDescTable and passes any pending stored commands back to the network adapter.
	 */
	public void loadStoreData() {
		new Thread() {
			public void run() {
				mAppDescTable = mKMsgDataStorage.getAllAppDescItem();
				List<NDKNotifyPackage> list = mKMsgDataStorage.readAllCmdTable();
				if (list != null) {
					mNetAdapter.dealUndoNotifyAndState(list);
				}
			}
		}.start();

	}
	
	/**
	 * Does the same work as loadStoreData.
	 */
	public void loadStoreMessageComeData() {
		new Thread() {
			public void run() {
				mAppDescTable = mKMsgDataStorage.getAllAppDescItem();
				List<NDKNotifyPackage> list = mKMsgDataStorage.readAllCmdTable();
				if (list != null) {
					mNetAdapter.dealUndoNotifyAndState(list);
				}
			}
		}.start();

	}

	/**
	 * Records the storage row id on the packet so deleteCmdTableItem can remove it later. With no
	 * storage or a null packet nothing happens.
	 */
	public void inserCmdIdTable(NDKNotifyPackage packet) {
		if (mKMsgDataStorage != null && packet != null) {
			int rowId = mKMsgDataStorage.inserCmdIdTable(packet);
			packet.storeRowId = rowId;
		}
	}

	public void deleteCmdTableItem(int rowid) {
		if (mKMsgDataStorage != null) {
			mKMsgDataStorage.deleteCmdTableItem(rowid);
		}
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the service;
	 * message 1 is accepted and does nothing.
	 */
	Handler mNDkThreadHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1: {

			}

				break;
			}
		}
	};

	public Handler getNDkThreadHandle() {
		return mNDkThreadHandler;
	}

	/**
	 * Reports a network error to every app as state 20, with the error code as the parameter.
	 */
	public void dealNetError(int errorCode, String Msg) {
		dealAllConnectState(20, errorCode, Msg);
	}

	public void MessageWriteToNdk(int uiId, long packageId, int appId4) {
		AppConnectItem item = mAppConnectTable.get(appId4);

	}

	/**
	 * Links a client ui message id to the server message id and time on the app's item; unknown
	 * apps are ignored.
	 */
	public void MsgIdCome(int uiId, long msgId, int appId4, long time) {
		AppConnectItem app = mAppConnectTable.get(appId4);
		if (app != null) {
			app.BindMsgId(uiId, msgId, time);
		}

	}

	/**
	 * Allocates arrays of size groupcount for the network adapter to fill and forwards them only
	 * when the returned count equals groupcount. For groupcount 3, a return of 2 drops the result;
	 * nothing happens for groupcount 0 or below.
	 */
	public void dealGroupLeaveMsgCount(int appid, int pacakgeId, int groupcount) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null && groupcount > 0) {
				int groupIds[] = new int[groupcount];
				int counts[] = new int[groupcount];

				int count = mNetAdapter.getGroupLeaveMsgCount(pacakgeId,
						groupcount, groupIds, counts);
				if (count == groupcount) {
					adapter.GroupLeaveMsgCountIn(groupIds, counts);
				}

			}
		}

	}

	/**
	 * Fetches the leave messages for GroupId from the network adapter and delivers them wrapped
	 * together with their group id.
	 */
	public void dealGroupLeaveMsgCome(int appid, int GroupId, int serverId) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				Vector<KMessage> msgs = mNetAdapter.getGroupLeaveMsg(serverId,
						GroupId);
				GroupMsgList gmsg = new GroupMsgList(msgs, GroupId);
				adapter.GroupLeaveMsgIn(gmsg);
			}
		}

	}

	public void dealMessageStateChange(long msgId, int state, int appId4,
			int uiMsgId) {

		MessageStateChange(msgId, uiMsgId, state, appId4);

	}


	/**
	 * Offers the state change to the app's adapter first. With no app, no adapter, or a false
	 * return, the state is stored for later.
	 */
	private void MessageStateChange(long msgId, int uiId, int state, int appId4) {
		AppConnectItem app = mAppConnectTable.get(appId4);
		boolean bRet = false;

		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				bRet = adapter.MsgStateChange(msgId, uiId, state);
			}
		}

		if (!bRet) {
			StoreMessageState(uiId, state, appId4);
		}
	}

	private synchronized void createConnectAsync() {
	}

	TimerTask reconnectTask = null;

	private void connectAsync() {
	}

	/**
	 * Keeps at most one pending Connect call. A call while a task is waiting does nothing, and
	 * nothing is scheduled without a network. When the task runs it cancels its own Timer thread
	 * and clears reconnectTask, so a later call can schedule again.
	 */
	public void ReConnect(int time) {
		if (reconnectTask == null) {
			if (KMsgUtils.isNetworkConnected(this)) {
				final Timer timer = new Timer();
				reconnectTask = new TimerTask() {

					@Override
					public void run() {

						Log.d(TAG, "onReceive LoginService  ReConnect");

						Connect();

						this.cancel();
						timer.cancel();
						reconnectTask = null;

					}

				};
				timer.schedule(reconnectTask, time);
			}
		}
	}

	/**
	 * A network that appears asks the adapter to reconnect. A lost network disconnects it and
	 * broadcasts KMessageConnectionDisconnect. Both do nothing without an adapter.
	 */
	private void NetworkChangeState(boolean bHasNetwork) {
		if (bHasNetwork) {

			if (mNetAdapter != null) {
				mNetAdapter.TryToConnectToService();
			}

		} else {

			if (mNetAdapter != null) {
				mNetAdapter.DisconnectToService();

				Intent intent = new Intent("KMessageConnectionDisconnect");
				sendBroadcast(intent);
			}

		}

	}


	/**
	 * Only logs the beat's sequence number and outcome.
	 */
	public void HeartBeatCome(int seg, boolean bSuccess) {
		Log.d(TAG, "HeartBeatCome " + seg + " " + bSuccess);
	}


	public void Connect() {
	}


	/**
	 * Reports the end of login to all apps as state 18, with parameter 0 on error and 1 on
	 * success; success also passes Msg on as the upgrade url. Then it blocks the calling thread
	 * for two seconds, and an interrupt ends the wait early without notice.
	 */
	public void LoginEnd(boolean bError, boolean bCancel, int upgradeType,
			String Msg) {
		if (bError) {
			dealAllConnectState(18, 0, Msg);
		}

		else {
			dealAllConnectState(18, 1, Msg);
			KMsgUpgrade(upgradeType, Msg, null);
		}
		try {
			Thread.sleep(2000);
		} catch (Exception e) {

		}

	}

	/**
	 * Static, so it runs without a service reference. It sends the next sequence number when the
	 * shared adapter exists and only logs otherwise.
	 */
	public static void SendHeartBeat() {
		ZLog _zlog = ZLog.getDefaultLog(null);

		if (mNetAdapter != null) {
			if (_zlog != null)
				_zlog.writeLog(TAG, "SendHeartBeat  mNetAdapter != null");
			mNetAdapter.sendHeartbeat(HeartBeatSeq++);
		} else {
			if (_zlog != null)
				_zlog.writeLog(TAG, "SendHeartBeat  mNetAdapter == null");
		}

	}

	/**
	 * key4 serves both as the result, cast to int, and as the key in the KID. typeAndRUid is
	 * ruid,type, so 123,2 gives ruid 123 and type 2. Without a comma after the first character,
	 * type stays 1 and ruid 0; a non-numeric ruid leaves ruid 0 but keeps the parsed type.
	 */
	public void dealUserVerifyCome(int appId4, long key4, String uName, String auth,

	String typeAndRUid) {

		int Verify = (int) key4;
		KID mykid = new KID(appId4, key4, (short) 0);
		String kid = mykid.toString();
		String type = "1";
		long ruid = 0;
		if (typeAndRUid != null) {
			int index = typeAndRUid.indexOf(",");
			if (index > 0) {
				type = typeAndRUid.substring(index + 1);
				try {
					String ruidString = typeAndRUid.substring(0, index);
					ruid = Long.parseLong(ruidString);
				} catch (Exception e) {
				}
			}
		}

		AppConnectItem app = mAppConnectTable.get(appId4);
		if (app != null) {
			// A positive result also certifies the app and records the login kid and auth; the
			// user flag follows the sign of Verify.
			if (Verify > 0) {
				app.setCertified(true);
				app.setLogin(kid, auth);
			}
			boolean userCertify = (Verify <= 0) ? false : true;
			app.setUserCertify(userCertify);
			// Only receive-type-1 apps hear about user logins. On success they get LoginEnd code 1
			// without auth or 3 with it, then state 5, and their stored messages for this kid are
			// replayed and deleted. On failure they get code 6 for Verify -1 and 4 otherwise.
			if (Verify > 0) {
				if (app.getMsgReciveType() == 1) {
					KMsgConnectionAdapter adapter = app.getAdapter();
					if (adapter != null) {
						if (auth == null) {
							adapter
									.LoginEnd(
											1,
											uName, kid, auth, type, ruid);
						} else {
							adapter
									.LoginEnd(
											3,
											uName, kid, auth, type, ruid);
						}
						adapter.ConnectStateChange(5, 0, kid);
					}

					if (mKMsgDataStorage != null) {
						List<MessgeComeItem> msgIds = mKMsgDataStorage
								.findMsgComeByAppId(appId4, kid);

						if (msgIds != null) {
							mNetAdapter.dealMsgCome(appId4, msgIds);
						}
						mKMsgDataStorage.deleteMsgComeByAppId(appId4, kid);
					}
				}
			} else {
				if (app.getMsgReciveType() == 1) {
					KMsgConnectionAdapter adapter = app.getAdapter();
					if (adapter != null) {
						if (Verify == -1) {
							adapter
									.LoginEnd(
											6,
											uName, kid, auth, type, ruid);
						} else {
							adapter
									.LoginEnd(
											4,
											uName, kid, auth, type, ruid);
						}
					}
				}

			}
		}
	}


	/**
	 * Clears the app's user flag, tells the network adapter to log out the kid built from appid
	 * and uid, then notifies the client; unknown apps are ignored.
	 */
	public void dealForcedOfflineCome(int appid, int uid) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			app.setUserCertify(false);
			if (mNetAdapter != null) {

				String kid = new KID(appid, uid, (short) 0).toString();
				mNetAdapter.LogOut(kid, appid);
			}
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log.writeLog(TAG,
							"dealForcedOfflineCome ========================================"
									+ uid);
				}

				adapter.ForcedOfflineCome(appid, uid);

			}
		}
	}

	/**
	 * Shows the pattern of the result handlers below: look up the app, return silently if it or
	 * its adapter is missing, log, then pass the arguments through unchanged.
	 */
	public void dealDelGroupMemberCome(int appid, int groupId, long createUid,
			long noticeUid) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log.writeLog(TAG, "dealDelGroupMemberCome =" + groupId
							+ ",createUid=" + createUid + ",noticeUid="
							+ noticeUid);
				}

				adapter.DelGroupMemberCome(appid, groupId, createUid, noticeUid);

			}
		}
	}

	/**
	 * Result 0 clears the user flag before the client is told; other results leave the flag as it
	 * was.
	 */
	public void dealLogOutResultCome(int appid, String kid, int result) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log.writeLog(TAG, "dealLogOutResultCome kid=" + kid
							+ ",result=" + result);
				}

				if (result == 0) {
					app.setUserCertify(false);
				}
				adapter.LogOutResultCome(appid, kid, result);
			}
		}
	}

	public void dealAgentRequestResultCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log.writeLog(TAG,
							"AgentRequestResultCome ========================================"
									+ state);
				}

				adapter.AgentRequestResultCome(appid, kid, state, resultString);

			}
		}
	}

	/**
	 * For result 0 the message becomes JSON through a file cache keyed by its MD5, an underscore
	 * and this app's versionCode, such as <md5>_12, so a new app version formats again. A cache
	 * miss formats with DataCollectionUtil and saves the result. Other results pass the raw
	 * message. If the version lookup fails, the key is the bare MD5.
	 */
	public void dealDataCollectionClassificationCome(int appid,
			String serviceUid, int result, String resultMessage) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {

				if (result == 0) {
					String md5 = FileUtil.Md5sum(resultMessage.getBytes());
					try {
						PackageManager pm = getPackageManager();
						// Context's no-argument getPackageName, not the appId4 overload above.
						PackageInfo pi = pm.getPackageInfo(getPackageName(),
								0);
						int version = pi.versionCode;
						md5 = md5 + "_" + version;
					} catch (PackageManager.NameNotFoundException e) {

						e.printStackTrace();
					}
					String jstring = FileUtil.getJsonFileString(md5);
					if (jstring == null || jstring.equals("")) {

						DataCollectionUtil dataCollectionUtil = new DataCollectionUtil();
						jstring = dataCollectionUtil.ClassificationFormat(this,
								resultMessage);

						FileUtil.SaveJsonFile(md5, jstring);
					}

					adapter.DataCollectionClassificationCome(serviceUid, result,
							jstring);

				}

				else {
					adapter.DataCollectionClassificationCome(serviceUid, result,
							resultMessage);
				}

			}
		}
	}

	public void dealDataCollectionDataCome(int appid, String serviceUid,
			int result, String resultMessage) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"DataCollectionDataCome ========================================"
											+ resultMessage);
				}
				adapter.DataCollectionDataCome(serviceUid, result,
						resultMessage);

			}
		}
	}

	/**
	 * Forwards to the adapter without logging; unknown apps and apps without an adapter are
	 * ignored.
	 */
	public void DataCollectionResultCome(int appid, String desKid, int result,
			String note) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				adapter.DataCollectionResultCome(desKid, result, note);
			}
		}
	}

	/**
	 * Chooses by the command parsed from the message body: 1 goes to the classification handler,
	 * and any other value goes to the data handler.
	 */
	public void DataCollectionCome(ServerMessage kmsg, int appid,
			String serviceUid, int result, String resultMessage) {

		String content = kmsg.getMsgBody();
		int msgType = DataCollectionUtil.getCmd(content);
		switch (msgType) {
		case 1:
			dealDataCollectionClassificationCome(appid, serviceUid, result,
					resultMessage);
			break;
		default:
			dealDataCollectionDataCome(appid, serviceUid, result, resultMessage);
			break;

		}

	}

	/**
	 * Creation replies carry the new groupId, which is logged and passed on with the raw result
	 * string.
	 */
	public void dealCreateGroupResultCome(int appid, String kid, int groupId,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"CreateGroupResultCome ========================================"
											+ groupId);
				}

				adapter.CreateGroupResultCome(appid, kid, groupId,
						resultString);

			}
		}
	}

	public void dealDeleteGroupResultCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealDeleteGroupResultCome ========================================"
											+ state);
				}
				adapter
						.DeleteGroupResultCome(appid, kid, state, resultString);

			}
		}
	}

	public void dealUpdateGroupResultCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealUpdateGroupResultCome ========================================"
											+ state);
				}
				adapter
						.UpdateGroupResultCome(appid, kid, state, resultString);

			}
		}
	}

	public void dealAddGroupMemberResultCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealAddGroupMemberResultCome ========================================"
											+ state);
				}
				adapter.AddGroupMemberResultCome(appid, kid, state,
						resultString);

			}
		}
	}

	public void dealDeleteGroupMemberResultCome(int appid, String kid,
			int state, String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealDeleteGroupMemberResultCome ========================================"
											+ state);
				}
				adapter.DeleteGroupMemberResultCome(appid, kid, state,
						resultString);

			}
		}
	}

	public void dealGetGroupMemberCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealGetGroupMemberCome ========================================"
											+ state);
				}
				adapter.GetGroupMemberCome(appid, kid, state, resultString);

			}
		}
	}

	public void dealExitGroupMemberResultCome(int appid, String kid, int state,
			String resultString) {
		AppConnectItem app = mAppConnectTable.get(appid);
		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				if (_log != null) {
					_log
							.writeLog(
									TAG,
									"dealExitGroupMemberResultCome ========================================"
											+ state);
				}
				adapter.ExitGroupMemberResultCome(appid, kid, state,
						resultString);

			}
		}
	}

	/**
	 * Logs before the null check, so an unknown app is logged as null. Only a connected adapter
	 * receives the upload reply.
	 */
	public void dealUpLoadRespCome(int appid, int uiid, int version,
			String UpUrl, String Crypt) {

		AppConnectItem app = mAppConnectTable.get(appid);
		if (_log != null) {
			_log.writeLog(TAG, "dealUpLoadRespCome " + app + " uiid = " + uiid
					+ " version = " + version + " " + UpUrl);
		}

		if (app != null) {
			KMsgConnectionAdapter adapter = app.getAdapter();
			if (adapter != null) {
				adapter.AttachUpLoad(uiid, version, UpUrl, Crypt);

			}
		}
	}

	public void dealLeveMsgEnd(int msgCount) {

	}
}
