/*
 * Turns notifications, message-come lists and message state changes into NDKNotifyPackage objects
 * and passes them to an NDKReader, whose thread delivers them to the NDKCallback, so callers of
 * these methods do not run the callback themselves. The reader is created and started in the
 * constructor. Notify packages are stored through the service before they are queued, while
 * state-change packages are queued without storing. It also manages one partial wake lock under
 * the service's monitor, passes heartbeats straight to the callback, and answers network queries
 * from utilities and the service.
 */
package cn.zenlatra.kmsg.netcall;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.storage.KMsgDataStorage;
import cn.zenlatra.kmsg.storage.MessgeComeItem;
import cn.zenlatra.kmsg.utils.KMsgUtils;
import cn.zenlatra.kmsg.utils.ZLog;

import java.util.Hashtable;
import java.util.List;

public class NativeMsgNotify {

	private static final String TAG = "NativeMsgNotify";
	


	/**
	 * Notify command codes carried in NDKNotifyPackage.notifyCmd; in this class only
	 * NOTIFY_SEND_MSG_END and NOTIFY_CMD_MSG_COME get special handling, and all others pass
	 * through to the callback unchanged.
	 */
	public static final int NOTIFY_CMD_NET_DISCONNECT = 1;
	public static final int NOTIFY_CMD_NET_CONNECT_BEGIN = 2;
	public static final int NOTIFY_CMD_NET_CONNECT_END = 3;
	public static final int NOTIFY_CMD_BIND_DID_END = 4;
	public static final int NOTIFY_CMD_INIT_END = 5;
	public static final int NOTIFY_CMD_MSG_COME = 6;
	public static final int NOTIFY_CMD_PACKAGE_COME = 7;
	
	public static final int NOTIFY_CMD_APP_VERIFY_COME = 8;
	public static final int NOTIFY_REQ_DID = 9;
	public static final int NOTIFY_REG_KID_END = 10;
	public static final int NOTIFY_SEND_MSG_END = 11;
	public static final int NOTIFY_UPLOAD_RESP_COM = 12;
	public static final int NOTIFY_LEAVE_MSG_END = 13;
	
	public static final int NOTIFY_CMD_USER_VERIFY_COME = 14;
	public static final int NOTIFY_NET_ERROR = 15;

	public static final int NOTIFY_GROUP_LEAVE_MSG_COUNT_RESP = 16;
	public static final int NOTIFY_GROUP_LEAVE_MSG_COME_RESP = 17;
	public static final int NOTIFY_CMD_FORCED_OFFLINE = 18;
	/*
	 * Data collection request types.
	 */
	public static final int NOTIFY_CMD_DATA_COLLECTION_TypeOverview = 1;
	public static final int NOTIFY_CMD_DATA_COLLECTION_TypeData = 2;
	public static final int NOTIFY_CMD_DATA_COLLECTION_TypeData_According_Condition= 3;
	public static final int NOTIFY_CMD_DATA_COLLECTION=19;
	public static final int NOTIFY_CMD_ForcedOffline_RESP=20;
	
	public static final int NOTIFY_CMD_AgentRequestResult_RESP=21;
	
	public static final int NOTIFY_CMD_CreateGroupResult_RESP=22;
	
	public static final int NOTIFY_CMD_DeleteGroupResult_RESP=23;
	
	public static final int NOTIFY_CMD_UpdateGroupResult_RESP=24;
	
	public static final int NOTIFY_CMD_AddGroupMemberResult_RESP=25;
	
	public static final int NOTIFY_CMD_DeleteGroupMemberResult_RESP=26;
	
	public static final int NOTIFY_CMD_GetGroupMember_RESP=27;
	
	public static final int NOTIFY_CMD_ExitGroupMemberResult_RESP=28;
	
	public static final int NOTIFY_CMD_DataCollectionCome_RESP=29;
	
	public static final int NOTIFY_CMD_DataCollectionResultCome_RESP=30;
	
	public static final int NOTIFY_CMD_DelGroupMemberNotice_RESP=31;
	
	public static final int NOTIFY_CMD_LogOut_RESP=32;

	BaseService mService;

	NDKCallback mCallBack;

	ZLog _log;

	NDKReader mReader;
	
	KMsgDataStorage mKMsgDataStorage;

	Hashtable<Long, Long> msgComeTable = new Hashtable<Long, Long>();

	/**
	 * Non-null exactly while this class holds the lock; acquire and release both synchronize on
	 * mService, so the check and the assignment happen together.
	 */
	PowerManager.WakeLock wakeLock = null;

	public NativeMsgNotify(NDKCallback callback,BaseService service) {
		
		mCallBack = callback;
		mService = service;
		// The reader thread starts here, before _log is set, so readPacket can be used as soon as
		// the constructor returns.
		mReader = new NDKReader(service,callback);
		mReader.startup();
	
		_log = ZLog.getDefaultLog(null);
	}

	public boolean isWakeLockAlive(){
		synchronized ( mService ) {
			return wakeLock!=null;
		}
	}
	
	public void acquireWakeLock(){
		synchronized ( mService ) {
			// A call while the lock is already held does nothing, so this class never acquires it
			// twice.
			if(wakeLock ==null){
				PowerManager pm = (PowerManager) mService
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE,
						"KMSGBaseService");
				
				if (wakeLock != null)
					wakeLock.acquire();
				if(_log==null){
					_log = ZLog.getDefaultLog(null);
				}
				
				if(_log!=null){
					_log.writeLog(TAG, "wakeLock +"+wakeLock);
				}
				
				Log.d(TAG, "wakeLock +"+wakeLock);
			}
		}
	}
	

	public void releaseWakeLock(){
		synchronized ( mService ) {
		
			if(_log==null){
			_log = ZLog.getDefaultLog(null);
			}
			
			
			if(_log!=null){
				_log.writeLog(TAG, "releaseWakeLock +"+wakeLock);
			}
			
			Log.d(TAG, "releaseWakeLock +"+wakeLock);
			// WakeLocks are reference counted by default; since this class acquires once per lock
			// object, one release frees it, and clearing the field lets acquireWakeLock create a
			// new one.
			if (wakeLock != null){
				wakeLock.release();
				wakeLock = null;
			}
			
		}
		
		
		
	}
	
	public void NotifyCome(int notifyCmd, int cmdPackageId,
			long notifyParam,  String notifyStr,String paramStr2) {

		if (_log == null)
			_log = ZLog.getDefaultLog(null);

		if (_log != null) {

			_log.writeLog(TAG, "NativeMsgNotify NotifyCome " + notifyCmd
					+ " notifyStr " + notifyStr + " PackageId = " + cmdPackageId
					+ " " + notifyParam);
		}
		Log.d(TAG, "NativeMsgNotify NotifyCome " + notifyCmd + " notifyStr "
				+ notifyStr + " PackageId = " + cmdPackageId + " "
				+ notifyParam +"paramStr2="+paramStr2);
		// Type 1 selects the NotifyCome branch in the reader's dispatch switch.
		NDKNotifyPackage packet = new NDKNotifyPackage(1);

		packet.notifyCmd = notifyCmd;
		// For NOTIFY_SEND_MSG_END, cmdPackageId and notifyStr are not copied; preDealMsgIdCome
		// receives the package id and the package, and notifyParam is set only after that call.
		if(notifyCmd == NOTIFY_SEND_MSG_END){
			packet.paramStr2 = paramStr2;
			mCallBack.preDealMsgIdCome(cmdPackageId, packet);
			packet.notifyParam = notifyParam;
			
		}
		else{
			packet.cmdPackageId = cmdPackageId;
			packet.notifyParam = notifyParam;
			packet.notifyStr = notifyStr;
			packet.paramStr2 = paramStr2;
		}
		// Stored before queuing; the reader calls clear on the package after dispatching it.
		packet.store(mService);
		mReader.readPacket(packet);

		Log.d(TAG, "NativeMsgNotify NotifyCome End " + notifyCmd + " notifyStr "
				+ notifyStr + " PackageId = " + cmdPackageId + " "
				+ notifyParam);
		if (_log != null)
			_log.writeLog(TAG, "NativeMsgNotify NotifyCome End " + notifyCmd + " notifyStr "
					+ notifyStr + " PackageId = " + cmdPackageId + " "
					+ notifyParam);
		
	}
	
	/*
	 * Hands notify and state packages that were left unhandled to the reader again.
	 */
	public void dealUndoNotifyAndState(List<NDKNotifyPackage> list) {
		// Packages are queued again as they are, in list order and without store; a null list does
		// nothing.
		Log.d(TAG, "NativeMsgNotify dealUndoNotifyAndState ");
		if (list != null) {
			int size = list.size();
			Log.d(TAG, "NativeMsgNotify dealUndoNotifyAndState size "+size);
			for (int i = 0; i < size; i++) {
				
				NDKNotifyPackage packet = list.get(i);
				mReader.readPacket(packet);
			}
		}
	}

	/*
	 * Queues a message-come notify for each given message.
	 */
	public void dealMsgCome(int appId4,List<MessgeComeItem> msgIds) {
		Log.d(TAG, "NativeMsgNotify dealMsgCome ");
		if (msgIds != null) {
			int size = msgIds.size();
			for (int i = 0; i < size; i++) {
				
				MessgeComeItem item = msgIds.get(i);
				
				// Each item becomes one type 1 package: message id in notifyParam, kid in
				// notifyStr, the item's own appId in appId4, and cmdPackageId 0.
				NDKNotifyPackage packet = new NDKNotifyPackage(1);
				packet.notifyCmd = NOTIFY_CMD_MSG_COME;
				packet.cmdPackageId = 0;
				packet.notifyParam = item.msgId;
				packet.notifyStr = item.kid;
				packet.appId4 = item.appId;
				packet.store(mService);
				mReader.readPacket(packet);
			}
		}
	}

	public void MessageStateChange(long msgId, int state, int appId4,int uiMsgId) {
		Log.d(TAG, "MessageStateChange msgId " + msgId + " state " + state + " appId4 = "+appId4 +" uiMsgId " + uiMsgId);
		// Type 2 reaches the callback as MessageStateChange with these same values: state travels
		// in notifyCmd and the UI message id in cmdPackageId. Unlike the notify packages, this one
		// is not stored.
		NDKNotifyPackage packet = new NDKNotifyPackage(2);
		packet.notifyCmd = state;
		packet.cmdPackageId = uiMsgId;
		packet.notifyParam = msgId;
		packet.appId4 = appId4;
		mReader.readPacket(packet);
	}

	public void HeartBeatCome(int seg, boolean bSuccess) {
		// Called directly rather than through the reader, so the callback runs on the caller's
		// thread; nothing happens without a callback.
		if (mCallBack != null)
			mCallBack.HeartBeatCome(seg, bSuccess);
	}
	
	public boolean isNetworkConnected(){
		if(mService!=null){
			return KMsgUtils.isNetworkConnected(mService);
		}
		// Without a service this reports the network as connected.
		return true;
	}
	
	public boolean getIsNetWorkChange(){
		return BaseService.getIsNetWorkChange();
	}
	
}
