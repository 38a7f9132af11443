/*
 * Serves one registered client app as the binder end of an IKMsgConnection. Requests from the
 * client are checked, tagged with a combined company/app id, and passed on to the service's
 * NetAdapter or to the BaseService, while events flowing the other way are sent out to every
 * listener the client registered. Every gated request follows the same rule: -1 when the
 * NetAdapter or the AppConnectItem is missing, -2 when the AppConnectItem is not certified, and
 * otherwise the callee's own result. Message and group operations check isMessageCerified, while
 * server messages, kid binding, authentication, notification settings and message-state reports
 * check the app-level isCertified. Every listener fan-out runs beginBroadcast, then
 * getBroadcastItem per listener, then finishBroadcast, so each broadcast on the shared list has to
 * end before the next one starts.
 */
package cn.zenlatra.kmsg.service;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.data.AppConnectItem;
import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.netcall.NetAdapter;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnection;
import cn.zenlatra.kmsg.service.aidl.IKMsgConnectionListener;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.service.IntArray;
import com.message.service.KMsgSetting;

/**
 * Extends the AIDL-generated stub, so the interface methods declared by IKMsgConnection are what a
 * bound client calls across processes; the methods that loop over mRemoteConnListeners carry
 * events toward that client instead.
 */
public class KMsgConnectionAdapter extends IKMsgConnection.Stub {
	  private static final String TAG = "KMsgConnectionAdapter";
	  private final BaseService mService;
	  RegServiceObject mRegObj;
	  /**
	   * Combined id passed with every NetAdapter request made through this connection; it is set
	   * once in the constructor and never reassigned in this class.
	   */
	  int mAppId4;
	  /**
	   * Every use below is guarded by a null check, so a missing log only drops the log lines and
	   * never changes a result.
	   */
	  ZLog  _log;
	  private int mCompanyId;

	  private int mAppId;

	  private final NetAdapter mAdaptee;

	  /**
	   * Holds the client's listener callbacks, identified by their underlying binders;
	   * RemoteCallbackList removes entries whose process has died, so the fan-out loops only see
	   * live registrations.
	   */
	  private final RemoteCallbackList<IKMsgConnectionListener> mRemoteConnListeners = new RemoteCallbackList();
	  private String mErrorMsg;
	  /**
	   * Certification and login state read by every gate below; a null item is one of the two
	   * conditions that make requests return -1.
	   */
	  AppConnectItem mAppItem;

	  public KMsgConnectionAdapter(RegServiceObject regObj, BaseService mService, AppConnectItem item)
	  {
	    this.mAppId = regObj.getAppId();
	    this.mCompanyId = regObj.getCommpanyId();
	    // company id in the upper bits, app id in the low 10 bits
	    this.mAppId4 = (mCompanyId << 10 | mAppId);
	    this.mAppItem = item;

	    _log = ZLog.getDefaultLog(null);

	    // Captured once into a final field, so if the service hands back null here, every
	    // forwarding method returns -1 for the whole life of this object.
	    this.mAdaptee = mService.getNetAdapter();
	    this.mRegObj = regObj;
	    this.mService = mService;
	  }

	  public void disconnect() {
	  }

	  /**
	   * Passes this connection along with the setting, so the service receives both the client and
	   * the new values; the boolean is the service's own answer.
	   */
	  public boolean updateSetting(KMsgSetting setting)
	  {
	    return this.mService.updateSetting(this, setting);
	  }

	  /**
	   * Gate shared by the request methods: -1 without adapter or item, -2 until the item reports
	   * message certification, otherwise whatever the NetAdapter returns. mAppId4 is inserted
	   * right after desKid.
	   */
	  public int SendDataCollectionRequest_Select(String id, String desKid, boolean option, int actionType, String extendMsg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.SendDataCollectionRequest_Select(id, desKid, this.mAppId4, option, actionType, extendMsg);
	    }
	    return -2;
	  }

	  /**
	   * Same gate as the select request; Kid3 fills the kid slot that sits just before the
	   * combined id.
	   */
	  public int SendDataCollectionRequest_Add(String id, String Kid3, boolean option, int actionType, String extendMsg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.SendDataCollectionRequest_Add(id, Kid3, this.mAppId4, option, actionType, extendMsg);
	    }
	    return -2;
	  }

	  /**
	   * Pulls one group message by group id and message id, with the combined id as the last
	   * argument.
	   */
	  public int recvGroupMsg(String Kid, int GroupId, long msgId)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.recvGroupMsg(Kid, GroupId, msgId, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Passes the GroupArg through unchanged, adding only the combined id.
	   */
	  public int getGroupLeaveMsgCount(GroupArg groupArg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.getGroupLeaveMsgCount(groupArg, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Same argument layout as the data-collection requests: the combined id sits between desKid
	   * and option.
	   */
	  public int SendAgentRequest(String id, String desKid, boolean option, int actionType, String extendMsg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.SendAgentRequest(id, desKid, this.mAppId4, option, actionType, extendMsg);
	    }
	    return -2;
	  }

	  /**
	   * Group management calls all follow this layout, with myKid first and the combined id
	   * second, then the group-specific arguments.
	   */
	  public int CreateGroup(String myKid, String groupName)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.CreateGroup(myKid, this.mAppId4, groupName);
	    }
	    return -2;
	  }

	  /**
	   * Deletes by numeric group id after the message-certification gate.
	   */
	  public int DeleteGroup(String myKid, int groupId)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.DeleteGroup(myKid, this.mAppId4, groupId);
	    }
	    return -2;
	  }

	  /**
	   * adminkey and the group text fields are forwarded as they are; the result is the adapter's
	   * value.
	   */
	  public int UpdateGroup(String myKid, int groupId, String groupName, String groupNote, String adminkey)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.UpdateGroup(myKid, this.mAppId4, groupId, groupName, groupNote, adminkey);
	    }
	    return -2;
	  }

	  /**
	   * appIdList is a single string handed to the adapter unparsed; createruid is forwarded as a
	   * long.
	   */
	  public int AddGroupMember(String myKid, int groupId, long createruid, String appIdList)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.AddGroupMember(myKid, this.mAppId4, groupId, createruid, appIdList);
	    }
	    return -2;
	  }

	  /**
	   * Same as AddGroupMember but without a creator id.
	   */
	  public int DeleteGroupMember(String myKid, int groupId, String appIdList)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.DeleteGroupMember(myKid, this.mAppId4, groupId, appIdList);
	    }
	    return -2;
	  }

	  /**
	   * The return value only reports whether the request was issued; member data comes back
	   * through GetGroupMemberCome.
	   */
	  public int GetGroupMember(String myKid, int groupId)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.GetGroupMember(myKid, this.mAppId4, groupId);
	    }
	    return -2;
	  }

	  /**
	   * adminId is forwarded after groupId.
	   */
	  public int ExitGroup(String myKid, int groupId, int adminId)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.ExitGroup(myKid, this.mAppId4, groupId, adminId);
	    }
	    return -2;
	  }

	  /**
	   * The user certification flag is cleared before the adapter is called, so it is already
	   * false whatever LogOut then returns.
	   */
	  public int LogOut(String kid)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isMessageCerified()) {
	      this.mAppItem.setUserCertify(false);
	      return this.mAdaptee.LogOut(kid, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Outgoing chat message, using the same -1/-2 gate as the group calls.
	   */
	  public int sendMsg(KMessage msg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null)) {
	      return -1;
	    }

	    if (this.mAppItem.isMessageCerified()) {
	      return this.mAdaptee.sendMsg(msg, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Reports the app-level isCertified flag, which is a separate check from the
	   * isMessageCerified one used by the message and group methods.
	   */
	  public boolean isAppAuthentificated()
	  {
	    return this.mAppItem.isCertified();
	  }

	  /**
	   * Gated on isCertified only, so it passes as soon as the app is certified, whatever
	   * isMessageCerified says; Authenticate sends through this same adapter call.
	   */
	  public int SendServerMsg(ServerMessage msg)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isCertified()) {
	      return this.mAdaptee.sendServerMsg(msg, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Uses the combined id stored on the AppConnectItem instead of this object's mAppId4, and
	   * returns 0 as soon as RegKid has been called, without reading anything back from it.
	   */
	  public int BindKid(String kid, String flag)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null)) {
	      return -1;
	    }
	    if (this.mAppItem.isCertified()) {
	      int AppId = this.mAppItem.mAppId4;
	      this.mAdaptee.RegKid(kid, flag, AppId);
	      return 0;
	    }
	    return -2;
	  }

	  /**
	   * Sends the login to the server as a command ServerMessage; the three log lines trace which
	   * branch was taken, and the last one names the -2 result.
	   */
	  public int Authenticate(String kid, String username, String apptoken, String serverKid, int logintype)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null)) {
	      if (_log != null) {
	        _log.writeLog("KMsgConnectionAdapter", "mAdaptee!=null&&mAppItem!=null ==false");
	      }
	      return -1;
	    }

	    if (_log != null) {
	      _log.writeLog("KMsgConnectionAdapter", "mAdaptee!=null&&mAppItem!=null");
	    }
	    if (this.mAppItem.isCertified()) {
	      if (_log != null) {
	        _log.writeLog("KMsgConnectionAdapter", "mAppItem.isCertified()");
	      }
	      // Field mapping: kid becomes the source kid, serverKid the destination, username the
	      // body, apptoken the extended text and logintype the action type.
	      ServerMessage msg = ServerMessage.createServerMsgByCmd(112, 0);
	      msg.setSrcKid(kid);
	      msg.setDesKid(serverKid);
	      msg.setMsgBody(username);
	      msg.setExtendMsg(apptoken);
	      msg.setActionType(logintype);

	      // The login is recorded before sending, so the item keeps this kid and token even when
	      // sendServerMsg returns an error.
	      this.mAppItem.setLogin(kid, apptoken);
	      return this.mAdaptee.sendServerMsg(msg, this.mAppId4);
	    }
	    if (_log != null) {
	      _log.writeLog("KMsgConnectionAdapter", "return ConnectState.SEND_MSG_ERROR_NOT_VERIFY");
	    }
	    return -2;
	  }

	  /**
	   * Without an adapter or item nothing happens and the void return gives the caller no sign of
	   * it; otherwise the service certifies using the regObj passed in here, not the stored
	   * mRegObj.
	   */
	  public void VerifyApp(RegServiceObject regObj)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return;
	    this.mService.CertifyApp(regObj);
	  }

	  /**
	   * Goes through the service rather than the NetAdapter and has no certification gate; false
	   * only when there is no service.
	   */
	  public boolean logout(int appid, String appToken)
	  {
	    if (this.mService != null) {
	      return this.mService.logout(this, appid, appToken);
	    }
	    return false;
	  }

	  /**
	   * Checked at the app level, then handled by the service with the app item; the adapter is
	   * tested for null but not used.
	   */
	  public int NotfiySetting(int Type, int SmallIcon, int LargeIcon, String ring, String pushtext)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isCertified()) {
	      return this.mService.NotfiySetting(this.mAppItem, Type, SmallIcon, LargeIcon, ring, pushtext);
	    }
	    return -2;
	  }

	  /**
	   * 0 stands for "no service" here; otherwise the value is the service's.
	   */
	  public long getRegDid()
	  {
	    if (this.mService != null) {
	      return this.mService.getRegDid();
	    }
	    return 0L;
	  }

	  /**
	   * Sends an Android broadcast with action "KMessageConnectionClosed" and the text under the
	   * "message" extra; it reaches broadcast receivers, not the binder listeners held by this
	   * object.
	   */
	  public void sendErrorMsg(String errorMsg) {
	    Intent closedIntent = new Intent("KMessageConnectionClosed");
	    closedIntent.putExtra("message", errorMsg);
	    this.mService.sendBroadcast(closedIntent);
	  }

	  public boolean isConnectToServer()
	  {
	    return false;
	  }

	  /**
	   * A null listener is silently ignored; registration is keyed by the listener's binder.
	   */
	  public void addConnectionListener(IKMsgConnectionListener connectionListener)
	    throws RemoteException
	  {
	    if (connectionListener != null)
	      this.mRemoteConnListeners.register(connectionListener);
	  }

	  public String getErrorMessage()
	  {
	    return this.mErrorMsg;
	  }

	  /**
	   * Fan-out pattern: N is fixed by beginBroadcast; a RemoteException from one listener is
	   * logged, marks the result false and the loop continues; any other exception also marks
	   * false but stops the loop. Example: with three listeners where the second throws
	   * RemoteException, the third is still called and false is returned. With no listeners N is 0
	   * and true is returned.
	   */
	  public boolean AttachUpLoad(int AttachType, int uiId, String filePath, String url)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.AttachUpLoad(AttachType, uiId, filePath, url);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        bRet = false;
	        break;
	      }
	    // Reached whether or not the loop broke, because every exception is caught inside it; a
	    // beginBroadcast without a matching finishBroadcast would make the next beginBroadcast on
	    // this list throw IllegalStateException.
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Same fan-out and result rules as AttachUpLoad, with both failure kinds clearing the
	   * result.
	   */
	  public boolean MsgStateChange(long msgId, int uiId, int mResult)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.MsgStateChange(msgId, uiId, mResult);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        bRet = false;
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Reports a message state using the app-level gate, not the message-certification one.
	   */
	  public int sendMessageState(long smsgId, int state)
	  {
	    if ((this.mAdaptee == null) || (this.mAppItem == null))
	      return -1;

	    if (this.mAppItem.isCertified()) {
	      return this.mAdaptee.sendMessageState(smsgId, state, this.mAppId4);
	    }
	    return -2;
	  }

	  /**
	   * Void fan-out: listener failures are logged or printed and never reported back to the
	   * caller.
	   */
	  public void LoginEnd(int uiId, String niceName, String iconUrl, String organization, String userName, long ruid)
	  {
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.LoginEnd(uiId, niceName, iconUrl, organization, userName, ruid);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	  }

	  /**
	   * true means no listener threw RemoteException; any other exception ends the loop early and
	   * leaves the result unchanged, so true can come back even when later listeners were skipped.
	   */
	  private boolean SendNewMessageComeMsg(int rdid)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.NewMessageCome(rdid);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Same result rule as SendNewMessageComeMsg: only RemoteException turns the result false.
	   */
	  public boolean GroupLeaveMsgIn(GroupMsgList msgList)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.GroupLeaveMsgIn(msgList);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Fresh IntArray wrappers around the same two arrays are built for each listener inside the
	   * try, so a failure while wrapping is handled like a RemoteException-free error and ends the
	   * loop.
	   */
	  public boolean GroupLeaveMsgCountIn(int[] group, int[] Count)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            IntArray gArray = new IntArray(group);
	            IntArray cArray = new IntArray(Count);
	            listener.GroupLeaveMsgCountIn(gArray, cArray);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Data-collection result, sent out with the same rules as GroupLeaveMsgIn.
	   */
	  public boolean DataCollectionResultCome(String desKid, int action, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DataCollectionResultCome(desKid, action, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Classification event, same fan-out and result rule as the other data-collection callbacks.
	   */
	  public boolean DataCollectionClassificationCome(String desKid, int action, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DataCollectionClassificationCome(desKid, action, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Data event, same fan-out and result rule as the other data-collection callbacks.
	   */
	  public boolean DataCollectionDataCome(String desKid, int action, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DataCollectionDataCome(desKid, action, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Forced-offline notice with the login id and reason passed through unchanged.
	   */
	  public boolean ForcedOfflineCome(int LoginDid, int Reason)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.ForcedOfflineCome(LoginDid, Reason);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Logout outcome sent to the listeners; it does not touch mAppItem's certification state.
	   */
	  public boolean LogOutResultCome(int LoginDid, String desKid, int Result)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.LogOutResultCome(LoginDid, desKid, Result);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Member-removal event; all four ids are forwarded unchanged.
	   */
	  public boolean DelGroupMemberCome(int appid, int groupId, long createruid, long operatedruid)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DelGroupMemberCome(appid, groupId, createruid, operatedruid);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Here the try wraps the whole loop, so a non-remote exception jumps straight to the outer
	   * catch, finishBroadcast still runs after it, and the result stays true in that case.
	   */
	  public boolean AgentRequestResultCome(int appid, String desKid, int Result, String xmlString)
	  {
	    boolean bRet = true;
	    try
	    {
	      int N = this.mRemoteConnListeners.beginBroadcast();
	      for (int i = 0; i < N; i++) {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.AgentRequestResultCome(appid, desKid, Result, xmlString);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Group-creation outcome; only RemoteException turns the result false.
	   */
	  public boolean CreateGroupResultCome(int Serialid, String desKid, int Result, String groupName)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.CreateGroupResultCome(Serialid, desKid, Result, groupName);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Group-deletion outcome, same fan-out rules.
	   */
	  public boolean DeleteGroupResultCome(int adminDid, String desKid, int groupId, String extendmsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DeleteGroupResultCome(adminDid, desKid, groupId, extendmsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Group-update outcome, same fan-out rules.
	   */
	  public boolean UpdateGroupResultCome(int adminDid, String desKid, int groupId, String extendmsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.UpdateGroupResultCome(adminDid, desKid, groupId, extendmsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Member-add outcome, same fan-out rules.
	   */
	  public boolean AddGroupMemberResultCome(int memberDid, String desKid, int groupId, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.AddGroupMemberResultCome(memberDid, desKid, groupId, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Member-delete outcome, same fan-out rules.
	   */
	  public boolean DeleteGroupMemberResultCome(int memberDid, String desKid, int groupId, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.DeleteGroupMemberResultCome(memberDid, desKid, groupId, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Delivers the member list as one string, just as it was received.
	   */
	  public boolean GetGroupMemberCome(int memberDid, String desKid, int groupId, String groupMemberXml)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.GetGroupMemberCome(memberDid, desKid, groupId, groupMemberXml);
	          }
	          catch (RemoteException ex) {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Exit outcome, same fan-out rules.
	   */
	  public boolean ExitGroupMemberResultCome(int memberDid, String desKid, int groupId, String extendMsg)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.ExitGroupMemberResultCome(memberDid, desKid, groupId, extendMsg);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * msg must be non-null, since its id is read for logging before the broadcast starts; isPush
	   * reaches every listener unchanged.
	   */
	  public boolean NewMessage(KMessage msg, boolean isPush)
	  {
	    boolean bRet = true;
	    if (_log != null)
	    {
	      _log.writeLog("KMsgConnectionAdapter", "NewMessage " + msg.getMsgId());
	    }
	    Log.d("KMsgConnectionAdapter", "NewMessage " + msg.getMsgId());
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            if (_log != null)
	            {
	              _log.writeLog("KMsgConnectionAdapter", "listener " + listener);
	            }
	            Log.d("KMsgConnectionAdapter", "listener " + listener);
	            listener.NewMessage(msg, isPush);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Returns true only when a message was fetched and NewMessage reported success; a missing
	   * item, a failed certification check, an unknown message id or an unhandled receive type all
	   * return false. When logging is on, msgKid and mAppItem are read by the first log line, so
	   * both must be non-null.
	   */
	  public boolean NewMessageCome(long msgId, KID msgKid)
	  {
	    boolean bRet = false;
	    if (_log != null)
	    {
	      _log.writeLog("KMsgConnectionAdapter", "NewMessageCome " + msgId + " msgkid=" + msgKid.debugString() + " mAppItem.mKid=" + this.mAppItem.mKid);
	    }
	    if ((this.mAppItem != null) && 
	      (_log != null)) {
	      _log.writeLog("KMsgConnectionAdapter", "NewMessageCome isMessageCerified " + this.mAppItem.isMessageCerified() + " " + this.mAppItem.getMsgReciveType());
	    }
	    if (this.mAppItem != null) {
	      if (this.mAppItem.isMessageCerified()) {
	        // The receive type decides delivery: 0 fetches and delivers as non-push, 1 fetches
	        // only if isCanSend accepts msgKid, and 2 fetches and delivers with isPush true. Any
	        // other value delivers nothing. Example: with type 1 and isCanSend returning false,
	        // the break skips recvMsg and false is returned.
	        switch (this.mAppItem.getMsgReciveType()) {
	        case 0:
	          // A null from recvMsg is only logged, which leaves the result false.
	          KMessage kmsg = (KMessage)this.mAdaptee.recvMsg(msgId);
	          if (kmsg == null) {
	            if (_log != null)
	            {
	              _log.writeLog("KMsgConnectionAdapter", "MssageId Can't find" + msgId);
	            }
	          }
	          else {
	            Log.d("KMsgConnectionAdapter", "kmsg time = " + kmsg.m_msgTime);
	            if (_log != null) {
	              _log.writeLog("KMsgConnectionAdapter", "MSG_RECIEVE_TYPE_ALL kmsg time = " + kmsg.m_msgTime + " " + kmsg.getSrcKid() + " " + kmsg.getDesKid() + " " + kmsg.getMsgBody());
	            }
	            bRet = NewMessage(kmsg, false);
	          }
	          break;
	        case 1:
	          if (_log != null) {
	            _log.writeLog("KMsgConnectionAdapter", "NewMessageCome this.mAppItem.isCanSend(kid) " + this.mAppItem.isCanSend(msgKid));
	          }
	          // This break leaves the whole switch, so a rejected kid never triggers a fetch.
	          if (!this.mAppItem.isCanSend(msgKid)) break;
	          // kmsg declared under case 0 is still in scope here because a switch body is a
	          // single block; each case assigns it before reading it.
	          kmsg = (KMessage)this.mAdaptee.recvMsg(msgId);
	          if (kmsg == null) {
	            if (_log != null)
	            {
	              _log.writeLog("KMsgConnectionAdapter", "MssageId Can't find" + msgId);
	            }
	          }
	          else {
	            if (_log != null)
	              _log.writeLog("KMsgConnectionAdapter", "MSG_RECIEVE_TYPE_USER kmsg time = " + kmsg.m_msgTime + " " + kmsg.getSrcKid() + " " + kmsg.getDesKid() + " " + kmsg.getMsgBody());
	            bRet = NewMessage(kmsg, false);
	          }
	          break;
	        case 2:
	          kmsg = (KMessage)this.mAdaptee.recvMsg(msgId);
	          if (kmsg == null) {
	            if (_log != null)
	            {
	              _log.writeLog("KMsgConnectionAdapter", "MssageId Can't find" + msgId);
	            }
	          }
	          else {
	            Log.d("KMsgConnectionAdapter", "kmsg time = " + kmsg.m_msgTime);
	            if (_log != null) {
	              _log.writeLog("KMsgConnectionAdapter", "MSG_RECIEVE_TYPE_PUSH kmsg time = " + kmsg.m_msgTime + " " + kmsg.getSrcKid() + " " + kmsg.getDesKid() + " " + kmsg.getMsgBody());
	            }
	            bRet = NewMessage(kmsg, true);
	          }
	        }
	      }
	    }

	    return bRet;
	  }

	  /**
	   * Passes the uiId, rdid and message id trio to each listener's setMsgId, using the same
	   * result rules as GroupLeaveMsgIn.
	   */
	  public boolean bindMsgId(int uiId, long rdid, long messageId)
	  {
	    boolean bRet = true;
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.setMsgId(uiId, rdid, messageId);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	            bRet = false;
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	    return bRet;
	  }

	  /**
	   * Void fan-out: failures are only logged, so the caller cannot tell whether any listener
	   * received the new state.
	   */
	  public void ConnectStateChange(int state, int reason, String mtext)
	  {
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.ConnectStateChange(state, reason, mtext);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	  }

	  /**
	   * Upgrade notice with the same void, log-only failure handling as ConnectStateChange.
	   */
	  public void KMsgUpgrade(int state, String url, String mtext)
	  {
	    int N = this.mRemoteConnListeners.beginBroadcast();
	    for (int i = 0; i < N; i++)
	      try {
	        IKMsgConnectionListener listener = (IKMsgConnectionListener)this.mRemoteConnListeners
	          .getBroadcastItem(i);
	        if (listener != null)
	          try {
	            listener.KMsgUpgrade(state, url, mtext);
	          }
	          catch (RemoteException ex)
	          {
	            Log.w("KMsgConnectionAdapter", "Error while triggering remote connection listeners", ex);
	          }
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	        break;
	      }
	    this.mRemoteConnListeners.finishBroadcast();
	  }
}
