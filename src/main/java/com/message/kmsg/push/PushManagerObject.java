/*
 * Bridges incoming messages from the connection to the host service and to remote listeners, and
 * passes outgoing server messages and state changes back to the connection. The constructor
 * registers this object with the connection as its ConnectMsgListener. NewMessageCome drops
 * duplicates via storage, rejects senders whose app id differs from the connection's, then runs
 * deliver/processMessage, which notifies the service and broadcasts to every registered
 * IMessageListener. It then saves the message with state 30 and reports that state to the server.
 * Several callbacks are empty or simply return false.
 */
package com.message.kmsg.push;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.net.KMsgConnection;
import com.message.service.KMsgService;
import com.message.service.aidl.IMessageListener;
import com.message.service.aidl.IPush;
import com.message.storage.ChatMessageStorage;
import com.message.uidata.Chat;
import com.message.uidata.ChatManagerListener;
import com.message.uidata.ConnectMsgListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PushManagerObject extends IPush.Stub implements
		ConnectMsgListener {
	private final static String TAG = "PushManagerObject";
	/**
	 * Set once in the constructor; supplies the user kid and app id and carries every outgoing
	 * message and state.
	 */
	private KMsgConnection connection = null;
	/**
	 * Fallback store used by NewMessageCome when ChatMessageStorage.getInstance(null) yields null;
	 * sendMessageState uses only this field.
	 */
	ChatMessageStorage chatMessageStorage = null;
	KMsgService mService = null;
	ZLog _log = null;
	private static long id = 0;
	/**
	 * Listeners from other processes, keyed by their binder, so registering the same listener
	 * again keeps one entry.
	 */
	private final RemoteCallbackList<IMessageListener> mRemoteListeners = new RemoteCallbackList<IMessageListener>();

	public PushManagerObject(KMsgConnection connection, KMsgService service) {
		super();
		this.connection = connection;
		mService = service;
		// Registering here means the connection can call back into this object as soon as it is
		// built.
		this.connection.addMessageListener(this);
		_log = ZLog.getDefaultLog(null);
	}

	public void addMessageListener(IMessageListener listen) {
		if (listen != null) {
			mRemoteListeners.register(listen);
		}
	}

	public void removeMessageListener(IMessageListener listen) {
		if (listen != null) {
			mRemoteListeners.unregister(listen);
		}
	}

	public void setChatMessageStorage(ChatMessageStorage store) {
		this.chatMessageStorage = store;
	}

	/**
	 * The callbacks from here through GroupMsgCount do nothing; the two group ones always return
	 * false.
	 */
	@Override
	public void MsgStateChange(long msgId, int uiid, int msgState) {
	}

	@Override
	public void AttachUpLoad(int uiid, int serv4id, String url, String attach) {
	}

	@Override
	public void BindMsgId(int uiid, long msgid, long msgtime) {
	}

	@Override
	public boolean GroupMsgCome(GroupMsgList msgs, int offset) {
		return false;
	}

	@Override
	public boolean GroupMsgCount(int groupId, int offset) {
		return false;
	}

	// 对消息分发
	void deliver(KMessage message) {
		processMessage(message);
	}

	/**
	 * Reads the label of the service's own package through the PackageManager.
	 */
	public String getApplicationName() {

		PackageManager pm = null;
		ApplicationInfo ai = null;
		try {
			pm = mService.getApplicationContext().getPackageManager();
			ai = pm.getApplicationInfo(mService.getApplication()
					.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			ai = null;
		}
		String applicationName = (String) pm.getApplicationLabel(ai);

		return applicationName;
	}

	private void notifyNewMessage(KMessage kmsg) {
		mService.notifyNewMessage(kmsg);
	}

	public void processMessage(KMessage message) {
		// Notifies the service only when the body is non-null; any exception there is logged and
		// the broadcast below still runs.
		try {
			String body = message.getMsgBody();
			if (body != null)
				notifyNewMessage(message);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		{
			System.out.println("begin processMessage beginBroadcast");
			if (_log != null)
				_log.writeLog(TAG, "begin processMessage beginBroadcast");
			// beginBroadcast takes a snapshot and returns its size; it must be paired with
			// finishBroadcast below before another broadcast can begin.
			int N = mRemoteListeners.beginBroadcast();

			for (int i = 0; i < N; i++) {
				try {
					IMessageListener listener = mRemoteListeners
							.getBroadcastItem(i);
					if (listener != null) {
						try {
							// The first argument is always null; listeners get only the message.
							listener.processMessage(null, message);
						} catch (RemoteException e) {
							if (_log != null)
								_log.writeLog(TAG,
										"Error while diffusing message to listener" + e.toString());
							Log.w(TAG,
									"Error while diffusing message to listener",
									e);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any other exception stops delivery to the remaining listeners, but
					// finishBroadcast still runs after the loop.
					break;
				}
			}
			mRemoteListeners.finishBroadcast();
			System.out.println("end processMessage finishBroadcast");
			if (_log != null)
				_log.writeLog(TAG, "end processMessage finishBroadcast");
		}
	}

	@Override
	public boolean NewMessageCome(KMessage message, boolean pushdf) {

		if (_log != null)
			_log.writeLog(TAG,
					"NewMessageCome " + message.getSrcKid() + " "
							+ message.getDesKid() + " "
							+ message.getMsgBody());
		ChatMessageStorage store = ChatMessageStorage.getInstance(null);
		if (store == null)
			store = chatMessageStorage;

		if (store != null) {
			long msgId = message.getMsgId();
			int groupId = message.getGroupId();
			long msgtime = message.getMsgTime();
			// For sent-out messages the source kid is passed before the destination, otherwise the
			// reverse; a result of zero or less means the id was already recorded, so nothing is
			// delivered.
			long id = store.InserMsgIdCome(msgId, message.m_bSendOut ? message
					.getSrcKid() : message.getDesKid(),
					message.m_bSendOut ? message.getDesKid() : message
							.getSrcKid(), groupId, msgtime);
			if (id <= 0) {
				if (_log != null)
					_log.writeLog(TAG, "msgId is same " + message.getMsgId());
				return false;
			}
		}

		// The sender's kid is parsed so its app id can be compared with the connection's; on a
		// mismatch the message is neither delivered nor stored.
		String destkid = message.getSrcKid();
		KID kid = new KID(destkid);

		int myServ4Id = connection.getAppId4();

		if (myServ4Id != kid.getAppId4()) {
			if (_log != null)
				_log.writeLog(TAG,
						"error myKid.getAppId4() != kid.getAppId4() "
								+ myServ4Id + " " + kid.getAppId4());
			Log.d(TAG, "myKid.getAppId4() != kid.getAppId4() " + myServ4Id
					+ " " + kid.getAppId4());
			return false;
		} else {
			if (_log != null)
				_log.writeLog(TAG,
						"msgId is to " + kid.debugString() + " "
								+ message.getMsgBody());
		}
		
		if (destkid != null) {

			// Delivery happens before saving, so listeners see the message even if saving fails
			// and false is returned.
			deliver(message);
			// 保存数据库
			try {
				// Saved with state 30; the returned UI id is written back into the message and the
				// same state 30 is then sent to the server.
				int UIMsgId = store.saveMessage(message, false, "", 30);
				message.setUIMsgId(UIMsgId);

				connection.sendMessageState(message.getMsgId(), 30);
				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}


	public void clearData() {
	}

	public String getUserKid() {
		return connection.getUserKid();
	}

	private Set<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>();

	public void addChatListener(ChatManagerListener listener) {
	}

	public void removeChatListener(ChatManagerListener listener) {
	}

	public Collection<ChatManagerListener> getChatListeners() {
		// A read-only view; callers cannot change the set through it.
		return Collections.unmodifiableCollection(chatManagerListeners);
	}

	public void deliverMessage(Chat chat, KMessage message) {
		// The chat argument is ignored; only the message is delivered.
		deliver(message);

	}

	void sendMessage(Chat chat, KMessage message) throws RemoteException {
	}

	void sendServerMsg(Chat chat, ServerMessage message)
			throws RemoteException {
		// The source kid is always overwritten with the current user's kid before logging and
		// sending.
		String userKid = connection.getUserKid();
		message.setSrcKid(userKid);
		if (_log != null)
			_log.writeLog(TAG, "sendServerMsg cmd " + message.getCmd()
					+ " from:" + message.getSrcKid() + " to:"
					+ message.getDesKid() + " content:" + message.getMsgBody());
		Log.d(TAG, "sendServerMsg cmd " + message.getCmd() + " from:"
				+ message.getSrcKid() + " to:" + message.getDesKid()
				+ " content:" + message.getMsgBody());
		connection.SendServerMessage(message);
	}

	@Override
	public void sendMessageState(long msgId, int messageState)
			throws RemoteException {
		if (_log != null)
			_log.writeLog(TAG, "sendMessageState msgId " + msgId + " state:"
					+ messageState);
		Log.d(TAG, "sendMessageState msgId " + msgId + " state:" + messageState);
		// Local storage is updated by server message id first, then the state is forwarded to the
		// server.
		chatMessageStorage.updateMessageStatusByServerMsgId(msgId,
				messageState);
		connection.sendMessageState(msgId, messageState);
	}
}
