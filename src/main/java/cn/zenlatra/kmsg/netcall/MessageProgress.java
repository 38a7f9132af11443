/*
 * Matches replies coming back from the native messaging layer to the requests that produced them,
 * and hands each outcome to the owning BaseService. MessageWriteToNDK files every package written
 * to the native side under its native return id, in one of three tables chosen by the package's
 * command kind. NotifyCome dispatches incoming notifications by code to private handlers, which
 * look up the filed package, forward its appId4 and message fields with the result, and then drop
 * the entry. The three error callbacks build failure results and send them through the same
 * handlers, so the service gets one path for success and failure. Connection, heartbeat, net
 * error, message arrival and push notices are forwarded without any table lookup.
 */
package cn.zenlatra.kmsg.netcall;

import android.util.Log;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import java.util.Hashtable;

public class MessageProgress implements NDKCallback{

	private static final String TAG = "MessageProgress";
	/**
	 * Control packages waiting for an app-verify reply, keyed by native return id. Every read and
	 * write here is done while synchronized on the table itself.
	 */
	Hashtable<Integer, ControlPackage>controlPackageTable = new Hashtable<Integer, ControlPackage>();
	/**
	 * Chat message packages waiting for their server msgId, keyed by native return id. Entries are
	 * removed by preDealMsgIdCome.
	 */
	Hashtable<Integer, NDKPackage> msgTable = new Hashtable<Integer, NDKPackage>();
	/**
	 * Server-request packages (uploads, login, group and data-collection calls) waiting for a
	 * reply, keyed by native return id. Most handlers remove their entry once the reply has been
	 * forwarded.
	 */
	Hashtable<Integer, NDKPackage> serverMsgTable =  new Hashtable<Integer, NDKPackage>();
	BaseService mService;
	/**
	 * Null when ZLog has no default log. Handlers check it before writing, and NotifyCome tries to
	 * fetch it again.
	 */
	ZLog _log;
	
	public MessageProgress(BaseService service){
		mService = service;
		_log = ZLog.getDefaultLog(null);
	}
	
	/**
	 * Ids of 0 or below are dropped, so nothing is stored for them. A repeated id replaces the
	 * earlier package. A null cPackage makes Hashtable.put throw NullPointerException.
	 */
	public void setSendControlPackage(int pId,ControlPackage cPackage){
		synchronized (controlPackageTable) {
			if(pId>0){//只有pid 大于0的才有效
				controlPackageTable.put( pId, cPackage);
			}
		}
	}
	@Override
	public void HeartBeatCome(int seg,boolean bSuccess){
		mService.HeartBeatCome(seg,bSuccess);
	}
	/**
	 * Forwards the verify result once per control package. The lookup, the service call and the
	 * removal all run under one lock, so a second notify with the same id finds nothing.
	 * notifyParam is cast to int, and the error path passes -1 with a null string.
	 */
	private void dealAppVerifyNotify(int cmdPackageId,long notifyParam,String notifyStr){
		if(cmdPackageId>0){

			synchronized (controlPackageTable) {
				ControlPackage cPackage=controlPackageTable.get(cmdPackageId);
				if(cPackage!=null){
					mService.dealAppVerifyNotify((int)notifyParam,notifyStr,cPackage);
					controlPackageTable.remove(cmdPackageId);
				}
			}
		}
	}
	/**
	 * Log the arrival, then pass the long msgId and its string to the service unchanged.
	 */
	private void dealMsgComeNoftify(long notifyParam,String notifyStr){
		if(_log!=null){
			_log.writeLog(TAG, "Message Come msgId = "+notifyParam);
		}
		Log.d(TAG, "Message Come msgId = "+notifyParam);
		mService.dealMsgComeNoftify(notifyParam,notifyStr);
	}
	/**
	 * Only 0 counts as a failed bind. Any other value, negative ones included, is reported to
	 * dealRegDidCome as success.
	 */
	private void dealBindEndNoftify(long notifyParam,String notifyStr){
		if(notifyParam==0){
			if(_log!=null){
				_log.writeLog(TAG, "Bind DID Error  "+notifyStr);
			}
			Log.d(TAG, "Bind DID Error  "+notifyStr);
			mService.dealRegDidCome(false,notifyStr);
		}else{
			if(_log!=null){
				_log.writeLog(TAG, "Bind DID Success "+notifyStr);
			}
			Log.d(TAG, "Bind DID Success "+notifyStr);
			mService.dealRegDidCome(true, notifyStr);
		}
	}
	/**
	 * Values of 0 or below are failures. The first LoginEnd flag is true on failure and false on
	 * success, and the second flag is false in both cases.
	 */
	private void dealConnectEnd(int notifyParam,String notifyStr){
		if(notifyParam<=0){
			if(_log!=null){
				_log.writeLog(TAG, "dealConnectEnd Error  "+notifyStr);
			}
			Log.d(TAG, "dealConnectEnd Error  "+notifyStr);
			mService.LoginEnd(true,false,notifyParam,notifyStr);
		}else{
			if(_log!=null){
				_log.writeLog(TAG, "dealConnectEnd Success "+notifyStr);
			}
			Log.d(TAG, "dealConnectEnd Success "+notifyStr);
			mService.LoginEnd(false,false,notifyParam,notifyStr);
		}
	}
	/**
	 * Public, unlike the other deal methods. The long code is cast to int before it reaches the
	 * service.
	 */
	public void dealNetError(long notifyParam,String notifyStr){
		if(_log!=null){
			_log.writeLog(TAG, "dealNetError Error  "+notifyStr);
		}
		Log.d(TAG, "dealNetError Error  "+notifyStr);
		mService.dealNetError((int)notifyParam,notifyStr);	
	}
	/**
	 * Only logs the init outcome. The service is not told.
	 */
	private void dealInitEndNoftify(long notifyParam,String notifyStr){
		if(notifyParam==0){
			if(_log!=null){
				_log.writeLog(TAG, "Bind Init Error  "+notifyStr);
			}
			Log.d(TAG, "Bind Init Error  "+notifyStr);
		}else{
			if(_log!=null){
				_log.writeLog(TAG, "Bind Init Success "+notifyStr);
			}
			Log.d(TAG, "Bind Init Success "+notifyStr);
		}
	}
	/**
	 * notifyParam is logged as the appid. 0 changes only the log text, and the service is called
	 * in both cases.
	 */
	private void dealPackageNameCome(int packageId,long notifyParam,String notifyStr){
		if(notifyParam==0){
			if(_log!=null){
				_log.writeLog(TAG, "Get PackageName  Error  "+notifyStr+" PackageId = "+packageId+" appid = "+notifyParam);
			}
			Log.d(TAG, "Get PackageName  Error  "+notifyStr+" PackageId = "+packageId+" appid = "+notifyParam);
		}else{
			if(_log!=null){
				_log.writeLog(TAG, "Get PackageName  Success "+notifyStr+" PackageId = "+packageId+" appid = "+notifyParam);
			}
			Log.d(TAG, "Get PackageName  Success "+notifyStr+" PackageId = "+packageId+" appid = "+notifyParam);
		}
		mService.dealPackageNameCome(packageId,notifyParam,notifyStr);
	}
	private void dealReqDid32Notify(){
	}
	
	/**
	 * Turns a native package id into the values the UI uses. On a hit, cmdPackageId in notify is
	 * replaced by the message's UI id and notifyStr by appId4 as a decimal string, which is the
	 * form dealMsgIdCome parses. On a miss, notify is left unchanged.
	 */
	@Override
	public void preDealMsgIdCome(int packageId,NDKNotifyPackage notify){
		if(_log!=null){
			_log.writeLog(TAG, "____________________packageId="+packageId);
		}
		NDKPackage p;
		synchronized (msgTable) {
			p=msgTable.get(packageId);
		}
		// The entry is used only once. It is removed after its values are copied, so a later call
		// with the same id takes the miss branch.
		if(p!=null){//在这里也给个默认值
			KMessage kmsg = p.getMsg();
			notify.cmdPackageId=kmsg.getUIMsgId();
			notify.notifyStr=""+p.getAppId4();
			if(_log!=null){
				_log.writeLog(TAG, "____________________cmdPackageId="+kmsg.getUIMsgId());
				_log.writeLog(TAG, "____________________notifyStr="+p.getAppId4());
			}
			synchronized (msgTable) {
				msgTable.remove(packageId);
			}
		}else{
			if(_log!=null){
				_log.writeLog(TAG, "____________________p==null=");
			}
		}		
	}
	
	/**
	 * packageId of 0 or below is only logged. The error argument carries appId4 as text, not an
	 * error message. Example: packageId 12, error "7", timestr "1500" leads to MsgIdCome(12,
	 * msgid, 7, 1500L).
	 */
	public void dealMsgIdCome(int packageId,long msgid,String error,String timestr){
		if(packageId<=0){
			if(_log!=null){
				_log.writeLog(TAG, "Get dealMsgIdCome  Error "+error+" PackageId = "+packageId+" msgid = "+msgid);
			}
			Log.d(TAG, "Get dealMsgIdCome  Error "+error+" PackageId = "+packageId+" msgid = "+msgid);
		}else{//error 字符串里传递的是 appid4

			// Precondition: error holds a decimal int. Otherwise parseInt throws
			// NumberFormatException out of this method.
			int appId4 = Integer.parseInt(error);//在这里强行转换为 int
			// A null time, as sent by NdkSendMessageErrorCome, is reported as 0L.
			if(timestr!=null){
				Long timeValue = Long.parseLong(timestr);
				mService.MsgIdCome(packageId,msgid,appId4,timeValue);
			}
			else{
				mService.MsgIdCome(packageId,msgid,appId4,0L);
			}
						
		}
	}
	/**
	 * The service gets the stored message's UI msg id in place of packageId. Crypt is logged under
	 * the label msgid. The error path calls this with version 0 and null url and crypt.
	 */
	private void dealUpLoadRespCome(int packageId,int version,String UpUrl,String Crypt){
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealUpLoadRespCome "+p+" PackageId = "+packageId+" msgid = "+Crypt);
		}
		Log.d(TAG, "dealUpLoadRespCome "+p+" PackageId = "+packageId+" msgid = "+Crypt);

		if(p!=null){
			ServerMessage kmsg = p.getServerMsg();

			mService.dealUpLoadRespCome(p.getAppId4(),kmsg.getUIMsgId(),version,UpUrl,Crypt);

			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
	
			}
		}
	}
	
	/**
	 * The raw packageId, not a UI id, is forwarded with the count. The stored ServerMessage is
	 * fetched but not used.
	 */
	private void dealGroupLeaveMsgCount(int packageId,int groupcount){
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealGroupLeaveMsgCount "+p+" PackageId = "+packageId+" count = "+groupcount);
		}
		Log.d(TAG, "dealGroupLeaveMsgCount "+p+" PackageId = "+packageId+" count = "+groupcount);
		if(p!=null){
			p.getServerMsg();
			mService.dealGroupLeaveMsgCount(p.getAppId4(),packageId,groupcount);
			

			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	/**
	 * The groupid argument is only logged. The group id sent to the service comes from the stored
	 * ServerMessage.
	 */
	private void dealGroupLeaveMsgCome(int packageId,int groupid){
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealGroupLeaveMsgCome "+p+" PackageId = "+packageId+" groupid = "+groupid);
		}
		Log.d(TAG, "dealGroupLeaveMsgCome "+p+" PackageId = "+packageId+" groupid = "+groupid);
		if(p!=null){
			ServerMessage kmsg = p.getServerMsg();
			mService.dealGroupLeaveMsgCome(p.getAppId4(),kmsg.getGroupId(),packageId);
			

			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	/**
	 * Counts of 0 or below are not forwarded.
	 */
	private void dealLeveMsgEnd(int msgCount){
		if(msgCount>0){
			mService.dealLeveMsgEnd(msgCount);
		}
	}
	
	
	/**
	 * The service receives the original request body from the stored message alongside the reply
	 * JSON and type. The error path passes uid -1, which takes the removal branch below.
	 */
	private void dealLeveUserVerifyCome(int packageId,long uid,String returnJson,String type){
		if(_log!=null){
			_log.writeLog(TAG, "dealLeveUserVerifyCome "+packageId+" "+uid+" "+returnJson);
		}
		Log.d(TAG, "dealLeveUserVerifyCome "+packageId+" "+uid+" "+returnJson);
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealLeveUserVerifyCome "+p);
		}
		Log.d(TAG, "dealLeveUserVerifyCome "+p);
		if(p!=null){
			mService.dealUserVerifyCome(p.getAppId4(), uid, p.getServerMsg().getMsgBody(), returnJson,type);
		
			// A failed login (refused, timed out or not sent) is dropped like every other reply. A
			// successful one stays: after a reconnect the native layer logs in again and answers
			// with this package id, and that answer is how the app learns it is connected again.
			if((int)uid<=0){
				synchronized (serverMsgTable) {
					serverMsgTable.remove(packageId);
				}
			}
		}
	}
	
	/**
	 * Reports the result against the stored message's destination id (getDesKid).
	 */
	private void dealDataCollectionResultCome(int packageId,int result,String note){
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealDataCollectionResultCome "+p+" PackageId = "+packageId+" result = "+result);
		}
		Log.d(TAG, "dealDataCollectionResultCome "+p+" PackageId = "+packageId+" result = "+result);
		if(p!=null){
			 p.getServerMsg();
			mService.DataCollectionResultCome(p.getAppId4(), p.getServerMsg().getDesKid(), result, note);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	//data收集模块
	private void dealDataCollectionCome(int packageId,int result,String content){
		// Like dealDataCollectionResultCome, but the service also receives the stored
		// ServerMessage object itself.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealDataCollectionDataCome "+p+" PackageId = "+packageId+" content = "+content);
		}
		Log.d(TAG, "dealDataCollectionDataCome "+p+" PackageId = "+packageId+" content = "+content);
		if(p!=null){
			ServerMessage kmsg = p.getServerMsg();
			mService.DataCollectionCome(kmsg,p.getAppId4(), p.getServerMsg().getDesKid(), result, content);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//pushmsg
	private void dealForcedOfflineCome(int packageId,int uid ,String appidString){
		// Push notice with no table lookup. A null or non-numeric appid string is caught and
		// reported as appid 0. packageId is only logged.
		int appid=0;
		try{
			appid=Integer.parseInt(appidString);
		}catch(Exception e){
			
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealForcedOfflineCome  "+" PackageId = "+packageId+" uid = "+uid+" appid="+appid);
		}
		Log.d(TAG, "dealForcedOfflineCome  "+" PackageId = "+packageId+" uid = "+uid+" appid="+appid);
		mService.dealForcedOfflineCome(appid, uid);
	}
	
	/**
	 * Each string that fails to parse leaves its value at 0, for example groupIdString "x" gives
	 * groupId 0. The log line shows the raw strings, not the parsed values.
	 */
	private void dealDelGroupMemberCome(int packageId,long createUid,String groupIdString,String noticeUidString){
		int groupId=0;
		long  noticeUid =0;
		try{
			groupId=Integer.parseInt(groupIdString);
		}catch(Exception e){
			
		}
		try{
			noticeUid = Long.parseLong(noticeUidString);
		}catch(Exception e){
			
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealDelGroupMemberCome  "+" PackageId = "+packageId+" createUid = "+createUid+" groupId="+groupIdString+" noticeUid="+noticeUidString);
		}
		Log.d(TAG, "dealDelGroupMemberCome  "+" PackageId = "+packageId+" createUid = "+createUid+" groupId="+groupIdString+" noticeUid="+noticeUidString);
		mService.dealDelGroupMemberCome(packageId, groupId,createUid,noticeUid);
	}
	
	/**
	 * Forwards the result keyed by the stored message's source id (getSrcKid).
	 */
	private void dealLogOutResultCome(int packageId,int result){
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "dealLogOutResultCome "+p+", PackageId = "+packageId+", result = "+result);
		}
		Log.d(TAG, "dealLogOutResultCome "+p+", PackageId = "+packageId+", result = "+result);
		if(p!=null){
			 p.getServerMsg();
			mService.dealLogOutResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//被请求方发起，也是被叫方
	private void AgentRequestResultCome(int packageId,int result,String errorString){
		// Forwards to the service with the destination id, where the group handlers below use the
		// source id.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "AgentRequestResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "AgentRequestResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealAgentRequestResultCome(p.getAppId4(), p.getServerMsg().getDesKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//创建群组
	private void CreateGroupResultCome(int packageId,int groupId,String errorString){
		// The second argument takes the place of a result code. From NotifyCome it has passed
		// through the 0/1 flip, and the error path passes 1 with note "0".
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "CreateGroupResultCome "+p+", PackageId = "+packageId+", groupId = "+groupId+", errorString="+errorString);
		}
		Log.d(TAG, "CreateGroupResultCome "+p+", PackageId = "+packageId+", groupId = "+groupId+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealCreateGroupResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), groupId, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//删除群组
	private void DeleteGroupResultCome(int packageId,int result,String errorString){
		// Same lookup, forward and remove pattern as the other group handlers, keyed by the source
		// id.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "DeleteGroupResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "DeleteGroupResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealDeleteGroupResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//更新群组
	private void UpdateGroupResultCome(int packageId,int result,String errorString){
		// Same pattern as DeleteGroupResultCome. The result has already been flipped when it comes
		// from NotifyCome.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "UpdateGroupResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "UpdateGroupResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealUpdateGroupResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//添加群组成员
	private void AddGroupMemberResultCome(int packageId,int result,String errorString){
		// The text sent to the service depends on the result.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "AddGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "AddGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 ServerMessage kmsg = p.getServerMsg();
			 // Result 0 sends the stored group id as text, for example group 42 gives "42". Any
			 // other result sends errorString, for example "-1" on the error path.
			 String s = result==0?kmsg.getGroupId()+"":errorString;
			mService.dealAddGroupMemberResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, s);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//删除群组成员
	private void DeleteGroupMemberResultCome(int packageId,int result,String errorString){
		// Same lookup, forward and remove pattern, with the result and error text passed as they
		// arrive.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "DeleteGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "DeleteGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealDeleteGroupMemberResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//获取群组成员
	private void GetGroupMemberCome(int packageId,int result,String errorString){
		// Forwards the member-list result under the source id. It shares the error code (result 1,
		// note "-1") with the other group handlers.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "GetGroupMemberCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "GetGroupMemberCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealGetGroupMemberCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	
	//自已退出群组
	private void ExitGroupMemberResultCome(int packageId,int result,String errorString){
		// Same pattern as DeleteGroupMemberResultCome, for the caller leaving a group.
		NDKPackage p;
		synchronized (serverMsgTable) {
			p =serverMsgTable.get(packageId);
		}
		if(_log!=null){
			_log.writeLog(TAG, "ExitGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		}
		Log.d(TAG, "ExitGroupMemberResultCome "+p+", PackageId = "+packageId+", result = "+result+", errorString="+errorString);
		if(p!=null){
			 p.getServerMsg();
			mService.dealExitGroupMemberResultCome(p.getAppId4(), p.getServerMsg().getSrcKid(), result, errorString);
			synchronized (serverMsgTable) {
				serverMsgTable.remove(packageId);
			}
		}
	}
	/**
	 * Only command 2 is acted on. It builds a failed verify reply (param -1, null string) so the
	 * pending control entry is released and the service is told. All other codes are only logged.
	 */
	@Override
	public void NdkSendCMDErrorCome(int notifyCmd,NDKPackage p,long notifyParam,String notifyStr,String paramStr2){
		if(_log!=null){
			_log.writeLog(TAG, "NdkSendCMDErrorCome="+notifyCmd+","+p+","+notifyParam+","+notifyStr+","+paramStr2);
		}
		switch(notifyCmd){
		case 2:
			if(p!=null&&p.getControlPackage()!=null){
				int cmdPackageId = p.getControlPackage().getPackageId();
				long notifyParam1 = -1;
				String notifyStr1= null;
				dealAppVerifyNotify(cmdPackageId,notifyParam1,notifyStr1);
			}
			break;
		}
	}

	/**
	 * For message commands 1 to 5, 14 and 15, a failure is reported through dealMsgIdCome with
	 * msgid -1 and no time. Other codes are ignored.
	 */
	@Override
	public void NdkSendMessageErrorCome(int notifyCmd,NDKPackage p,long notifyParam,String notifyStr,String paramStr2){
		switch(notifyCmd){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 14:
		case 15:
			// Uses the UI msg id directly, so dealMsgIdCome's packageId of 0 or below rule applies
			// to it.
			if(p!=null&&p.getMsg()!=null){
				int packageId = p.getMsg().m_UIMsgId;
				long msgid = -1;
				int appid = p.getAppId4();
				dealMsgIdCome(packageId,msgid,""+appid,null);
			}else{
				_log.writeLog(TAG, p==null?"p=null":"p!=null");
			}
			break;
		}
	}
	
	/**
	 * Each listed server command is turned into a failure reply for its handler, keyed by the
	 * package id stored in the server message. Result 1 is the value NotifyCome's flip gives for
	 * any native param other than 1. Codes not listed do nothing.
	 */
	@Override
	public void NdkSendServerMessageErrorCome(int notifyCmd,NDKPackage p,long notifyParam,String notifyStr,String paramStr2){
		switch(notifyCmd){
		case 114:
			dealUpLoadRespCome(p.getServerMsg().getPackageId(),0, null, null);
			break;
		// uid -1 makes dealLeveUserVerifyCome treat this as a failed login and drop the entry.
		case 112:
			if(p!=null&&p.getServerMsg()!=null){
				int packageId = p.getServerMsg().getPackageId();
				long uid = -1;
				String returnJson = "";
				String type = "1";
				dealLeveUserVerifyCome(packageId,uid,returnJson,type);
				}
			break;
		case 121:
			{
				int packageId = p.getServerMsg().getPackageId();
				int result = 1;//1 表示失败
				String note="-1";
				dealDataCollectionResultCome(packageId,result,note);
				}
			break;
		case 128:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			dealDataCollectionCome(packageId,result,note);
			}
		break;
			
		case 129:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			AgentRequestResultCome(packageId,result,note);
			}
		break;
		// CreateGroupResultCome takes a group id, so 1 lands in that slot, and the note is "0"
		// rather than "-1".
		case 130:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="0";
			CreateGroupResultCome(packageId,result,note);
			}
		break;
		case 131:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			DeleteGroupResultCome(packageId,result,note);
			}
		break;
		case 132:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			UpdateGroupResultCome(packageId,result,note);
			}
		break;
		case 133:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			AddGroupMemberResultCome(packageId,result,note);
			}
		break;
		case 134:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			GetGroupMemberCome(packageId,result,note);
			}
		break;
		case 136:
		{
			int packageId = p.getServerMsg().getPackageId();
			int result = 1;//1 表示失败
			String note="-1";
			ExitGroupMemberResultCome(packageId,result,note);
			}
		break;
		}
	}	
	/**
	 * Main dispatch from native notifications. Codes that have no case, such as 1, 2 or 10, are
	 * only logged.
	 */
	@Override
	public void NotifyCome(int notifyCmd,int cmdPackageId,long notifyParam,String notifyStr,String paramStr2){

		// For codes 21 to 30 and 32 the native flag is inverted into the handlers' convention. 1
		// becomes 0, and any other value, such as 0 or 5, becomes 1. Code 22 is included, so
		// CreateGroupResultCome receives 0 or 1 in its groupId slot.
		if((notifyCmd>=21&&notifyCmd<=30)
				||notifyCmd==32){
			if(notifyParam==1){
				notifyParam=0;
			}else{
				notifyParam=1;
			}
			//成功和失败状态要倒一下
		}
		// Retries fetching the default log in case it was not ready when the constructor ran.
		if(_log==null){
			_log = ZLog.getDefaultLog(null);
		}
		if(_log!=null){
			_log.writeLog(TAG, "MessageProgress NotifyCome "+notifyCmd+" notifyStr "+notifyStr+" PackageId = "+cmdPackageId+" "+notifyParam);
		}
		Log.d(TAG, "MessageProgress NotifyCome "+notifyCmd+" notifyStr "+notifyStr+" PackageId = "+cmdPackageId+" "+notifyParam);
			// Most handlers take notifyParam cast to int. Codes 4 to 7, 11, 14, 15 and 31 keep the
			// long.
			switch(notifyCmd){			
			case 3:
				//登陆结束回调
				dealConnectEnd((int)notifyParam,notifyStr);
			break;
			
			case 4:
				//是否成功				
				dealBindEndNoftify(notifyParam,notifyStr);
				
				break;
			case 5:
				//是否成功				
				dealInitEndNoftify(notifyParam,notifyStr);
				
				break;
			case 6:
				//消息到来的Id
				dealMsgComeNoftify(notifyParam,notifyStr);				
				break;
			case 7:
				//返回包名是多少
				dealPackageNameCome(cmdPackageId,notifyParam,notifyStr);
				break;
			case 8:
				//是否成功
				dealAppVerifyNotify(cmdPackageId,notifyParam,notifyStr);
				break;
			case 9:
				//要求上传32长度did
				dealReqDid32Notify();
				break;
			case 11:
				//返回msgid
				dealMsgIdCome(cmdPackageId,notifyParam,notifyStr,paramStr2);
				break;
				
			case 12:
				//返回文件上传结果
				dealUpLoadRespCome(cmdPackageId,(int)notifyParam,notifyStr,paramStr2);
				break;
				
			case 13:
				//离线消息收取完毕
				dealLeveMsgEnd((int)notifyParam);
				break;
				
				
			case 14:
				//返回应用层登录成功
				dealLeveUserVerifyCome(cmdPackageId,notifyParam,notifyStr,paramStr2);
				break;
			case 15:
				//网络错误状态
				dealNetError(notifyParam,notifyStr);				
				break;
				
			case 16:
				//群组离线消息数量
				dealGroupLeaveMsgCount(cmdPackageId,(int)notifyParam);
				break;
			case 17:
				//群组离线消息列表
				dealGroupLeaveMsgCome(cmdPackageId,(int)notifyParam);
				break;				
			case 20:
				//强制下线
				dealForcedOfflineCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;	
			case 21:
				//被请求方作为被叫方发起
				AgentRequestResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;	
			case 22:
				//创建群组
				CreateGroupResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;	
			case 23:
				//删除群组
				DeleteGroupResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 24:
				//更新群组
				UpdateGroupResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 25:
				//添加群组成员
				AddGroupMemberResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 26:
				//删除群组成员
				DeleteGroupMemberResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 27:
				//获取群组成员
				GetGroupMemberCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 28:
				//自己退出群组
				ExitGroupMemberResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 29:
				//数据收集
				dealDataCollectionCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 30:	
				//数据收集结果
				dealDataCollectionResultCome(cmdPackageId,(int)notifyParam,notifyStr);
				break;
			case 31:	
				//删除成员推送
				dealDelGroupMemberCome(cmdPackageId,notifyParam,notifyStr,paramStr2);
				break;
			case 32:	
				//登出结果
				dealLogOutResultCome(cmdPackageId,(int)notifyParam);
				break;
			}
	}
	/**
	 * Forwarded as is. appId4 and uiMsgId come from the caller, not from a table.
	 */
	@Override
	public void MessageStateChange(long msgId,int state,int appId4,int uiMsgId){
		if(_log!=null){
			_log.writeLog(TAG, "MessageStateChange msgId "+msgId+" state "+state+" appId4 = "+appId4+" uiMsgId "+uiMsgId);
		}
		Log.d(TAG, "MessageStateChange msgId "+msgId+" state "+state+" appId4 = "+appId4+" uiMsgId "+uiMsgId);
		mService.dealMessageStateChange(msgId, state, appId4, uiMsgId);
	}
	//--------------------------------------------准备需要的接口回调公共部分--------------------------
	@Override
	public void MessageWriteToNDK(NDKPackage p){//记录已写入底层的包，等待回调
		// Files the package under its native return id by command kind: 1 goes to control, 2 to
		// message and 3 to server. Other kinds are not stored. A repeated id overwrites the
		// earlier entry. Kind 1 goes through setSendControlPackage, so ids of 0 or below are not
		// stored there, while kinds 2 and 3 store any id.
		switch(p.mCmd){
			case 1:{
			   setSendControlPackage(p.getNdkRetId(),p.getControlPackage());	
			}
			break;
			case 2:{
				synchronized (msgTable) {
					msgTable.put(p.getNdkRetId(),p);
				}
			}
			break;
			case 3:{
				synchronized (serverMsgTable) {
					serverMsgTable.put(p.getNdkRetId(),p);	
				}
			}
			break;		
		}
	}
}
