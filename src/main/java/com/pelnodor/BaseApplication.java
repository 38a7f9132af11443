/*
 * Holds process-wide state for a messaging client and starts its services. onCreate sets up a
 * Baidu location client and requests one fix, loads default SharedPreferences, initializes the map
 * SDK, a log, messaging settings, the message connection with its listeners, and the image loader.
 * Login data sits in fields: the LoginEnd callback fills them, and a forced offline clears them.
 * Several getters fall back to the connection object or to preferences when a field is empty. The
 * per-user database file is named from the static user id, so the id must be set before the first
 * getDataBaseUtils call. Location fixes go into preference keys, and connection events go out as
 * broadcasts with fixed action strings.
 */
package com.pelnodor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.utils.ZLog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.data.BaseMessage;
import com.message.kmsg.ConnectKMsgObject;
import com.message.net.ConnectListener;
import com.message.net.ForcedOfflineListener;
import com.message.service.KMsgSetting;
import com.message.storage.ChatMessageStorage;
import com.message.ui.SystemChat;
import com.message.ui.activity.MainActivity;
import com.message.ui.fragment.ContactsFragment;
import com.message.ui.models.GroupItem;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.ConfigUtils;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.PreferencesUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BaseApplication extends Application {
	private static BitmapUtils bitmapUtils;
	private KMsgSetting kMsgSetting;
	private ConnectKMsgObject mConnectKMsgObject;
	private ForcedOfflineListener forcedOfflineListener;
	private ConnectListener connectListener;
	private ChatMessageStorage chatMessageStorage;
	private ZLog zlog;
	/**
	 * Stored by onCreate; static helpers such as getDataBaseUtils pass it as their Context.
	 */
	private static BaseApplication instance;
	public static final String locationClientAK = "YOUR_BAIDU_LOCATION_AK";
    public LocationClient mLocationClient = null;
    /**
     * Built when the field is initialized, so it already exists when InitLocation registers it
     * during onCreate.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Static and filled by getSharedPreferences in onCreate; the location listener,
     * getUserInfoAccount, getIid and setNotifySetting read this field directly, so they need
     * onCreate to have run.
     */
    private static SharedPreferences sharedPreferences;
	private LocationClientOption option;
	private boolean isOnceLogin = false;
	private List<BaseMessage> messageForward = new ArrayList<BaseMessage>();

	private String mUserinfoAccount = ""; // 登录帐号
	private String sessionKey = ""; // 当前登录成功的Sessionkey
	/**
	 * -1 means not yet known; getCommunicationId then asks the connection object for it.
	 */
	private long communicationId = -1; // 当前登录成功的communicationId
	/**
	 * -1 means no user. The value also names the database file: user 42 uses "42.db".
	 */
	private static long userId = -1;
	/**
	 * Defaults to 0; getRequestDataChannelKid uses 0 in the KID for any value that is not
	 * positive.
	 */
	private long ruid;
	private final int appid = 10242049;
	private int userType = 0;
	/**
	 * True while a one-shot fix is pending; the listener clears it on the first non-null location.
	 */
	private boolean isOnceLocation = false;
	private String userKid; // 当前用户的kid
	/**
	 * Stays empty until getHttpPostAPI reads it from ConfigUtils; an empty result is read again on
	 * the next call.
	 */
	private String Http_Server_API = "";
	/**
	 * Set true by a successful login in LoginEnd, and false when NetStateChange reports state 20.
	 */
	private boolean isConnected = false;
	private boolean isNetWorkState = true;

	/**
	 * Once onCreate has run, this returns the application object the system created. The lazy
	 * construction only applies when nothing has been stored yet.
	 */
	public static synchronized BaseApplication getInstance() {
		if (instance == null)
			instance = new BaseApplication();
		return instance;
	}
	
	public void onCreate() {
		super.onCreate();
		// InitLocation must come first because it creates the option object that StartLocationOnce
		// changes.
		InitLocation();
		StartLocationOnce();
		instance = this;

		// Fills the static preferences field that the location listener writes fixes into.
		getSharedPreferences();
		initEngineManager(this);
		zlog = ZLog.getDefaultLog(this);
		zlog.writeLog("BaseApplication", " BaseApplication onCreate");
		// The last argument equals the appid field that getDataKid and getRequestDataChannelKid
		// put into KIDs.
		kMsgSetting = new KMsgSetting("YOUR_KMSG_APP_KEY", 1386313557, 10242049);
		// Same setup as getConnectKMsgObject; the null checks mean each listener is added to the
		// connection object only once.
		if (mConnectKMsgObject == null) {
			mConnectKMsgObject = ConnectKMsgObject.getInstance(this);
			if (forcedOfflineListener == null) {
				forcedOfflineListener = new MyForcedOfflineListener();
				mConnectKMsgObject.addForcedOfflineListener(forcedOfflineListener);
			}
			if (connectListener == null) {
				connectListener = new MyConnectListener();
				mConnectKMsgObject.SetUIConnectListener(connectListener);
			}
		}
		
		// ImageLoader must be initialized before any display call that uses the options built
		// below.
		initImageLoader(getApplicationContext());
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}


	public boolean isOnceLogin() {
		return isOnceLogin;
	}

	public void setOnceLogin(boolean isOnceLogin) {
		this.isOnceLogin = isOnceLogin;
	}

	private DisplayImageOptions options;
	/**
	 * Built on first use, then shared by every caller. It shows the default head drawable while
	 * loading, for an empty URI and on failure, caches in memory and on disk, and rounds corners
	 * with radius 20.
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_userinfo_head)
			.showImageForEmptyUri(R.drawable.ic_userinfo_head)
			.showImageOnFail(R.drawable.ic_userinfo_head)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))
			.build();
		}
		return options;
	}

	/**
	 * Builds a new options object on each call, with the caller's placeholder drawables and no
	 * rounded displayer.
	 */
	public DisplayImageOptions getDisplayImageOptions(int loadingLayoutId, int emptyLayoutId, int failLayoutId) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(loadingLayoutId)
		.showImageForEmptyUri(emptyLayoutId)
		.showImageOnFail(failLayoutId)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
	}

	/**
	 * Lowers the loader thread priority by 2, keeps only one size of each image in memory, names
	 * disk files by MD5, caps the disk cache at 50 MB, and serves the newest request first (LIFO).
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024) // 50 Mb
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
	
	/**
	 * Android calls onTerminate only in emulated process environments, so the disconnect here does
	 * not run on real devices.
	 */
	public void onTerminate() {
		super.onTerminate();
		 ConnectKMsgObject kmsgObject = getConnectKMsgObject();
		 // getConnectKMsgObject creates the connection object if needed, so kmsgObject is never
		 // null here.
		 kmsgObject.disconnectToServer();
		 ZLog.getDefaultLog(this).writeLog("BaseApplication", " BaseApplication onCreate");
	}

	public void initEngineManager(Context context) {
		// Initializes the Baidu map SDK with the application context.
		SDKInitializer.initialize(getApplicationContext());
	}

	/**
	 * Creates the location client, registers myListener and applies one shared option object. GPS
	 * is off, fixes carry address and POI data, and polling starts at 5000 ms.
	 */
	public void InitLocation() {
		// 定位初始化
		mLocationClient = new LocationClient(this);
		mLocationClient.setAK(locationClientAK);
		mLocationClient.registerLocationListener(myListener);

		option = new LocationClientOption();
		option.setOpenGps(false);
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("gcj02");// 返回的定位结果坐标类型为gcj02
		// Later changed to -1 by StartLocationOnce and to 60000 by the listener; all of them edit
		// this same option object.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.disableCache(true);// 禁止启用缓存定位
		option.setPoiNumber(5); // 最多返回POI个数
		option.setPoiDistance(1000); // poi查询距离
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息
		mLocationClient.setLocOption(option);
	}
	
	// 单次定位
	public void StartLocationOnce() {
		isOnceLocation = true;
		option.setScanSpan(-1);
		if (mLocationClient != null) {
			mLocationClient.setLocOption(option);
			mLocationClient.start();
		}
		LogUtils.i("StarLocation");
	}
	
	/**
	 * Starts with whatever scan span the option currently holds; it does not reset it. After
	 * StartLocationOnce that is -1, until the listener raises it.
	 */
	public void StartLocation() {
		isOnceLocation = false;
		if (mLocationClient != null) {
			mLocationClient.start();
		}
		LogUtils.e("StarLocation");
	}

	
	public void StopLocation() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		LogUtils.e("StopLocation");
	}

	
	/**
	 * Returns the live option object; a caller's changes take effect at the client's next
	 * setLocOption.
	 */
	public LocationClientOption getLocationClientOption() {
		return option;
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if(isOnceLocation){
					isOnceLocation = false;
					// Latitude and longitude are stored as strings by concatenation, and each key
					// is committed in its own edit.
					sharedPreferences.edit().putString("location_lat", location.getLatitude() + "").commit();
					sharedPreferences.edit().putString("location_lng", location.getLongitude() + "").commit();
					sharedPreferences.edit().putString("location_province", location.getProvince()).commit();
					sharedPreferences.edit().putString("location_city", location.getCity()).commit();
					if (mLocationClient != null) {
						// Stopping here is what makes one-shot mode end after a single fix.
						mLocationClient.stop();
					}
				}else if(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation){
					// 高频定位使用gps定位与网络定位
					sharedPreferences.edit().putString("location_lat", location.getLatitude() + "").commit();
					sharedPreferences.edit().putString("location_lng", location.getLongitude() + "").commit();
					sharedPreferences.edit().putString("location_province", location.getProvince()).commit();
					sharedPreferences.edit().putString("location_city", location.getCity()).commit();
				
					LogUtils.e("BaseApplication-ption.getScanSpan()="+option.getScanSpan());
					// The check makes the switch to 60000 happen once; later fixes see 60000 and
					// skip it.
					if(option.getScanSpan() == -1 || option.getScanSpan() == 5000){
						option.setScanSpan(1000*1*60);
						mLocationClient.setLocOption(option);
					}
				}	
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	public SharedPreferences getSharedPreferences(){
		// Opened once and cached in a static field, so every instance shares it.
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		 return sharedPreferences;
	}

	public List<BaseMessage> getMessageForward() {
		return messageForward;
	}

	/**
	 * Replaces the held list reference rather than copying its elements.
	 */
	public void setMessageForward(List<BaseMessage> messageForward) {
		this.messageForward = messageForward;
	}

	public KMsgSetting getkMsgSetting() {
		return kMsgSetting;
	}
	
    private static DbUtils dataBaseUtils;
    /**
     * Opens the database at schema version 5 with a null upgrade listener, in a file named from
     * the static user id. The handle is created once and kept: if setUserId changes the id, the
     * old file stays in use until closeDataBase is called. Depends on instance, so it needs
     * onCreate to have run.
     */
    public static DbUtils getDataBaseUtils() {
        if (dataBaseUtils == null) {
        	dataBaseUtils = DbUtils.create(instance, getUserId_2() + ".db", 5, null);
    		dataBaseUtils.configAllowTransaction(true);
    		dataBaseUtils.configDebug(true);
        }
        return dataBaseUtils;
    }
    
    /**
     * Only drops the cached reference; the next getDataBaseUtils call opens the file for the
     * current user id.
     */
    public static void closeDataBase(){
    	if (dataBaseUtils != null) {
    		dataBaseUtils = null;
		}
    }

	public String getHttpPostAPI() {
		if (TextUtils.isEmpty(Http_Server_API)) {
			Http_Server_API = ConfigUtils.getValue("Http_Server_API");
		}
		return Http_Server_API;
	}
    
    /**
     * Creates the connection object on demand and attaches both listeners once, so callers can use
     * it before or after onCreate.
     */
    public ConnectKMsgObject getConnectKMsgObject(){
    	if (mConnectKMsgObject == null) {
    		mConnectKMsgObject = ConnectKMsgObject.getInstance(this);
    		if (forcedOfflineListener == null) {
        		forcedOfflineListener = new MyForcedOfflineListener();
        		mConnectKMsgObject.addForcedOfflineListener(forcedOfflineListener);
    		}
        	if (connectListener == null) {
        		connectListener = new MyConnectListener();
        		mConnectKMsgObject.SetUIConnectListener(connectListener);
        	}
    	}
    	return mConnectKMsgObject; 
    }
    
    public ChatMessageStorage getChatMessageStorage(){
    	if(chatMessageStorage == null){
    		chatMessageStorage = ChatMessageStorage.getInstance(this);
    	}
    	return chatMessageStorage;
    }
    
    public ZLog getZlog(){
    	if (zlog == null) {
    		zlog = ZLog.getDefaultLog(this);
    	}
    	return zlog;
    }
    
	public KID getDataKid() {
    	// Always built from appid and the fixed value 10000, with 0 in the last field.
    	return new KID(appid, 10000, (short)0);
    }
	
	public KID getRequestDataChannelKid() {
    	if(ruid > 0){
    		return new KID(appid, ruid, (short)0);
    	}
    	return new KID(appid, 0, (short)0);
    }
	
	/**
	 * Falls back to the "userinfo_account" preference when the cached value is empty, and returns
	 * an empty string if neither is set.
	 */
	public String getUserInfoAccount() {
		if (TextUtils.isEmpty(mUserinfoAccount)){
			mUserinfoAccount = sharedPreferences.getString("userinfo_account", "");
		}
		return (mUserinfoAccount);
	}

	public void setUserInfoAccount(String UserinfoAccount) {
		// Persists first and then caches, so a later process start still finds the account.
		sharedPreferences.edit().putString("userinfo_account", UserinfoAccount).commit();
		mUserinfoAccount = UserinfoAccount;
	}
	
	public String getSessionKey() {
		return (sessionKey);
	}

	public void setSessionKey(String sessionKey) {
		LogUtils.e("当前的用户的sessionKey已更新");
		this.sessionKey = (sessionKey);
	}
	
	public String getUserKid() {
		// When no kid has been set, takes the connection object's current store kid and keeps it.
		if (TextUtils.isEmpty(userKid)) {
			userKid = getConnectKMsgObject().getCurrentStoreKid();
		}
		return userKid;
	}
	
	public void setUserKid(String userKid) {
		this.userKid = userKid;
	}
	public int getUserType() {
		return userType;
	}

	public void setUserType(int Usertype) {
		userType = Usertype;
	}

	public long getCommunicationId() {
		if (communicationId == -1) {
			communicationId = getConnectKMsgObject().getCurrentCommunicationId();
		}
		return communicationId;
	}
	
	public static long getUserId_2() {
		return (userId);
	}
	
	public void setUserId(long UserId) {
		// -1 is ignored, so this cannot clear the id; ClearUserData resets it to -1 directly.
		if(UserId != -1){
			userId = UserId;
		}
	}
	
	public int getAppId(){
		// Parses the connection's current store kid again on every call instead of using the
		// cached userKid.
		KID kid = new KID(getConnectKMsgObject().getCurrentStoreKid());
		return kid.getAppId4();
	}
	
	public String getIid(){
		// Returns the stored value, or the fixed default string when none is stored.
		return sharedPreferences.getString("userinfo_school_iid", "888888");
	}
	
	public void putAccounts(String account){
		// Adds the account to the "userinfo_accountSet" preference. When it is already there, it
		// returns before writing anything.
		Set<String> accountSet = PreferencesUtils.getStringSet(getSharedPreferences(), "userinfo_accountSet", null);
		if(accountSet == null){
			accountSet = new HashSet<String>();
		}else{
			if(accountSet.contains(account)){
				return;
			}
		}
		accountSet.add(account);
		PreferencesUtils.putStringSet(getSharedPreferences().edit(), "userinfo_accountSet", accountSet).commit();
	}
	
	private UserInfo userInfo;
	public UserInfo getUserInfo(){
    	// Loads the row whose id equals the static user id and caches it. On a DbException or a
    	// missing row it returns null without caching, so the next call queries again.
    	if (userInfo == null) {
    		try {
    			userInfo = getDataBaseUtils().findFirst(Selector.from(UserInfo.class).where("id", "=", getUserId_2()));
			} catch (DbException e) {
				e.printStackTrace();
			}
    	}
    	return userInfo;
	}
	
	public void setUserInfo(UserInfo userInfo){
		saveUserInfo(userInfo);
	}
	
	/**
	 * Upserts by the user's id. With no matching row it inserts; otherwise it copies the row's _id
	 * into the object so saveOrUpdate updates that row and does not add a second one. The cache is
	 * set even when the database call fails.
	 */
	public void saveUserInfo(UserInfo mUserInfo){
		UserInfo mDBUserInfo;
		try {
			mDBUserInfo = getDataBaseUtils().findFirst(Selector.from(UserInfo.class).where("id", "=", mUserInfo.getId()));
			if (mDBUserInfo == null) {
				getDataBaseUtils().save(mUserInfo);
			} else {
				mUserInfo.set_id(mDBUserInfo.get_id());
				getDataBaseUtils().saveOrUpdate(mUserInfo);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		userInfo = mUserInfo;
	}
	
	
	
	public long getRuid() {
		return ruid;
	}

	public void setRuid(long ruid) {
		this.ruid = ruid;
	}
	
	public void pushInActivity(Activity activity){
		// overridePendingTransition must be called right after startActivity so the new screen
		// slides in from the right.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void pushOutActivity(Activity activity){
		// Meant to be called right after finish so the closing screen slides out to the right.
		activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	
	public String getChatBackground(long userId, String contactKid, long contactGroupId){
		// Example: user 7, kid "abc", group 0 gives "ChatBackground_7_abc_0".
		return "ChatBackground_" + userId + "_" + contactKid + "_" + contactGroupId;
	}
	
	public String getPublicChatBackground(long userId){
		return "ChatBackground_" + userId;
	}
	
	/**
	 * Names the preference holding the set of per-contact background keys for this user.
	 */
	public String getChatBackgroundIsPublic(long userId){
		return "ChatBackgroundIsPublic_" + userId;
	}
	
	public boolean isPublicChatBackground(long userId, String contactKid, long contactGroupId){
		// Returns false only when this contact's key is in the user's set; with no set stored,
		// every chat counts as public.
		Set<String> chatBackgroundKeys = PreferencesUtils.getStringSet(getSharedPreferences(), getChatBackgroundIsPublic(userId), null);
		if(chatBackgroundKeys == null){
			return true;
		}else{
			if(chatBackgroundKeys.contains(getChatBackground(userId, contactKid, contactGroupId) ) ){
				return false;
			}else{
				return true;
			}
		}
	}
	
	public void removeAllChatBackground(){
 	    // Uses the static current user id. It removes each preference named in that user's set,
 	    // and the set entry itself stays in place.
 	    Set<String> chatBackgroundKeys = PreferencesUtils.getStringSet(getSharedPreferences(), getChatBackgroundIsPublic(userId), null);
        if(chatBackgroundKeys != null){
         for(String chatBackgroundKey : chatBackgroundKeys){
             	getSharedPreferences().edit().remove(chatBackgroundKey).commit();
         }
        }
		
	}
	
	public void putChatBackgroundIsNotPublic(long userId, String contactKid, int contactGroupId){
		// Adds this contact's key to the user's set, creating the set when none is stored, and
		// writes the set back.
		Set<String> chatBackgroundKeys = PreferencesUtils.getStringSet(getSharedPreferences(), getChatBackgroundIsPublic(userId), null);
		if(chatBackgroundKeys == null){
			chatBackgroundKeys = new HashSet<String>();
		}
		chatBackgroundKeys.add(getChatBackground(userId, contactKid, contactGroupId));
		PreferencesUtils.putStringSet(getSharedPreferences().edit(), getChatBackgroundIsPublic(userId), chatBackgroundKeys).commit();
		
	}
	
	public void setNotifySetting(){
		// Both preferences default to true. Both on gives sound and vibrate, one on gives just
		// that flag, and both off leaves the defaults at 0. Example: voice on and vibrate off
		// gives DEFAULT_SOUND. Uses kMsgSetting, so it needs onCreate to have run.
		boolean isVoice = sharedPreferences.getBoolean("isVoice", true);
		boolean isVibrate = sharedPreferences.getBoolean("isVibrate", true);
		int notifyDefaults = 0;
		if(isVoice && isVibrate){
			notifyDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		}else if(isVoice && !isVibrate){
			notifyDefaults |= Notification.DEFAULT_SOUND;
		}else if(!isVoice &&isVibrate){
			notifyDefaults |= Notification.DEFAULT_VIBRATE;
		}
		
		int notfiyFlgas = Notification.FLAG_AUTO_CANCEL;
		int notifyIconResId = R.drawable.ic_launcher;
		String notifyMessage = "有新消息到达";
		String noticeSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		kMsgSetting.setNotifySetting(notfiyFlgas, notifyDefaults, notifyIconResId, notifyMessage, noticeSoundUri);
	}
	
	/**
	 * Stops the system chat listener, clears the notice flags, marks the user as a visitor and
	 * clears the user fields. It then drops the database handle so the next user opens their own
	 * file, clears the user-info cache, and broadcasts "ForcedOfflineCome" for the UI.
	 */
	private void DealForcedOffline() {
		SystemChat.getInstance().stopListener();
		MainActivity.isNewNotice = false;
		ContactsFragment.isNewNotice = false;
		GlobalValue.sIsVisitor = true;
		BaseApplication.getInstance().ClearUserData();
		closeDataBase();
		KidGetUserInfoUtil.ClearData();
		Intent intent = new Intent();
		intent.setAction("ForcedOfflineCome");
		sendBroadcast(intent);
	}
	
	public void ClearUserData(){
	  	  // userKid, ruid and isConnected are not touched here.
	  	  mUserinfoAccount = "";
		  sessionKey = "";
		  communicationId = -1;
		  userId = -1;
		  userInfo = null;
	}
	
	public void setNetWorkState(boolean NetWorkState){
		isNetWorkState = NetWorkState;
	}
	
	public boolean getNetWorkState(){
		return isNetWorkState;
	}
	
	class MyForcedOfflineListener implements ForcedOfflineListener {

		@Override
		public boolean ForcedOfflineCome(int appId, int currentKid) {
			LogUtils.e("强制下线");
			DealForcedOffline();
			return false;
		}

		@Override
		public boolean DelGroupMemberCome(int appId, int groupId, long create_UId,
				long del_UId) {
	    	GroupItem groupItem = null;
	    	try {
				groupItem = getDataBaseUtils().findFirst(Selector.from(GroupItem.class).where("groupId", "=", groupId));
				if (groupItem != null) {
					getDataBaseUtils().delete(groupItem);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
	    	
	    	//关闭与该群的聊天界面
	    	Intent closeChatActionIntent = new Intent();
			closeChatActionIntent.setAction("CloseChatAction");
			closeChatActionIntent.putExtra("groupId", groupId);
			sendBroadcast( closeChatActionIntent);
			Intent intent = new Intent();
			if (groupItem != null) {
				intent.putExtra("groupName", groupItem.getGroupName());
			}
			intent.setAction("DelGroupMemberCome");
			sendBroadcast(intent);
			return false;
		}
	
	}
	
	class MyConnectListener implements ConnectListener {
	
		@Override
		public void AuthEnd(boolean bSuccess, String authString) {
		}
	
		@Override
		public void NetStateChange(int state) {
			// Only state 20 is handled: it marks the app disconnected and broadcasts
			// "NetWorkErrorAction".
			if (state == 20) {
				setConnected(false);
				LogUtils.i("KMsgStateChange-state=" + state);
				Intent intent = new Intent();
				intent.setAction("NetWorkErrorAction");
				sendBroadcast(intent);
			}
		}
	
		@Override
		public void KMsgStateChange(int state) {
	
		}
	
		@Override
		public void KMsgUpgrade(int updateType, String downloadAdr, String Upgradenotes) {
	
		}
	
		@Override
		public void LoginEnd(int resultType, String uName, String authString, String authparam, String sessionKey, long ruid) {
			if (resultType == 3) {
				KID kid = new KID(authString);
				try {
					JSONObject jsonObject = new JSONObject(authparam);
					int status = jsonObject.getInt("status");
					long userId = jsonObject.getLong("id");
					String sessionKey2 = jsonObject.getString("sessionKey");
					String message = jsonObject.getString("message");
					// Only status 0 counts as success; then the kid, session key, user id and ruid
					// are stored before "ConnectedAction" is broadcast.
					if (status == 0) {
						setUserKid(authString);
						setSessionKey(sessionKey2);
						// Sets the static id that getDataBaseUtils uses to name the file, so a
						// database opened after this point belongs to this user.
						setUserId(userId);
						setRuid(ruid);
						LogUtils.e("userId = " + userId);
						setConnected(true);
						Intent intent = new Intent();
						intent.setAction("ConnectedAction");
						sendBroadcast(intent);
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
