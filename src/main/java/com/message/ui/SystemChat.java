/*
 * Keeps one process-wide helper that binds to the messaging service, listens for incoming messages
 * and turns friend-request and friend-reply messages into database rows, toasts and broadcasts.
 * startListener registers a connection listener and a broadcast receiver, then binds the service.
 * onServiceConnected gets the chat manager, attaches the listeners, opens a chat with the contact
 * found for the request-channel kid, and replays stored messages newer than the saved row id.
 * Incoming and replayed messages both go through dealAddFriendKmessage, which posts them to
 * mHandler so database and UI work runs on the handler's thread. Outgoing requests and replies are
 * saved locally first and sent only when storage returns a positive id.
 */
package com.message.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.data.ReturnMessage;
import com.message.data.ReturnMessageJson;
import com.message.kmsg.ConnectKMsgObject;
import com.message.kmsg.KMsgBroadcastReceiver;
import com.message.net.AgentRequestListener;
import com.message.net.ConnectListener;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.ui.activity.MainActivity;
import com.message.ui.fragment.ContactsFragment;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonUserSimpleInfo;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemChat {
	private static final String TAG = "Chat";
	/**
	 * Cleared by stopListener, so the next getInstance builds a fresh object with new listeners
	 * and a new handler.
	 */
	private static SystemChat instance = null;
	ChatMessageStorage chatMessageStorage = null;
	/**
	 * Set from the application object when the first instance is created, and never changed after
	 * that.
	 */
	private static Context context; // 应用上下文
	private IChatManager mChatManager; // 服务器的聊天服务
	private IChat mChat; // 服务器的聊天会话
	private Contact mContact; // 聊天对象

	/**
	 * Read once when the instance is created; onServiceConnected uses it as the KID of the contact
	 * to open a chat with.
	 */
	private static String kidString = null;

	/**
	 * True only while a bindService call that returned true has not been undone; it stops a second
	 * bind and guards the unbind.
	 */
	private boolean mBinded; // 是否绑定消息服务
	private final IChatManagerListener mChatManagerListener = new ChatManagerListener(); // 监听是否建立会话
	private IMessageListener mMessageListener; // 监听服务器发过来的消息
	private OnChatMessageListener mChatMessageListener; // 监听服务器发给客户端的消息

	private MyConnectListener myConnectListener = new MyConnectListener(); // 监听服务器连接的状态、断线、权限是否通过

	private final ServiceConnection mConn = new KMsgChatServiceConnection(); // 绑定服务器消息时使用
	/**
	 * Set when the service connects and cleared when it disconnects; AuthEnd fetches the chat
	 * manager again only while this is non-null.
	 */
	IKMsgFacade mAdapter;
	private final KMsgBroadcastReceiver mBroadcastReceiver = new KMsgBroadcastReceiver(); // 监听连接关闭的广播

	/**
	 * The context and kid are captured only on the call that creates the instance, so later calls
	 * reuse the values from that moment.
	 */
	public static synchronized SystemChat getInstance() {

		if (instance == null) {
			instance = new SystemChat();
			context = BaseApplication.getInstance();
			kidString = BaseApplication.getInstance()
					.getRequestDataChannelKid().toString();
		}
		return instance;
	}

	/**
	 * Builds new message listeners on each call. The service is bound only when the user cache is
	 * usable and nothing is bound yet; otherwise just the connection listener and the receiver are
	 * registered.
	 */
	public void startListener() {
		mMessageListener = new OnMessageListener();
		mChatMessageListener = new OnChatMessageListener();
		ConnectKMsgObject kmsgObject = BaseApplication.getInstance()
				.getConnectKMsgObject();

		kmsgObject.SetUIConnectListener(myConnectListener);
		context.registerReceiver(mBroadcastReceiver, new IntentFilter(
				"KMessageConnectionClosed"));
		chatMessageStorage = ChatMessageStorage.getInstance(context);
		if (kmsgObject.userCacheCanUse() && !mBinded) {
			Intent it = ConnectKMsgObject.getKmsgServiceIntent();
			// Falls back to a plain action intent when the connect object supplies no service
			// intent.
			if (it == null) {
				it = new Intent();
				it.setAction("com.message.service.KMsgService");
			}
			mBinded = context.bindService(it, mConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Teardown order is: unregister the receiver, detach listeners from the chat and then from the
	 * manager, unbind, and clear the references. A RemoteException from the chat calls skips the
	 * manager removals.
	 */
	public void stopListener() {
		Log.i(TAG, "---------onDestroy");
		try {
			context.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		try {
			// Close opened chat
			if (mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mChatMessageListener);
			}

			// Remove the chat creation listener
			if (mChatManager != null) {
				mChatManager.removeChatCreationListener(mChatManagerListener);
				mChatManager.removeMessageListener(mMessageListener);

			}

		} catch (RemoteException e) {
			// The service is dead, do nothing
			e.printStackTrace();
		}

		// Unbinding only when the bind succeeded avoids unbinding a connection the system never
		// registered.
		if (mBinded) {
			context.unbindService(mConn);
			mBinded = false;
		}

		// Clean chat data
		mChat = null;
		mChatManager = null;
		instance = null;
	}

	/**
	 * Attached to the current chat only. processMessage returns false and only BindMsgId does
	 * anything, which is to log the ids.
	 */
	private class OnChatMessageListener extends IMessageListener.Stub {
		public OnChatMessageListener() {
			super();
		}

		public boolean processMessage(IChat chat, KMessage msg)
				throws RemoteException {

			return false;
		}

		public void BindMsgId(int uiId, long msgId, long time) {
			LogUtils.i(" uiId=" + uiId + ",  msgId=" + msgId + ",  time="
					+ time);

		}

		@Override
		public void AttachUpLoad(int uiid, int ver, String upUrl,
				String fileCrypt) {

		}

		@Override
		public void MsgStateChange(IChat chat, long realMsgId, int msgId,
				int state) {

		}
	}

	/**
	 * Registered on the chat manager for every incoming message. Binder calls arrive on a binder
	 * thread, so processMessage only classifies the message and leaves the real work to mHandler.
	 */
	private class OnMessageListener extends IMessageListener.Stub {
		public OnMessageListener() {
			super();
		}

		public boolean processMessage(IChat chat, KMessage msg)
				throws RemoteException {
			dealAddFriendKmessage(msg);
			return false;
		}

		public void BindMsgId(int uiId, long msgId, long time) {
			LogUtils.i(" uiId=" + uiId + ",  msgId=" + msgId + ",  time="
					+ time);

		}

		@Override
		public void AttachUpLoad(int uiid, int ver, String upUrl,
				String fileCrypt) {

		}

		@Override
		public void MsgStateChange(IChat chat, long realMsgId, int msgId,
				int state) {

		}

	}

	private class ChatManagerListener extends IChatManagerListener.Stub {

		public ChatManagerListener() {
			super();
		}

		/**
		 * Reacts only to chats created remotely. When the participant's KID matches mContact, that
		 * chat replaces the current one, is opened with the chat listener attached, and its
		 * notification is removed.
		 */
		public void chatCreated(IChat chat, boolean locally) {
			if (!locally) {
				try {
					String contactJid = mContact.getKID();
					String chatJid = chat.getParticipant().getKID();
					// Check if the chat corresponds to the current
					// chat
					if (chatJid.equals(contactJid)) {
						if (mChat != null) {
							mChat.setOpen(false);
							mChat.removeMessageListener(mChatMessageListener);
						}
						mChat = chat;
						mChat.setOpen(true);
						mChat.addMessageListener(mChatMessageListener);

						// Remove the notification of the new chat
						mChatManager.deleteChatNotification(mChat);
					}
				} catch (RemoteException ex) {
					Log.e(TAG,
							"A remote exception occurs during the creation of a chat",
							ex);
				}
			}
		}
	}

	private final class KMsgChatServiceConnection implements ServiceConnection {

		public KMsgChatServiceConnection() {
		}

		/**
		 * Resolves the facade, then the chat manager, then the contact; a failed contact lookup is
		 * swallowed. When there is no manager, it hooks myConnectListener and asks the connect
		 * object to reconnect, so AuthEnd can fetch the manager later.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			try {
				mChatManager = mAdapter.getChatManager();
				try {
					mContact = mChatManager.getContact(kidString, 0);
				} catch (Exception e) {
				}
				Log.d(TAG, "__________________get onServiceConnected mChatManager "
						+ mChatManager);
				if (mChatManager != null) {
					mChatManager.addChatCreationListener(mChatManagerListener);

					if (mContact != null) {
						changeCurrentChat(mContact);
					}
					mChatManager.addMessageListener(mMessageListener);
					// Runs after the manager listener is attached, so stored messages are replayed
					// once live delivery is already wired up.
					GetLocalRequest();
				} else {

					ConnectKMsgObject kmsgObject = ConnectKMsgObject
							.getInstance(null);
					if (kmsgObject != null) {
						Log.d(TAG, "__________________get kmsgObject reconnect");
						kmsgObject.SetUIConnectListener(myConnectListener);

						kmsgObject.Reconnect(null);
					}
				}

			} catch (RemoteException e) {

			}

		}

		/**
		 * Only the chat creation listener is removed here, and mChatManager keeps its reference
		 * until stopListener clears it.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mAdapter = null;
			try {
				if (mChatManager != null) {
					mChatManager
							.removeChatCreationListener(mChatManagerListener);
				}
			} catch (RemoteException e) {
				// The service is dead, do nothing
			}

		}

	}

	/**
	 * Of these callbacks, only AuthEnd does anything.
	 */
	class MyConnectListener implements ConnectListener {

		public MyConnectListener() {
			super();
		}

		@Override
		public void NetStateChange(int state) {

		}

		@Override
		public void KMsgStateChange(int state) {

		}

		@Override
		public void LoginEnd(int endType, String uName, String kid,
				String sessionKey, String type, long ruid) {

		}

		/**
		 * Runs after authentication whatever the value of bSuccess. It fetches the chat manager
		 * again, adds the creation listener and reopens the chat for mContact, and it prints any
		 * failure.
		 */
		@Override
		public void AuthEnd(boolean bSuccess, String kid) {
			Log.d(TAG, " AuthEnd = ");

			if (mAdapter != null) {

				try {
					mChatManager = mAdapter.getChatManager();
					if (mChatManager != null) {
						mChatManager
								.addChatCreationListener(mChatManagerListener);
						changeCurrentChat(mContact);

					}
					Log.d(TAG, "mMessagesListAdapter Notfiy = ");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void KMsgUpgrade(int upgradeType, String url, String UpgradeNotes) {

		}

	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that built this object. Code 0 is an incoming request, 1 is a reply to a request, and 2
	 * shows a toast for a name.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 0:
				// The body must hold authInfo. If it is missing, the outer catch takes the
				// JSONException and nothing is stored for the message.
				KMessage kMessage = (KMessage) bundle
						.getParcelable("returnMessage");
				ReturnMessage returnMessage = ReturnMessage
						.FormatReturnMessage(kMessage);

				try {
					JSONObject jsonObject = new JSONObject(
							returnMessage.getMsgBody());
					long sendUserId = returnMessage.getSendId();
					long receiveUserId = returnMessage.getReceiveId();
					String authInfo = jsonObject.getString("authInfo");
					int type = returnMessage.getOperateType();
					String result = returnMessage.getMsgReturnResult();
					final AddFriendRequest addFriendRequest = new AddFriendRequest();
					addFriendRequest.setSendUserId(sendUserId);
					addFriendRequest.setReceiveUserId(receiveUserId);
					addFriendRequest.setAuthInfo(authInfo);
					addFriendRequest.setType(type);
					addFriendRequest.setResult(result);
					addFriendRequest
							.setOperationId(returnMessage.getOperationId());
					addFriendRequest.setMsgId(returnMessage.msgId);
					// "1" is the accept value that sendAddFriendMessage pairs with the first
					// option. An accepted request also stores the local friendship note.
					if (result.equals("1")) {
						SaveAddFirendNote(receiveUserId, sendUserId);// 存储已成为好友的提示消息
					}

					// Looks up an existing row for the same sender and receiver pair and copies
					// its _Id, so saveOrUpdate overwrites that row and each pair keeps a single
					// request row.
					try {
						AddFriendRequest mDBAddFriendRequest = BaseApplication
								.getDataBaseUtils()
								.findFirst(
										Selector.from(AddFriendRequest.class)
												.where("sendUserId", "=",
														sendUserId)
												.and("receiveUserId", "=",
														receiveUserId));
						if (mDBAddFriendRequest == null) {
							BaseApplication.getDataBaseUtils().saveOrUpdate(
									addFriendRequest);
						} else {
							addFriendRequest.set_Id(mDBAddFriendRequest
									.get_Id());
							BaseApplication.getDataBaseUtils().saveOrUpdate(
									addFriendRequest);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {

						// A sender already known locally is handled at once; an unknown sender is
						// fetched over the network, and dealFriendRequest then runs later from
						// that callback.
						UserSimpleInfo mDBUserSimpleInfo = BaseApplication
								.getDataBaseUtils().findFirst(
										Selector.from(UserSimpleInfo.class)
												.where("txid", "=", sendUserId));
						if (mDBUserSimpleInfo != null) {
							if (result.equals("1")) {// 更新用户表的好友状态为好友
								// Sets the friend flag to 0 only when the result is "1".
								mDBUserSimpleInfo.setIsFriend(0);
								BaseApplication.getDataBaseUtils().saveOrUpdate(
										mDBUserSimpleInfo);
							}

							dealFriendRequest(mDBUserSimpleInfo,
									addFriendRequest);

						} else {
							loadUserInfo(sendUserId, addFriendRequest);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			// The reply JSON must hold sendId, receiveId and msgReturnResult. The
			// "AddFriendResponeAction" broadcast is sent after every reply that parses, accepted
			// or not.
			case 1:
				String result = bundle.getString("result");
				try {
					JSONObject jsonObject = new JSONObject(result);
					long sendUserId = jsonObject.getLong("sendId");
					long receiveUserId = jsonObject.getLong("receiveId");
					String msgReturnResult = jsonObject
							.getString("msgReturnResult");
					if ("1".equals(msgReturnResult)) {
						SaveAddFirendNote(sendUserId, receiveUserId);// 存储已成为好友的提示消息
						AddFriend(sendUserId, receiveUserId);
						// The toast text depends on which side of the pair the current user is. A
						// user who is neither side gets the note and flag updates but no toast and
						// no clear_notice broadcast.
						if (BaseApplication.getInstance().getCommunicationId() == sendUserId) {
							ToastUtil.makeText(context, "对方已经同意添加你为好友",
									Toast.LENGTH_SHORT);
							context.sendBroadcast(new Intent("clear_notice"));
						} else if (BaseApplication.getInstance()
								.getCommunicationId() == receiveUserId) {
							ToastUtil.makeText(context, "已经成功建立好友关系",
									Toast.LENGTH_SHORT);
							context.sendBroadcast(new Intent("clear_notice"));
						}
					}
					Intent intent = new Intent("AddFriendResponeAction");
					context.sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String name = bundle.getString("name");
				ToastUtil.makeText(context, name + "添加你为好友", Toast.LENGTH_SHORT);
				break;
			default:

				break;
			}
		};
	};



	/**
	 * The key has the current user's kid in front, so each account keeps its own replay position;
	 * commit writes it synchronously.
	 */
	private void setLastRowId(int rowId) {
		String myKid = BaseApplication.getInstance().getUserKid();

		BaseApplication.getInstance().getSharedPreferences().edit()
				.putInt(myKid + "lastRowId", rowId).commit();
	}

	/**
	 * Defaults to 0, so the first replay passes on every stored message with a row id above 0.
	 */
	private int getLastRowId() {
		String myKid = BaseApplication.getInstance().getUserKid();
		return BaseApplication.getInstance().getSharedPreferences()
				.getInt(myKid + "lastRowId", 0);
	}

	/**
	 * Replays stored messages with a row id above the saved one. Each type 14 or 15 message moves
	 * the saved id to its own UI id. Example: saved id 40, rows 41 to 43 returned, and row 43 is
	 * type 14, so the saved id ends at 43. Other types leave the id unchanged.
	 */
	public void GetLocalRequest() {// 从本地数据库获取最新的消息

		int lastRowId = getLastRowId();
		String myKid = BaseApplication.getInstance().getUserKid();
		List<KMessage> listKmessage = chatMessageStorage
				.loadMessagesGreaterThanRowId(myKid, lastRowId);
		if (listKmessage != null) {
			for (int i = 0; i < listKmessage.size(); i++) {
				dealAddFriendKmessage(listKmessage.get(i));
			}

		}

	}

	/**
	 * Detaches the listener from the old chat. An existing chat is reused and left closed, while a
	 * newly created chat is opened. The contact is then fetched again, and the passed contact is
	 * kept when the lookup returns null.
	 */
	private void changeCurrentChat(Contact contact) throws RemoteException {
		// Close the previous chat
		if (mChat != null) {
			mChat.setOpen(false);
			mChat.removeMessageListener(mChatMessageListener);
		}

		// Set the new one
		mChat = mChatManager.getChat(contact);
		if (mChat != null) {
			mChat.setOpen(false);
			mChat.addMessageListener(mChatMessageListener);
			mChatManager.deleteChatNotification(mChat);
		} else {
			// Creation uses the field mContact, not the contact parameter.
			mChat = mChatManager.createChat(mContact, mChatMessageListener);
			mChat.setOpen(true);
		}

		mContact = mChatManager.getContact(contact.getKID(), 0);// 重新获取联系人信息
		if (mContact == null) {
			mContact = contact;
		}

	}

	/**
	 * A type 14 message with operate type 1 goes to handler code 0 as a parcelable. A type 15
	 * message whose body type is 1 goes to code 1 as its JSON text. Both types move the saved row
	 * id, a type 15 message even when its body fails to parse, and all other types are ignored.
	 */
	private void dealAddFriendKmessage(KMessage msg) {

		LogUtils.d("dealAddFriendKmessage--------------msg.m_Type="
				+ msg.m_Type);
		if (msg.m_Type == 14) {// 带操作的消息
			ReturnMessage mReturnMessage = ReturnMessage
					.FormatReturnMessage(msg);
			if (mReturnMessage.getOperateType() == 1) {// 添加好友请求

				Bundle bundle = new Bundle();
				bundle.putParcelable("returnMessage", msg);
				Message message = mHandler.obtainMessage();
				message.what = 0;
				message.setData(bundle);
				message.sendToTarget();
			}
			setLastRowId(msg.m_UIMsgId);
		} else if (msg.m_Type == 15) {// 操作结果的回复

			try {
				JSONObject jsonObject = new JSONObject(msg.getMsgBody());
				int type = jsonObject.getInt("type");
				if (type == 1) {// 添加好友请求的回复
					Bundle bundle = new Bundle();
					bundle.putString("result", jsonObject.toString());
					Message message = mHandler.obtainMessage();
					message.what = 1;
					message.setData(bundle);
					message.sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setLastRowId(msg.m_UIMsgId);
		}

	}

	/**
	 * Sends the accept or reject answer for a stored request. An empty result returns at once. The
	 * reply is saved locally first, and only with a positive id is the original request body
	 * updated, the reply sent, and the note stored on acceptance. Every failure is logged.
	 */
	public void sendMsgReturnResult(long msgId, String resultString,
			long operationId, long sendUserId, long receiveUserId) {// 回复是否添加好友的消息

		int operateType = 1;

		if (TextUtils.isEmpty(resultString)) {
			return;
		}
		KMessage msgToSend = null;
		msgToSend = KMessage
				.createKMsg(15);

		// A non-zero group id addresses the group; otherwise the reply goes to the contact's KID.
		if (mContact.getGroupId() != 0) {
			msgToSend.setGroupId(mContact.getGroupId());
		} else {
			msgToSend.setDesKid(mContact.getKID());
		}
		msgToSend.setEnryptType(0);

		String resultJson = ReturnMessageJson.CreateReturnMsgResult(
				operationId, resultString, sendUserId, receiveUserId,
				operateType);
		msgToSend.setMsgBody(resultJson);
		try {
			// The reply takes the original request's message id, so it is linked to the request
			// found by its server id.
			KMessage msg = chatMessageStorage.loadMessageByServerMsgid(msgId);
			String kidStr = mChatManager.getUserKid();
			msgToSend.setSrcKid(kidStr);
			msgToSend.setMsgId(msg.m_msgId);
			int uiid = chatMessageStorage.saveMessage(msgToSend, true, "", 0);
			if (uiid > 0) {
				setLastRowId(uiid);
				msgToSend.setUIMsgId(uiid);
				try {
					JSONObject sourceJsonObject = new JSONObject(
							msg.getMsgBody());
					// Copies the generated msgReturnResult into the stored request's body, so
					// reloading the request shows the decision already made.
					sourceJsonObject.put("msgReturnResult",
							new JSONObject(resultJson)
									.get("msgReturnResult"));
					chatMessageStorage.updateMessageBody(
							msg.m_UIMsgId,
							sourceJsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mChat.sendMessage(msgToSend);
				if ("1".equals(resultString)) {
					SaveAddFirendNote(receiveUserId, sendUserId);// 存储已成为好友的提示消息
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * When the current user is the sender, the receiver's user row and all group-member rows with
	 * that txid get the flag 0. When the current user is the receiver, only the sender's user row
	 * changes. When the user is neither, nothing changes.
	 */
	public void AddFriend(long sendUserTxId, long receiveUserTxId) {

		if (BaseApplication.getInstance().getCommunicationId() == sendUserTxId) {
			UserSimpleInfo mDBUserSimpleInfo;
			try {
				mDBUserSimpleInfo = BaseApplication.getDataBaseUtils()
						.findFirst(
								Selector.from(UserSimpleInfo.class).where(
										"txid", "=", receiveUserTxId));
				if (mDBUserSimpleInfo != null) {
					mDBUserSimpleInfo.setIsFriend(0);
					BaseApplication.getDataBaseUtils().saveOrUpdate(
							mDBUserSimpleInfo);
				}
				List<GroupUser> mDBGroupUserList = BaseApplication
						.getDataBaseUtils().findAll(
								Selector.from(GroupUser.class).where("txid",
										"=", receiveUserTxId));
				if (mDBGroupUserList != null) {
					for (GroupUser mDBGroupUser : mDBGroupUserList) {
						mDBGroupUser.setIsFriend(0);
						BaseApplication.getDataBaseUtils().saveOrUpdate(
								mDBGroupUser);
					}
				}

			} catch (DbException e) {
				e.printStackTrace();
			}

		} else if (BaseApplication.getInstance().getCommunicationId() == receiveUserTxId) {

			try {
				UserSimpleInfo mDBUserSimpleInfo = BaseApplication
						.getDataBaseUtils().findFirst(
								Selector.from(UserSimpleInfo.class).where(
										"txid", "=", sendUserTxId));
				if (mDBUserSimpleInfo != null) {
					mDBUserSimpleInfo.setIsFriend(0);
					BaseApplication.getDataBaseUtils().saveOrUpdate(
							mDBUserSimpleInfo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns early without a contact. The body carries cmd, authInfo and sessionKey along with
	 * two labelled options. A chat is created only when none exists, and the message is sent only
	 * after a positive local save id.
	 */
	public void sendAddFriendMessage(long sendUserTxId, long receiveUserTxId,
			String sessionKey, String authInfo) {// 发送添加好友的消息
		if (mContact == null) {
			return;
		}
		JSONObject msgJSONObject = null;
		try {
			msgJSONObject = new JSONObject();
			msgJSONObject.put("cmd", "adduser_name");
			msgJSONObject.put("authInfo", authInfo);
			msgJSONObject.put("sessionKey", sessionKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Labels and values pair by index: the first label maps to "1", which the handler treats
		// as accepted, and the second maps to "2".
		String[] show = { "接受", "拒绝" };
		String[] data = { "1", "2" };
		int operateType = 1;
		String returnMsgBody = ReturnMessageJson.CreateReturnMsg(msgJSONObject,
				operateType, show, data, sendUserTxId, receiveUserTxId);

		if (mContact == null || TextUtils.isEmpty(returnMsgBody)) {

			return;
		}
		// Send the add-friend request message
		KMessage msgToSend = null;
		msgToSend = KMessage
				.createKMsg(14);

		msgToSend.setDesKid(mContact.getKID());
		msgToSend.setEnryptType(0);
		msgToSend.setMsgBody(returnMsgBody);
		try {
			String kidStr = mChatManager.getUserKid();
			msgToSend.setSrcKid(kidStr);
			int uiid = -1;
			uiid = chatMessageStorage.saveMessage(msgToSend, true, "", 0);

			if (uiid > 0) {
				setLastRowId(uiid);
				msgToSend.setUIMsgId(uiid);
				if (mChat == null) {
					mChat = mChatManager.createChat(mContact,
							mChatMessageListener);
					mChat.setOpen(true);
				}
				mChat.sendMessage(msgToSend);

			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Asks for the user's profile over the network. Only state 0 with status "0" in the parsed
	 * reply leads to dealFriendRequest, and every parse failure is printed.
	 */
	public void loadUserInfo(long userTXId, final AddFriendRequest addFriendRequest) {

		RequestHelper.getInstance().getTxidUserInfo(
				BaseApplication.getInstance().getUserId_2(),
				BaseApplication.getInstance().getSessionKey(), userTXId,
				new AgentRequestListener() {
					@Override
					public boolean AgentRequestResultCome(int appId, String kid,
							int state, String resultString) {
						LogUtils.i(resultString);
						if (state == 0) {
							try {
								JsonUserSimpleInfo jsonUserSimpleInfo = JSON
										.parseObject(resultString,
												JsonUserSimpleInfo.class);
								if (jsonUserSimpleInfo.getStatus()
										.equalsIgnoreCase("0")) {

									dealFriendRequest(
											jsonUserSimpleInfo.getUsersimpleinfo(), addFriendRequest);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				});
	}

	/**
	 * Shows the name toast only when the request has a non-empty result. It upserts the profile by
	 * txid, copying any existing row id, then broadcasts "adduser_name" and raises the new-notice
	 * flags while the contacts fragment is not yet initialized.
	 */
	private void dealFriendRequest(UserSimpleInfo userSimpleInfo, AddFriendRequest addFriendRequest) {

			if (!TextUtils.isEmpty(addFriendRequest.getResult())) {
			
			Bundle bundle = new Bundle();
			bundle.putString("name", userSimpleInfo.getName());
			Message message = mHandler.obtainMessage();
			message.what = 2;
			message.setData(bundle);
			message.sendToTarget();
		}

		
		try {
			UserSimpleInfo mDBUserSimpleInfo = BaseApplication
					.getDataBaseUtils().findFirst(
 Selector.from(UserSimpleInfo.class)
 .where("txid", "=", userSimpleInfo.getTxid()));
			if (mDBUserSimpleInfo != null) {
				userSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
			} 

			BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);

		} catch (Exception e) {
	e.printStackTrace();
}

		Intent intent = new Intent("adduser_name");
		context.sendBroadcast(intent);

		 if (!ContactsFragment.isInit) {
			MainActivity.isNewNotice = true;
			ContactsFragment.isNewNotice = true;
			 

		}
	}

	/**
	 * Builds a type 16 message between the two users, with each KID made from the app id, the user
	 * id and 0. It is only saved to local storage and never sent through a chat.
	 */
	private void SaveAddFirendNote(long sendUserId, long receiveUserId) {
		KMessage msgToSend = null;
		msgToSend = KMessage
				.createKMsg(16);
		msgToSend.setDesKid(new KID(BaseApplication.getInstance().getAppId(),
				receiveUserId, (short) 0).toString());
		msgToSend.setSrcKid(new KID(BaseApplication.getInstance().getAppId(),
				sendUserId, (short) 0).toString());

		// Uses the message's creation time as its id, since no server id exists for a note created
		// locally.
		msgToSend.setMsgId(msgToSend.m_msgTime);
		msgToSend.setEnryptType(0);
		msgToSend.setMsgBody("我们已经是好友，现在可以开始聊天了");
		chatMessageStorage.saveMessage(msgToSend, true, "", 0);
	}
}
