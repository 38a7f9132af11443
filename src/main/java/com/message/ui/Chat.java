/*
 * Runs one conversation screen whose real work waits on the service binding. onCreate only reads
 * the extras, wires the views and calls bindService; the chat manager, the IChat, the list
 * adapter, the stored history and any pending forward are all set up in onServiceConnected.
 * Messages live in mListMessages, oldest first, which is shared with ChatMessagesListAdapter;
 * binder callbacks change it only through runnables posted to mHandler. Each message is keyed by
 * the row id that ChatMessageStorage.saveMessage returned, and find uses that id to apply server
 * ids and states. The selection used for forwarding and deleting lives in
 * ChatMessagesListAdapter's static idDeleting and deleteHash, which this screen resets on create,
 * on destroy and in endSelection.
 */
package com.message.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.dorbelor.pm.R;
import com.message.data.BaseMessage;
import com.message.data.TextMessage;
import com.message.kmsg.ConnectKMsgObject;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.ui.activity.BaseActivity;
import com.message.ui.activity.CreateChatActivity;
import com.message.ui.adapter.ChatMessagesListAdapter;
import com.message.ui.utils.ExpressionUtil;
import com.message.ui.utils.FileUtil;
import com.message.ui.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelnodor.BaseApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The chat screen of one conversation: a user (extra "kid", groupId 0) or a group (extra "groupId"),
 * or the conversation of a notification (Parcelable extra "contact"); title from "userName". It binds
 * the messaging client service as SystemChat and NewTypeActivity do, opens the conversation's IChat
 * (open while the screen is in front, which clears its unread count and its notification), shows the
 * stored messages in ChatMessagesListAdapter and sends text with expressions (codes f000-f107),
 * pictures and videos picked from files, voice held on a button, and the current location. Pictures,
 * voice and video are stored, queued in uploadReqTable and sent by the list's rows
 * (SendMediaMessageUtil). Closes on "CloseChatAction" naming this conversation.
 */
public class Chat extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "Chat";
	/**
	 * Request codes that tell the two picker results apart in onActivityResult: a picture is sent
	 * as type 2, a video as type 4.
	 */
	private static final int REQUEST_PICTURE = 1, REQUEST_VIDEO = 2;
	/** a date row is shown above a message that comes this long after the one before it */
	private static final long TIME_GAP = 5 * 60 * 1000;

	/**
	 * Obtained from the chat manager in onServiceConnected; it stays null until then.
	 */
	private Contact mContact;
	/**
	 * For a group this is "_" followed by the group id, the same key form
	 * ChatMessageStorage.loadMessageKid returns.
	 */
	private String mKid;
	private int mGroupId;
	/**
	 * Passed to EditGroupActivity; for a user chat it is derived from the KID when no extra
	 * supplies it.
	 */
	private long mOtherUserTxId;

	/**
	 * The service facade, not a list adapter; onServiceDisconnected clears only this field.
	 */
	private IKMsgFacade mAdapter;
	private IChatManager mChatManager;
	/**
	 * Null until the service connects or when createChat fails; send and setChatOpen check for
	 * null first.
	 */
	private IChat mChat;
	/**
	 * mResumed records whether the screen is in front, so that a chat which arrives after onResume
	 * is opened with the right state.
	 */
	private boolean mBinded, mResumed;
	/** what a forward (BaseApplication.setMessageForward) brought to this chat, sent once it is open */
	private List<BaseMessage> mForward;
	/**
	 * These are kept as fields so that onDestroy and chatCreated can remove the same listener
	 * instances they added.
	 */
	private final ServiceConnection mConn = new KMsgChatServiceConnection();
	private final IMessageListener mMessageListener = new OnMessageListener();
	private final IChatManagerListener mChatManagerListener = new ChatManagerListener();

	private ChatMessageStorage chatMessageStorage;
	private final List<BaseMessage> mListMessages = new ArrayList<BaseMessage>();
	/**
	 * Keyed by the UI id. send puts only types 2, 3 and 4 here and skips sendMessage for them, so
	 * those messages go out only through the adapter's rows.
	 */
	private final Hashtable<Integer, KMessage> uploadReqTable = new Hashtable<Integer, KMessage>();
	private ChatMessagesListAdapter mMessagesListAdapter;
	/** 0 forward, 1 delete: what the selection bar's confirm does */
	private int mSelectAction;

	private ListView mListView;
	private EditText mInput;
	private View mSelectBar, mInputBar, mMorePanel;
	private GridView mExpressionGrid;
	private TextView mSelectCount;
	private Button mSelectConfirm, mVoiceButton, mModeButton;
	private MediaRecorder mRecorder;
	private String mRecordPath;
	private long mRecordStart;

	/**
	 * Receives what codes 0 to 3 from the adapter, which gets this handler in its constructor, and
	 * also runs the posted binder callbacks.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // the adapter started a selection to forward
			case 1: // ... or to delete
				// The what values 0 and 1 serve directly as mSelectAction, which the confirm
				// button reads in onClick.
				mSelectAction = msg.what;
				mSelectConfirm.setText(msg.what == 0 ? "转发" : "删除");
				// The count comes from the adapter's static deleteHash, which holds the selected
				// UI ids.
				mSelectCount.setText("选中" + ChatMessagesListAdapter.deleteHash.size() + "个");
				mSelectBar.setVisibility(View.VISIBLE);
				mInputBar.setVisibility(View.GONE);
				mMorePanel.setVisibility(View.GONE);
				mExpressionGrid.setVisibility(View.GONE);
				break;
			case 2: // the adapter deleted one message
				int selectIndex = msg.getData().getInt("selectIndex");
				// The bounds check skips an index the shortened list no longer has; for example,
				// with 5 messages left, index 5 is ignored.
				if (selectIndex >= 0 && selectIndex < mListMessages.size()) {
					mListView.setSelection(selectIndex);
				}
				break;
			case 3: // a notice was opened: the notices auto-deletion marked go
				deleteSelected();
				break;
			}
		}
	};

	/** "CloseChatAction": the group (groupId) or the user's chat (groupId and kid) was deleted or cleared. */
	private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A group matches on its id alone. A user chat needs groupId 0 on both sides and an
			// equal kid, where TextUtils.equals also accepts two nulls. With mGroupId 0 and mKid
			// "a", an intent with groupId 0 and kid "a" closes the screen; one with groupId 7 does
			// not.
			int groupId = intent.getIntExtra("groupId", 0);
			String kid = intent.getStringExtra("kid");
			if (groupId == mGroupId && (groupId > 0 || TextUtils.equals(kid, mKid))) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_layout);
		Intent intent = getIntent();
		Contact contact = intent.getParcelableExtra("contact");
		// A notification's contact takes precedence over the plain extras.
		if (contact != null) {
			mKid = contact.getKID();
			mGroupId = contact.getGroupId();
		} else {
			mGroupId = intent.getIntExtra("groupId", 0);
			// Example: groupId 12 gives mKid "_12", and the kid extra is ignored.
			mKid = mGroupId > 0 ? "_" + mGroupId : intent.getStringExtra("kid");
		}
		mOtherUserTxId = intent.getLongExtra("chat_otherUserTxId", 0);
		// The id is derived from the KID only for a user chat, and only when no extra supplied it.
		if (mOtherUserTxId == 0 && mGroupId == 0 && mKid != null) {
			mOtherUserTxId = new KID(mKid).getUserId();
		}
		String userName = intent.getStringExtra("userName");
		((TextView) findViewById(R.id.topbar_title)).setText(userName == null ? "" : userName);

		mListView = (ListView) findViewById(R.id.chat_list);
		mInput = (EditText) findViewById(R.id.chat_input);
		mSelectBar = findViewById(R.id.chat_select_bar);
		mInputBar = findViewById(R.id.chat_input_bar);
		mMorePanel = findViewById(R.id.chat_more_panel);
		mExpressionGrid = (GridView) findViewById(R.id.chat_expression_grid);
		mSelectCount = (TextView) findViewById(R.id.chat_select_count);
		mSelectConfirm = (Button) findViewById(R.id.chat_select_confirm);
		mVoiceButton = (Button) findViewById(R.id.chat_voice);
		mModeButton = (Button) findViewById(R.id.chat_mode);
		// Every id listed here is handled in onClick below.
		int[] clickable = { R.id.leftButton, R.id.rightButton, R.id.chat_send, R.id.chat_mode, R.id.chat_expression,
				R.id.chat_more, R.id.chat_picture, R.id.chat_video, R.id.chat_location, R.id.chat_select_cancel,
				R.id.chat_select_confirm };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
		mVoiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN starts recording. ACTION_UP sends only when the finger lifts inside
				// the button's bounds; ACTION_CANCEL or a release outside drops the recording.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecording(event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= v.getWidth()
							&& event.getY() >= 0 && event.getY() <= v.getHeight());
				}
				// Consuming every event keeps the button receiving the later UP or CANCEL.
				return true;
			}
		});
		mExpressionGrid.setAdapter(new ExpressionAdapter());
		mExpressionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = (String) parent.getItemAtPosition(position);
				// getSelectionStart can be -1 when there is no cursor, so it is clamped to 0.
				int at = Math.max(mInput.getSelectionStart(), 0);
				// The code is inserted at the cursor and the whole text is rendered again so codes
				// become pictures. Example: "ab" with the cursor at 1 and code "f012" gives
				// "af012b", and the cursor moves to 5.
				String text = mInput.getText().insert(at, code).toString();
				mInput.setText(ExpressionUtil.getExpressionString(Chat.this, text, EXPRESSIONS));
				mInput.setSelection(at + code.length());
			}
		});

		// These static fields outlive any one screen, so a selection left by an earlier chat is
		// cleared.
		ChatMessagesListAdapter.idDeleting = false;
		ChatMessagesListAdapter.deleteHash.clear();
		// the forwarding screen empties its list when it closes, which may be before the service connects
		mForward = new ArrayList<BaseMessage>(BaseApplication.getInstance().getMessageForward());
		BaseApplication.getInstance().getMessageForward().clear();
		chatMessageStorage = BaseApplication.getInstance().getChatMessageStorage();
		// Unregistered in onDestroy.
		registerReceiver(mCloseReceiver, new IntentFilter("CloseChatAction"));

		Intent service = ConnectKMsgObject.getKmsgServiceIntent();
		// Falls back to an intent naming the service action when ConnectKMsgObject gives none.
		if (service == null) {
			service = new Intent();
			service.setAction("com.message.service.KMsgService");
		}
		// mBinded records whether the bind succeeded, so onDestroy unbinds only a bound
		// connection.
		mBinded = bindService(service, mConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// While mChat is still null this does nothing; onServiceConnected later calls
		// setChatOpen(mResumed) to cover that case.
		setChatOpen(true);
		loadBackground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
		setChatOpen(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCloseReceiver);
		// stopRecording(false) releases the recorder and deletes the unfinished file.
		if (mRecorder != null) {
			stopRecording(false);
		}
		// The chat is closed and the listeners removed before unbinding, so the service stops
		// delivering events to this screen.
		try {
			if (mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mMessageListener);
			}
			if (mChatManager != null) {
				mChatManager.removeChatCreationListener(mChatManagerListener);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "onDestroy", e);
		}
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}
		ChatMessagesListAdapter.idDeleting = false;
		ChatMessagesListAdapter.deleteHash.clear();
	}

	@Override
	public void onBackPressed() {
		// During a selection, Back ends the selection instead of leaving the screen.
		if (ChatMessagesListAdapter.idDeleting) {
			endSelection();
			return;
		}
		super.onBackPressed();
	}

	private void setChatOpen(boolean open) {
		try {
			if (mChat != null) {
				// mChatManager is set before any mChat is assigned, so it is non-null here.
				mChat.setOpen(open);
				if (open) {
					mChatManager.deleteChatNotification(mChat);
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "setOpen", e);
		}
	}

	/** The chat background the user chose, for this chat or for all chats (ChatBackgroundSettingActivity). */
	private void loadBackground() {
		BaseApplication app = BaseApplication.getInstance();
		long userId = BaseApplication.getUserId_2();
		// A shared background setting overrides the per-chat key; the preference stored under that
		// key holds the image's location.
		String key = app.isPublicChatBackground(userId, mKid, mGroupId) ? app.getPublicChatBackground(userId)
				: app.getChatBackground(userId, mKid, mGroupId);
		String uri = app.getSharedPreferences().getString(key, null);
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		if (uri.startsWith("/")) {
			uri = "file://" + uri;
		}
		ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			// The background changes only when loading completes; a failure or cancel leaves the
			// layout's default.
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				findViewById(R.id.chat_root).setBackgroundDrawable(new BitmapDrawable(getResources(), loadedImage));
			}

			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	// ------------------------------------------------------------------ the service

	private final class KMsgChatServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The order matters here. The adapter needs mContact and mChat; loadMessages calls
			// notifyDataSetChanged on that adapter; setChatOpen needs mChat; and sendForwarded
			// runs last because send uses both mChat and the adapter. If getChatManager returns
			// null, the screen stays empty.
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			try {
				mChatManager = mAdapter.getChatManager();
				if (mChatManager == null) {
					return;
				}
				mContact = mChatManager.getContact(mKid, mGroupId);
				mChatManager.addChatCreationListener(mChatManagerListener);
				mChat = mChatManager.createChat(mContact, mMessageListener);
				mMessagesListAdapter = new ChatMessagesListAdapter(Chat.this, mContact, mChat, mChatManager,
						chatMessageStorage, mListMessages, mChatManager.getUserKid(), uploadReqTable, mHandler,
						mSelectCount);
				mListView.setAdapter(mMessagesListAdapter);
				loadMessages();
				setChatOpen(mResumed);
				sendForwarded();
			} catch (RemoteException e) {
				Log.e(TAG, "onServiceConnected", e);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mAdapter = null;
		}
	}

	/** A chat for this conversation made anew on the service's side (after clearChats) replaces ours. */
	private class ChatManagerListener extends IChatManagerListener.Stub {
		public void chatCreated(final IChat chat, boolean createdLocally) {
			// Chats this side created are skipped; only one made by the service replaces ours.
			if (createdLocally) {
				return;
			}
			try {
				Contact c = chat.getParticipant();
				// Uses the same match rule as mCloseReceiver. The listener moves from the old chat
				// to the new one, and the open state is reapplied.
				if (c.getGroupId() == mGroupId && (mGroupId > 0 || TextUtils.equals(c.getKID(), mKid))) {
					if (mChat != null) {
						mChat.removeMessageListener(mMessageListener);
					}
					mChat = chat;
					mChat.addMessageListener(mMessageListener);
					setChatOpen(mResumed);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "chatCreated", e);
			}
		}
	}

	/** The service's events, on binder threads: each is carried over to the main thread. */
	private class OnMessageListener extends IMessageListener.Stub {
		public boolean processMessage(IChat chat, final KMessage msg) {
			mHandler.post(new Runnable() {
				public void run() {
					// toBaseMessage returns null for types the list does not show. The UI-id check
					// keeps a message that is already listed from appearing twice.
					BaseMessage m = toBaseMessage(msg);
					if (m != null && find(m.mUIId) == null) {
						add(m);
						mMessagesListAdapter.notifyDataSetChanged();
					}
				}
			});
			// The message is reported as handled at once, before the posted runnable runs.
			return true;
		}

		public void BindMsgId(final int uiId, final long msgId, final long time) {
			mHandler.post(new Runnable() {
				public void run() {
					BaseMessage m = find(uiId);
					if (m != null) {
						// Only the listed copy gets the server id here.
						m.msgId = msgId;
						mMessagesListAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		public void AttachUpLoad(int uiId, int ver, String url, String verify) {
		}

		public void MsgStateChange(IChat chat, final long msgId, final int uiId, final int state) {
			mHandler.post(new Runnable() {
				public void run() {
					BaseMessage m = find(uiId);
					if (m != null) {
						// The listed copy takes the reported state, and the row is redrawn.
						m.status = state;
						mMessagesListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	// ------------------------------------------------------------------ the messages

	private void loadMessages() {
		mListMessages.clear();
		// The user's KID comes from BaseApplication; together with mKid and mGroupId it selects
		// the same conversation key ChatMessageStorage uses.
		String myKid = BaseApplication.getInstance().getUserKid();
		for (KMessage k : chatMessageStorage.loadMessages(myKid, mKid, mGroupId)) {
			BaseMessage m = toBaseMessage(k);
			if (m != null) {
				add(m);
			}
		}
		mMessagesListAdapter.notifyDataSetChanged();
		mListView.setSelection(mListMessages.size() - 1);
	}

	private BaseMessage find(int uiId) {
		for (BaseMessage m : mListMessages) {
			if (m.mUIId == uiId) {
				return m;
			}
		}
		return null;
	}

	private void add(BaseMessage m) {
		BaseMessage last = mListMessages.isEmpty() ? null : mListMessages.get(mListMessages.size() - 1);
		// A date row appears over the first message, or when the gap from the previous message is
		// at least TIME_GAP. With the last message at t, a new one at t + 299999 ms gets none,
		// while one at t + 300000 ms gets one.
		m.setShowTime(last == null || m.time.getTime() - last.time.getTime() >= TIME_GAP);
		mListMessages.add(m);
	}

	/**
	 * The list's form of a stored or received message (the class BaseMessage names for its type), or
	 * null for a type the list does not show. Times in the list are milliseconds (KMessage's are
	 * milliseconds times 1000).
	 */
	private static BaseMessage toBaseMessage(KMessage k) {
		int type = k.getMsgType();
		// Only these message types are shown; any other type returns null, and the callers skip
		// it.
		if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 8 && type != 10 && type != 14
				&& type != 16) {
			return null;
		}
		try {
			// The class named for the type is created through its no-argument constructor; any
			// failure, including parsing, is logged and the message is skipped.
			BaseMessage m = (BaseMessage) Class.forName(BaseMessage.getMessageClassName(type)).newInstance();
			m.parseKMessage(k);
			// Uses the same threshold as ChatMessageStorage.toMillis: 1000000000000000 becomes
			// 1000000000000, while a value already in milliseconds is kept. A time of 0 falls back
			// to now.
			long time = k.getMsgTime() > 100000000000000L ? k.getMsgTime() / 1000 : k.getMsgTime();
			m.time = new java.util.Date(time > 0 ? time : System.currentTimeMillis());
			return m;
		} catch (Exception e) {
			Log.e(TAG, "toBaseMessage", e);
			return null;
		}
	}

	/**
	 * Stores a message of this conversation and shows it; a picture, voice or video goes into
	 * uploadReqTable for its row to upload and send, anything else is sent at once.
	 */
	private void send(KMessage msg) {
		if (mChat == null) {
			return;
		}
		try {
			// A group message carries only the group id; a user message carries the peer KID as
			// its destination.
			if (mGroupId > 0) {
				msg.setGroupId(mGroupId);
			} else {
				msg.setDesKid(mKid);
			}
			msg.setSrcKid(mChatManager.getUserKid());
			msg.setSendOut(true);
			// The message is stored first, so it has a UI id before it is listed or sent. An id of
			// 0 or less means the insert failed, and the message is neither shown nor sent.
			int uiId = chatMessageStorage.saveMessage(msg, true, "", 0);
			if (uiId <= 0) {
				return;
			}
			msg.setUIMsgId(uiId);
			int type = msg.getMsgType();
			// Types 2, 3 and 4 are picture, voice and video, the file types sendFile produces.
			boolean attached = type == 2 || type == 3 || type == 4;
			if (attached) {
				uploadReqTable.put(uiId, msg);
			}
			BaseMessage m = toBaseMessage(msg);
			if (m != null) {
				add(m);
				mMessagesListAdapter.notifyDataSetChanged();
				mListView.setSelection(mListMessages.size() - 1);
			}
			if (!attached) {
				mChat.sendMessage(msg);
			}
		} catch (RemoteException e) {
			Log.e(TAG, "send", e);
		}
	}

	private void sendText(String text) {
		// Type 1 is plain text; the body carries the expression codes as typed.
		KMessage msg = KMessage.createKMsg(1);
		msg.setMsgBody(text);
		send(msg);
	}

	/** A picture, voice or video file: its MD5 is the body the upload request (cmd 114) carries. */
	private void sendFile(int type, String path) {
		String md5 = com.message.util.tools.FileUtil.Md5sum(path);
		// A null MD5 means the file could not be read, so nothing is stored or sent.
		if (md5 == null) {
			ToastUtil.makeText(this, "文件读取失败", Toast.LENGTH_SHORT);
			return;
		}
		KMessage msg = KMessage.createKMsg(type);
		msg.setMsgBody(md5);
		msg.setAttachPath(path);
		// The file length is cast to int, so the stored size is truncated for very large files.
		msg.setFileSize((int) new File(path).length());
		send(msg);
	}

	/** The messages another chat screen put up for forwarding (BaseApplication.setMessageForward) go out here. */
	private void sendForwarded() {
		// mForward is swapped for an empty list first, so another connect sends nothing again.
		List<BaseMessage> copy = mForward;
		mForward = new ArrayList<BaseMessage>();
		for (BaseMessage m : copy) {
			if (m instanceof TextMessage) {
				sendText(((TextMessage) m).text);
			} else if (m instanceof com.message.data.AttachedMessage && m.bSendOut) {
				sendFile(m.type, ((com.message.data.AttachedMessage) m).fileName);
			} else if (m instanceof com.message.data.MapMessage) {
				// A location is rebuilt as a new type 5 message from the forwarded content.
				KMessage msg = KMessage.createKMsg(5);
				msg.setMsgBody(((com.message.data.MapMessage) m).buildContent());
				send(msg);
			}
		}
	}

	// ------------------------------------------------------------------ selection (forward, delete)

	private List<BaseMessage> selected() {
		List<BaseMessage> list = new ArrayList<BaseMessage>();
		// The selection is collected in list order rather than deleteHash's order.
		for (BaseMessage m : mListMessages) {
			if (ChatMessagesListAdapter.deleteHash.containsKey(m.mUIId)) {
				list.add(m);
			}
		}
		return list;
	}

	private void deleteSelected() {
		for (BaseMessage m : selected()) {
			try {
				// A remote failure for one message is logged, and that message is still removed
				// from the list; the rest carry on.
				mChat.deleteMsg(m.mUIId);
			} catch (RemoteException e) {
				Log.e(TAG, "deleteMsg", e);
			}
			mListMessages.remove(m);
		}
		endSelection();
	}

	private void endSelection() {
		ChatMessagesListAdapter.idDeleting = false;
		ChatMessagesListAdapter.deleteHash.clear();
		mSelectBar.setVisibility(View.GONE);
		mInputBar.setVisibility(View.VISIBLE);
		// the rows are built again, without their selection marks
		mMessagesListAdapter = new ChatMessagesListAdapter(this, mContact, mChat, mChatManager, chatMessageStorage,
				mListMessages, BaseApplication.getInstance().getUserKid(), uploadReqTable, mHandler, mSelectCount);
		mListView.setAdapter(mMessagesListAdapter);
	}

	// ------------------------------------------------------------------ input

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.rightButton:
			// For a group, an empty contact KID is passed; for a user chat, the group id is 0.
			Intent info = new Intent(this, EditGroupActivity.class);
			info.putExtra("chat_groupId", mGroupId);
			info.putExtra("chat_otherUserTxId", mOtherUserTxId);
			info.putExtra("chat_contactKid", mGroupId > 0 ? "" : mKid);
			startActivity(info);
			break;
		case R.id.chat_send:
			String text = mInput.getText().toString();
			// Whitespace-only input is not sent; otherwise the text goes out untrimmed.
			if (mChat != null && text.trim().length() > 0) {
				sendText(text);
				mInput.setText("");
			}
			break;
		case R.id.chat_mode:
			// Switches between the voice button and the text field, and relabels the mode button
			// to offer the other mode.
			boolean voice = mVoiceButton.getVisibility() != View.VISIBLE;
			mVoiceButton.setVisibility(voice ? View.VISIBLE : View.GONE);
			mInput.setVisibility(voice ? View.GONE : View.VISIBLE);
			mModeButton.setText(voice ? "键盘" : "语音");
			break;
		case R.id.chat_expression:
			// Opening one panel always hides the other.
			toggle(mExpressionGrid, mMorePanel);
			break;
		case R.id.chat_more:
			toggle(mMorePanel, mExpressionGrid);
			break;
		case R.id.chat_picture:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_PICTURE);
			break;
		case R.id.chat_video:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
					REQUEST_VIDEO);
			break;
		case R.id.chat_location:
			// Both coordinates must be in preferences; the body is "lat,lng" as stored.
			String lat = BaseApplication.getInstance().getSharedPreferences().getString("location_lat", null);
			String lng = BaseApplication.getInstance().getSharedPreferences().getString("location_lng", null);
			if (lat == null || lng == null) {
				ToastUtil.makeText(this, "尚未定位", Toast.LENGTH_SHORT);
			} else {
				KMessage msg = KMessage.createKMsg(5);
				msg.setMsgBody(lat + "," + lng);
				send(msg);
			}
			break;
		case R.id.chat_select_cancel:
			endSelection();
			break;
		case R.id.chat_select_confirm:
			if (mSelectAction == 1) {
				deleteSelected();
			} else {
				// The selection goes to BaseApplication and is then picked up by the onCreate of
				// the chat opened from CreateChatActivity.
				BaseApplication.getInstance().setMessageForward(selected());
				endSelection();
				startActivity(new Intent(this, CreateChatActivity.class));
			}
			break;
		}
	}

	private static void toggle(View show, View hide) {
		show.setVisibility(show.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		hide.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result with no Uri is ignored.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String path = pathOf(data.getData());
		if (path == null) {
			ToastUtil.makeText(this, "文件读取失败", Toast.LENGTH_SHORT);
		} else if (requestCode == REQUEST_PICTURE) {
			sendFile(2, path);
		} else if (requestCode == REQUEST_VIDEO) {
			sendFile(4, path);
		}
		mMorePanel.setVisibility(View.GONE);
	}

	/** The file of a picked item: a file Uri's path, else the media store's DATA column. */
	private String pathOf(Uri uri) {
		// A Uri whose path is an existing file is used directly; otherwise the DATA column is
		// read, and a null or empty cursor gives null.
		if (uri.getPath() != null && new File(uri.getPath()).isFile()) {
			return uri.getPath();
		}
		Cursor c = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void startRecording() {
		// Each recording gets a new .amr file named by the current milliseconds.
		mRecordPath = FileUtil.GetAudioPath() + "/" + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mRecordPath);
			mRecorder.prepare();
			mRecorder.start();
			mRecordStart = System.currentTimeMillis();
			mVoiceButton.setText("松开 发送");
		} catch (Exception e) {
			Log.e(TAG, "record", e);
			// On failure the recorder is released and set to null, so a later stopRecording
			// returns at once.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** A recording shorter than a second is dropped, as is one let go of outside the button. */
	private void stopRecording(boolean send) {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			send = false;
		}
		mRecorder.release();
		mRecorder = null;
		mVoiceButton.setText("按住 说话");
		File file = new File(mRecordPath);
		// All three conditions must hold. For example, a release after 800 ms shows a toast and
		// deletes the file.
		if (send && System.currentTimeMillis() - mRecordStart >= 1000 && file.length() > 0) {
			sendFile(3, mRecordPath);
		} else {
			if (send) {
				ToastUtil.makeText(this, "说话时间太短", Toast.LENGTH_SHORT);
			}
			file.delete();
		}
	}

	// ------------------------------------------------------------------ expressions

	/** The expression codes ExpressionUtil turns into pictures (R.drawable.f000 to f107). */
	static final String EXPRESSIONS = "f0[0-9]{2}|f10[0-7]";

	private class ExpressionAdapter extends BaseAdapter {
		public int getCount() {
			// There are 108 cells, one for each code from f000 to f107, matching EXPRESSIONS.
			return 108;
		}

		public Object getItem(int position) {
			// Position 7 gives "f007" and position 107 gives "f107".
			return String.format("f%03d", position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(Chat.this);
			// Each cell is 40 dp high, converted to pixels with the screen density.
			view.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (40 * getResources().getDisplayMetrics().density)));
			try {
				// The drawable is found by the field named after the code; if there is no such
				// field, the cell is left empty.
				Field f = R.drawable.class.getDeclaredField((String) getItem(position));
				view.setImageResource(f.getInt(null));
			} catch (Exception e) {
				view.setImageDrawable(null);
			}
			return view;
		}
	}
}
