/*
 * Runs an Android service that owns one KMsgConnection and exposes it to clients through the
 * binder created in onCreate. initConnect and pushInitConnect replace that connection with a new
 * one built from a KMsgSetting, and disconnect the old one first when it is still connected. Most
 * other methods forward to the connection and return false, 0 or null while none exists. The
 * setting stored by those calls is later read by sendNotification. The message listener given to
 * initConnect is reused by pushInitConnect, so the order of those two calls decides which listener
 * a push connection gets. The running instance is held in a static field between onCreate and
 * onDestroy, so code without a binder can reach it.
 */
package com.message.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.net.KMsgConnection;
import com.message.net.KMsgException;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IConnectKMsgFacade;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMsgListener;
import com.message.service.aidl.IPush;
import com.message.service.aidl.IPushListener;
import com.message.service.aidl.IUIContactList;
import com.message.util.tools.StringUtils;

import javax.net.ssl.SSLContext;

public class KMsgService extends Service {
    public static final String TAG = "KMsgService";
    public IUIContactList mContactList;
    public NotificationManager mNotificationManager;
    public SharedPreferences mSettings;
    public boolean mOnOffReceiverIsRegistered;
    public String mService;
    public String mHost;
    public int    mPort;
    public String mLogin;
    public SSLContext sslContext;
    public KMsgConnection mConnection;
    RegServiceObject mRegObject = null;
    public IKMsgFacade.Stub mBind;
    public KMsgServicePreferenceListener mPreferenceListener=new KMsgServicePreferenceListener();
    public static final int NOTIFICATION_STATUS_ID = 100;
    PowerManager.WakeLock wakeLock = null;
    boolean bBind = false;
    ZLog _log;
    KConnectManager mConnectManager=null;
    KMsgSetting mKmsgSetting;
    IMsgListener mMsgListener;
    /**
     * Set in onCreate and cleared in onDestroy, so getRunningService returns null before the
     * service is created and after it is destroyed.
     */
    private static KMsgService _runService;
    public static KMsgService getRunningService(){ return _runService; }
    void addGetContactListener(IUIContactList ContactList){
    	mContactList = ContactList;
    }
    /**
     * Returns false when no connection exists yet or when the connection's login throws. The
     * exception is only printed, so callers see the same false in both cases.
     */
    public boolean login(String kid, String pwd, String host, String serviceId, int type){
    	boolean rs = false;
    	if( mConnection != null ){
    		try {
         		rs = mConnection.login(kid,pwd,host,serviceId,type);
			} catch (Exception e) {
					e.printStackTrace();
			}
    		
    	}
    	return rs;
    }
    public boolean logout(String serviceId){
    	boolean rs=false;
    	if( mConnection != null ){
    		rs = mConnection.logout(serviceId); 
    	}
    	return rs;
    }
    /**
     * Looks the contact up through the list registered by addGetContactListener. Returns null when
     * no list is registered or the remote call fails.
     */
    public Contact findContactByKid(String kid){
    	Contact c=null;
    	if( mContactList != null )
    		try {
				c = mContactList.findContactByKID(kid);
			} catch (RemoteException e) {
			}
    	
    	return c;
    }
    
    public class KMsgServicePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener{

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		}
    	
    }
    public void initConnectionConfig() {
        boolean allowPlainAuth = mSettings.getBoolean(
                KMsgSetting.USE_SYSTEM_ACCOUNT_KEY, false);
      
    }

    @Override
    public IBinder onBind(Intent intent) {
    	_log.writeLog(TAG, "ONBIND() " + intent);
    	Log.d(TAG, "ONBIND() " + intent );
        return mBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	 Log.d(TAG, "ONUNBIND() " + intent);
    	 ZLog log= ZLog.getDefaultLog(null);
    	 log.writeLog(TAG, "ONUNBIND() " + intent);
    	return true;
    	
    };

    public void acquireWakeLock() {
        
    }

    public void releaseWakeLock() {
       
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        acquireWakeLock();
        _log=ZLog.getDefaultLog(null);
        _log.writeLog(TAG, "onCreate() " );
        // Preferences are loaded before anything reads them. The stored username is trimmed and
        // then split into a login part and a server part, and the server part is used as both
        // service and host.
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mSettings.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        String tmpJid = mSettings.getString(KMsgSetting.ACCOUNT_USERNAME_KEY,"").trim();
        mLogin = StringUtils.parseName(tmpJid);
        boolean allowPlainAuth = mSettings.getBoolean(
                KMsgSetting.USE_SYSTEM_ACCOUNT_KEY, false);
       mService=StringUtils.parseServer(tmpJid);
       mHost=mService;
       mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       // The binder that every onBind returns is built once here, so all clients share one facade
       // bound to this service.
       mBind=new KMsgFacadeAdapter(this);
       _runService=this;
        Log.d(TAG, "Create KMSGService");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        mSettings.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        // The live connection is disconnected on shutdown, but the field keeps the object.
        if( mConnection != null )
        	mConnection.disconnect();
        
        ZLog log= ZLog.getDefaultLog(null);
        log.writeLog(TAG, "Stopping the service");
        Log.i(TAG, "Stopping the service");
        _runService=null;

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart");
        ZLog log= ZLog.getDefaultLog(null);
        log.writeLog(TAG, "onStart");
    }

    /**
     * Requires initConnect or pushInitConnect to have stored mKmsgSetting first. The defaults and
     * flags come from that setting, and FLAG_SHOW_LIGHTS is always ORed in, so the default
     * FLAG_AUTO_CANCEL becomes FLAG_AUTO_CANCEL|FLAG_SHOW_LIGHTS and the green LED blinks one
     * second on and one second off.
     */
    public void sendNotification(Contact c, int id, Notification notify) {
        notify.defaults=mKmsgSetting.getNotifyDefaults();
        notify.ledARGB=Color.GREEN;
        notify.ledOnMS=1000;
        notify.ledOffMS=1000;
         notify.flags=mKmsgSetting.getNotifyFlags()|Notification.FLAG_SHOW_LIGHTS;
        mNotificationManager.notify(id, notify);
    }
    public void sendNotification(Contact c, IChat chat, KMessage kmsg) {

    }

    /**
     * Cancels the notification posted under the same id passed to sendNotification.
     */
    public void deleteNotification(int id) {
    		mNotificationManager.cancel(id);
    }

    public void resetStatus() {

    }

    public IKMsgFacade getBind(){ return mBind;}
    public SharedPreferences getServicePreference(){ return mSettings;}
    public NotificationManager getNotificationManager(){ return mNotificationManager;}
    public IChatManager getChatManager(){
    	ZLog log= ZLog.getDefaultLog(null);
        log.writeLog(TAG, "getChatManager mConnection = " +mConnection);
    	// Logs the current connection, then returns null until one of the init methods has created
    	// a connection.
    	return  mConnection != null ? mConnection.getChatManager() :null;}
    public boolean updateSetting(KMsgSetting mSetting){
        boolean bOK = false;
    	if(mConnection != null)
            bOK = mConnection.updateSetting(mSetting);
    	return bOK;
    }
    /**
     * Reads this app's label through the package manager, using the app's own package name.
     */
    public String getApplicationName()
	{
	    PackageManager packageManager = null;
	    ApplicationInfo applicationInfo = null;
	    try {
	        packageManager = getApplicationContext().getPackageManager();
	        applicationInfo = packageManager.getApplicationInfo(getApplication().getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
	    return applicationName;
     }
    public void notifyNewMessage(KMessage mKMessage ) {

    }
	private void SetLargeIcon(KMessage msg, NotificationCompat.Builder notif) {
	}
   /**
    * Created once, on the first call. A connection that initConnect or pushInitConnect made since
    * is handed to it, so its clients keep reaching the current connection and its callbacks.
    */
   public IConnectKMsgFacade getConnectManager(){
	   if( mConnectManager==null )
	   mConnectManager=new KConnectManager(this,mConnection);
	   else if( mConnectManager.mConnection!=mConnection ){
		   mConnectManager.mConnection=mConnection;
		   // The new connection then reports its connection events to the existing manager, which
		   // now refers to it.
		   mConnection.setConnectListener(mConnectManager);
	   }
	   return mConnectManager;
   }
	public boolean VerifyApp()
	{
		boolean bOK = false;
		if(null != mConnection)
			bOK =  mConnection.VerifyApp();
		return bOK;
	}
	/**
	 * Builds a push-enabled connection (last constructor argument true) from the given setting.
	 * Its message listener is the one last passed to initConnect, or null if initConnect never
	 * ran.
	 */
	public void pushInitConnect(KMsgSetting mSetting, IPushListener pushListener ) {
		System.out.println("!!!!pushInitConnect");
	       mKmsgSetting=mSetting;
	        String mServiceName = mSetting.getServiceName();
	        String mPackageName = this.getPackageName();
	        if( mConnection==null){
	        	System.out.println("new KMsgConnection(serviceName,setting,pName,this,true)");
	          	 mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,true);

	          	 getChatManager();
	          	 mConnection.setMsgListener(mMsgListener);
	          	 mConnection.setUserKid(mSetting.getUserKid());
	             try {
					// A failed connect throws KMsgException, which is ignored, so the push
					// listener and push manager are still attached to the new connection.
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
	        else if( mConnection.isConnected() ){
	        	mConnection.disconnect();
	        	if( _log != null )
	        		_log.writeLog(TAG, "___________________________initConnect " );
	           
	             mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,true);
	            getChatManager();
	        	mConnection.setMsgListener(mMsgListener);
	            mConnection.setUserKid(mSetting.getUserKid());
	            if( _log != null )
	            	_log.writeLog(TAG, "mConnection.setUserKid(setting.getUserKid()) " + mSetting.getUserKid());
	            try {
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
	        else{
	            mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,true);
	            getChatManager();
	        	mConnection.setMsgListener(mMsgListener);
	            mConnection.setUserKid(mSetting.getUserKid());
	            if( _log != null )
	            	_log.writeLog(TAG, "mConnection.setUserKid(setting.getUserKid()) " + mSetting.getUserKid());
	            try {
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
	        // Pushed messages go to the caller's push listener.
	        mConnection.setPushListener(pushListener);
	        // Created after connect and the listener are set. getPushManager returns null until
	        // this method has run at least once.
	        mConnection.createPushManagerObject();
	
	
	}
	public IPush getPushManager() {
		return mConnection != null ? mConnection.getPushManagerObject() : null;
	}
        public long getRegDid(){

           // Returns 0 when there is no connection.
           return  mConnection!=null? mConnection.getRegDid():0;
        }



	/**
	 * Uses the same three-way replacement as pushInitConnect but builds a plain connection (last
	 * argument false). It also stores msgListener, which every later connection, push ones
	 * included, receives.
	 */
	public void initConnect(KMsgSetting mSetting, IMsgListener msgListener) {
	       mKmsgSetting=mSetting;
	       mMsgListener=msgListener;
	        String mServiceName = mSetting.getServiceName();
	        String mPackageName = this.getPackageName();
	        if( mConnection==null){
	           	 mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,false);

	          	 getChatManager();
	          	 mConnection.setMsgListener(mMsgListener);
	          	 mConnection.setUserKid(mSetting.getUserKid());
	             try {
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
	        else if( mConnection.isConnected() ){
	        	mConnection.disconnect();
	        	if( _log != null )
	        		_log.writeLog(TAG, "___________________________initConnect " );
	           
	             mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,false);
	        	mConnection.setMsgListener(mMsgListener);
	            mConnection.setUserKid(mSetting.getUserKid());
	            if( _log != null )
	            	_log.writeLog(TAG, "mConnection.setUserKid(setting.getUserKid()) " + mSetting.getUserKid());
	            try {
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
	        else{
	            mConnection=new KMsgConnection(mServiceName,mSetting,mPackageName,this,false);
	        	mConnection.setMsgListener(mMsgListener);
	            mConnection.setUserKid(mSetting.getUserKid());
	            if( _log != null )
	            	_log.writeLog(TAG, "mConnection.setUserKid(setting.getUserKid()) " + mSetting.getUserKid());
	            try {
					mConnection.connect();
				} catch (KMsgException e) {
				}
	        }
		
	}

	/**
	 * Disconnects only a live connection. The object stays in mConnection, so a later initConnect
	 * takes its not-connected branch and replaces it without another disconnect.
	 */
	public void disConnect() {
		if( mConnection!=null && mConnection.isConnected()){
			if( _log != null )
		  		_log.writeLog(TAG, "___________________________disConnect " );
			mConnection.disconnect();
		}
		
	}

}
