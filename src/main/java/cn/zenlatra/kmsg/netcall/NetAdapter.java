/*
 * Wraps outbound requests to the native messaging layer, plus native connection setup, message
 * state and queries. Each request method builds a message, wraps it in an NDKPackage and hands it
 * to the shared NDKWriter. Package types depend on the payload: ServerMessage uses type 3 and
 * KMessage type 2, both with the message's UI id as package id, while ControlPackage uses type 1
 * with no package id. InitConnect starts a background thread that fills the NetConfig, calls the
 * native initConnect, starts the writer and then idles until stopNDK sets bExit, after which it
 * calls the native stopService.
 */
package cn.zenlatra.kmsg.netcall;

import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.service.GroupArg;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.storage.MessgeComeItem;
import cn.zenlatra.kmsg.utils.KMsgUtils;

import java.util.List;
import java.util.Vector;

public class NetAdapter {
	/**
	 * Every request method ends in this writer; the constructor builds it around the same callback
	 * and notifier.
	 */
	NDKWriter mNDKWrite;
	Service mService;
	/**
	 * Used both as the NetConfig data path and as the parent directory of the hardware.sim file
	 * read in InitConnect.
	 */
	private String mDataPath;
	NetConfig config = new NetConfig();
	/**
	 * Once set, later InitConnect calls start no second connection thread; stopNDK does not reset
	 * it.
	 */
	boolean bInit = false;
	/**
	 * volatile because stopNDK writes it from one thread while InitConnect's worker thread polls
	 * it once per second.
	 */
	volatile boolean bExit = false;
	/**
	 * Passed to the writer and to the native initConnect, so both report through the same object.
	 */
	NativeMsgNotify notifyObj;

	/**
	 * 选择数据收集事件
	 * 
	 * @param sendKid
	 *            身份标识
	 * @return
	 */
	public int SendDataCollectionRequest_Select(String sendKid,
			String recvKid, int appid,boolean bzip,int encryType,String content) {

		// Command 128 with second argument 1, as in the group and data-collection requests; the
		// state and group-message calls below pass 0.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(128, 1);
		msg.setSrcKid(sendKid);
		msg.setDesKid(recvKid);
		msg.setBzip(bzip);
		msg.setEnryptType(encryType);
		msg.setMsgBody(content);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		// Package id is taken from the message's UI id, tying the packet to the message that
		// produced it.
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);
		// Always returns 0; nothing from the writer is reflected in the result.
		return 0;
	}

	/**
	 * 添加数据收集事件
	 * 
	 * @param sendKid
	 *            身份标识
	 * @return
	 */
	public int SendDataCollectionRequest_Add(String sendKid, String recvKid,
			int appid,boolean bzip,int encryType,String content) {

		// Same fields as the select request; only the command number differs.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(121, 1);
		msg.setSrcKid(sendKid);
		msg.setDesKid(recvKid);
		msg.setBzip(bzip);
		msg.setEnryptType(encryType);
		msg.setMsgBody(content);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);
		return 0;
	}

	/**
	 * 创建智能索引
	 * 
	 * @return
	 */
	public int SendAgentRequest(String sendKid, String recvKid, int appid,boolean bzip,int encryType,String content) {

		// Same pattern as the data-collection requests, with command 129.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(129, 1);
		msg.setSrcKid(sendKid);
		msg.setDesKid(recvKid);
		msg.setBzip(bzip);
		msg.setEnryptType(encryType);
		msg.setMsgBody(content);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 创建群
	 * 
	 * @param groupName
	 *            群名称
	 * @return
	 */
	public int CreateGroup(String sendKid, int appid, String groupName) {

		// The group name travels as the message body; no destination kid is set.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(130, 1);
		msg.setSrcKid(sendKid);
		msg.setMsgBody(groupName);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 删除群
	 * 
	 * @param groupId
	 *            群ID
	 * @return
	 */
	public int DeleteGroup(String sendKid, int appid, int groupId) {

		// Only the group id identifies the target; no body is set.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(131, 1);
		msg.setSrcKid(sendKid);
		msg.setGroupId(groupId);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 修改群名称和说明
	 * 
	 * @param groupId
	 *            群ID
	 * @param groupName
	 *            群名称
	 * @param groupNote
	 *            群说明
	 * @return
	 */
	public int UpdateGroup(String sendKid, int appid, int groupId,
			String groupName, String groupNote,String qrCode) {

		// Name, note and QR code go into body, extend and url fields respectively.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(132, 1);
		msg.setSrcKid(sendKid);
		msg.setGroupId(groupId);
		msg.setMsgBody(groupName);
		msg.setExtendMsg(groupNote);
		msg.setUrl(qrCode);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 添加群成员
	 * 
	 * @param groupId
	 *            群ID
	 * @param kIds
	 *            用户标识ID串
	 * @return
	 */
	public int AddGroupMember(String sendKid, int appid, int groupId,
			long groupCreateMemberId, String kIds) {

		ServerMessage msg = ServerMessage.createServerMsgByCmd(133, 1);
		msg.setSrcKid(sendKid);
		msg.setGroupId(groupId);
		msg.setMsgBody(kIds);
		// The creator member id becomes a decimal string in the extend field, e.g. 42L gives "42";
		// kIds is passed as given.
		msg.setExtendMsg(groupCreateMemberId+"");

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 删除群成员
	 * 
	 * @param groupId
	 *            群ID
	 * @param kIds
	 *            用户标识ID串
	 * @return
	 */
	public int DeleteGroupMember(String sendKid, int appid, int groupId,
			String kIds) {

		ServerMessage msg = ServerMessage.createServerMsgByCmd(134, 1);
		msg.setSrcKid(sendKid);
		msg.setGroupId(groupId);
		// kIds is sent as the body without any parsing here.
		msg.setMsgBody(kIds);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 获取群成员
	 * 
	 * @param groupId
	 *            群ID
	 * @return
	 */
	public int GetGroupMember(String sendKid, int appid, int groupId) {

		ServerMessage msg = ServerMessage.createServerMsgByCmd(135, 1);
		msg.setSrcKid(sendKid);
		// The member list is not returned by this method, which returns 0 once the packet is
		// handed to the writer.
		msg.setGroupId(groupId);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 退出群
	 * 
	 * @param groupId
	 *            群ID
	 * @param memberId
	 *            成员ID
	 * @return
	 */
	public int ExitGroup(String sendKid, int appid, int groupId, int memberId) {

		ServerMessage msg = ServerMessage.createServerMsgByCmd(136, 1);
		msg.setSrcKid(sendKid);
		msg.setGroupId(groupId);
		// The member id goes into the body as a decimal string, e.g. 7 gives "7".
		msg.setMsgBody(memberId+"");

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	/**
	 * 登出
	 * 
	 * @param myKid
	 *            用户标识ID
	 * @return
	 */
	public int LogOut(String myKid, int appid) {

		// Only the source kid is set; the native logout method is separate and not called here.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(137, 1);
		msg.setSrcKid(myKid);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appid);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	public void CertifyApp(RegServiceObject obj) {
		// Control requests use package type 1 and set no package id, unlike the message-based
		// ones.
		ControlPackage control = ControlPackage.createVerifyAppPackage(obj);
		NDKPackage ndkpackage = new NDKPackage(
				1, control);
		mNDKWrite.sendPacket(ndkpackage);
	}

	public void BindDid(String did32) {
		ControlPackage control = ControlPackage.createBindPackage(did32);
		NDKPackage ndkpackage = new NDKPackage(
				1, control);
		mNDKWrite.sendPacket(ndkpackage);
	}

	public void RegKid(String dis, String repass, int appId4) {
		// The factory takes the app id first, then dis and repass, unlike this method's own
		// parameter order.
		ControlPackage control = ControlPackage.createREGKidPackage(appId4,
				dis, repass);
		NDKPackage ndkpackage = new NDKPackage(
				1, control);
		mNDKWrite.sendPacket(ndkpackage);
	}

	/**
	 * The notifier is built first because the writer's constructor takes it.
	 */
	public NetAdapter(NDKCallback call, BaseService service, String datapath) {
		notifyObj = new NativeMsgNotify(call, service);
		mNDKWrite = new NDKWriter(service, call, notifyObj);
		mService = service;
		mDataPath = datapath;
	}

	
	public int sendMsg(KMessage msg, int appId4) {

		// KMessage packets use type 2, still keyed by the message's UI id.
		NDKPackage ndkPackage = new NDKPackage(2, msg,
				appId4);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	public int sendMessageState(long msgId, int state, int appId4) {

		// Only message id and status are set; no kid is attached.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(116, 0);
		msg.setMsgId(msgId);
		msg.setStatus(state);

		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appId4);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);

		return 0;
	}

	public int recvGroupMsg(String kId, int groupId, long time, int appId4) {
		ServerMessage msg = ServerMessage.createServerMsgByCmd(119, 0);
		msg.setSrcKid(kId);
		msg.setGroupId(groupId);
		msg.setMsgTime(time);
		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appId4);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);
		return 0;
	}

	public int getGroupLeaveMsgCount(GroupArg arg, int appId4) {
		// This Java overload sends a request; the two native overloads of the same name query the
		// native side directly.
		ServerMessage msg = ServerMessage.createServerMsgByCmd(117, 0);
		msg.setGroupArg(arg);
		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appId4);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);
		return 0;
	}

	public int sendServerMsg(ServerMessage msg, int appId4) {
		// Generic path for a ServerMessage built by the caller, wrapped the same way as the
		// requests above.
		NDKPackage ndkPackage = new NDKPackage(3,
				msg, appId4);
		ndkPackage.setPackageId(msg.getUIMsgId());
		mNDKWrite.sendPacket(ndkPackage);
		return 0;
	}
	
	public void findAppPackageName(int appId4){
		// Goes out as a control package; the native findPackage is a separate call.
		ControlPackage control = ControlPackage.createReqAppPackage(appId4);
		NDKPackage ndkpackage = new NDKPackage(
				1, control);
		mNDKWrite.sendPacket(ndkpackage);
	}

	public boolean TryToConnectToService() {
		// Only forwards true to the native side; the method returns true whatever that call does.
		notifyNetState(true);
		return true;
	}

	public boolean DisconnectToService() {
		// Forwards false to the native side and returns true unconditionally.
		notifyNetState(false);
		return true;
	}

	public void dealMsgCome(int appId4, List<MessgeComeItem> msgIds) {
		// Each call starts a fresh thread, so the caller returns before notifyObj processes the
		// items and calls can overlap.
		new Thread(new MessageComeThread(appId4, msgIds)).start();
	}
	
	public void dealUndoNotifyAndState(List<NDKNotifyPackage> list){
		// Runs on the caller's thread, unlike dealMsgCome.
		notifyObj.dealUndoNotifyAndState(list);
	}
	
	private class MessageComeThread implements Runnable {
		int appId4;
		List<MessgeComeItem> msgIds;

		public MessageComeThread(int appId4, List<MessgeComeItem> msgIds) {
			super();
			this.appId4 = appId4;
			this.msgIds = msgIds;
		}

		@Override
		public void run() {
			notifyObj.dealMsgCome(appId4, msgIds);
		}
	}
	
	public void stopNDK(){
		// The worker notices the flag within about one second and then calls stopService; without
		// a prior InitConnect nothing else happens.
		bExit = true;
	}

	public void InitConnect() {

		if (!bInit) {
			new Thread() {
				@Override
				public void run() {
					try {

						// The hardware id file lives directly under the data path.
						String hardwirefile = mDataPath + "/hardware.sim";
						String addStr = null;

						try {
							// Reads the host app's own manifest meta-data.
							ApplicationInfo appInfo = mService
									.getApplication()
									.getPackageManager()
									.getApplicationInfo(
											mService.getApplication()
													.getPackageName(),
											PackageManager.GET_META_DATA);
							// getBoolean gives false for a missing key; if the app has no
							// meta-data at all, metaData is null and the exception is caught,
							// leaving addStr null.
							boolean bMulti = appInfo.metaData
									.getBoolean("multiconnect");
							if (bMulti) {
								int appId = appInfo.metaData.getInt("appid");
								// e.g. appid 5 gives "5", which is passed into the hardware file
								// read.
								addStr = "" + appId;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						String hardId = KMsgUtils.readHardwareFile(hardwirefile,
								mService, addStr);
						config.setHardwareMD5(hardId);
						// These override NetConfig defaults: keep-alive 120,000 replaces 15,000,
						// while connect 30,000 and request 10,000 replace 30,000,000.
						config.setKeepAliveTime(2000 * 60); // 2分钟
						config.setConnectTimeOut(1000 * 30);
						config.setRequestTimeOut(1000 * 10);
						config.setDataPath(mDataPath);
						config.setServerAddress("im.example:8001");
						// The config is fully populated before the native call receives it.
						initConnect(config, notifyObj);

						// The writer starts only after the native init returns without throwing.
						mNDKWrite.startup();
						while (!bExit) {
							Thread.sleep(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached both after stopNDK and after a setup failure.
					stopService();
				}
			}.start();

			// Set on the calling thread right after the thread starts, not after the connection
			// succeeds.
			bInit = true;
		}
	}

	/****** 调用C代码 ******/

	public native long getRegDid();

	public native void initConnect(NetConfig config, NativeMsgNotify notify);

	public native String findPackage(int appId4);

	public native void notifyNetState(boolean b);

	
	public native void deleteMsg(long msgId);

	public native void sendHeartbeat(int appId4);

	public native KMessage recvMsg(long msgId);

	public native int getGroupLeaveMsgCount(int appId4, int groupId,
			int[] receivedCount, int[] readednCount);

	public native GroupArg getGroupLeaveMsgCount(int appId4, int groupId);

	public native Vector<KMessage> getGroupLeaveMsg(int appId4, int groupId);

	public native boolean logout(String kid);

	public native boolean stopService();

	public void DeleteMsgById(long id) {
		// Delegates to the native deleteMsg.
		this.deleteMsg(id);
	}
}
