/*
 * Shows the signed-in user's conversations, rebuilt from the message store each time
 * loadConversations runs. Binding to the messaging service yields the chat manager. Once
 * connected, the fragment registers a listener whose callbacks post reloads, and it reloads at
 * once. Per-conversation unread counts come from the manager and are reconciled in unreadCount
 * against the counts the rows last showed, using mCounted, which onItemClick clears for the opened
 * chat.
 */
package com.message.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.pelnodor.BaseApplication;
import com.message.kmsg.ConnectKMsgObject;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.ui.Chat;
import com.message.ui.activity.MainActivity;
import com.message.ui.adapter.MessageListAdapter;
import com.message.ui.constant.ConstantUtil2;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.view.MorePopWindow;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversation list tab of MainActivity: one row per conversation kept in the message store's
 * last-message list, with the unread count the chat manager holds for it. MessageListAdapter orders
 * the rows (pinned first, then newest). Reloaded on resume and whenever the chat manager reports a
 * message. The title bar's "+" opens the adapter's menu (my coupons, create activity, scan).
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {
	private Activity mActivity;
	private MessageListAdapter mAdapter;
	private MorePopWindow morePopWindow;
	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment. Listener
	 * callbacks can arrive on binder threads, so they post reload through it rather than touching
	 * the adapter themselves.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null before the service connects, after it disconnects, or when it returns no chat manager;
	 * unreadCount then reads every chat's manager count as 0.
	 */
	private IChatManager mChatManager;
	/**
	 * True only when bindService reported success, so onDestroy unbinds only a binding that
	 * exists.
	 */
	private boolean mBinded;
	/** each conversation's unread count in the chat manager at the last reload */
	private final Map<Contact, Integer> mCounted = new HashMap<Contact, Integer>();

	private final Runnable reload = new Runnable() {
		@Override
		public void run() {
			loadConversations();
		}
	};

	/**
	 * Each received message or bound message id posts one more reload, so a burst of messages
	 * reloads once per callback; upload and state changes are ignored.
	 */
	private final IMessageListener mMessageListener = new IMessageListener.Stub() {
		@Override
		public boolean processMessage(IChat chat, KMessage msg) {
			handler.post(reload);
			return false;
		}

		@Override
		public void BindMsgId(int uiId, long msgId, long time) {
			handler.post(reload);
		}

		@Override
		public void AttachUpLoad(int uiId, int ver, String url, String verify) {
		}

		@Override
		public void MsgStateChange(IChat chat, long msgId, int uiId, int state) {
		}
	};

	private final ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The listener is registered only when a manager comes back. A RemoteException is
				// printed and the reload below still runs, showing rows with whatever counts are
				// available.
				mChatManager = IKMsgFacade.Stub.asInterface(service).getChatManager();
				if (mChatManager != null) {
					mChatManager.addMessageListener(mMessageListener);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			loadConversations();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The listener is not re-added here; if the service comes back, onServiceConnected
			// fetches a new manager and registers it again.
			mChatManager = null;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_message_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		((TextView) view.findViewById(R.id.topbar_title)).setText(R.string.tab_message);
		Button rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.btn_add);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMorePopupWindow(v);
			}
		});
		mAdapter = new MessageListAdapter(mActivity);
		ListView listView = (ListView) view.findViewById(R.id.message_list);
		listView.setEmptyView(view.findViewById(R.id.message_empty));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * The popup is built once and reused. Each of its three entries dismisses it, then hands the
	 * same clicked view to the adapter's menu listener.
	 */
	private void showMorePopupWindow(View v) {
		if (morePopWindow == null) {
			morePopWindow = new MorePopWindow(mActivity);
			View contentView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_tab_message_popup, null);
			final View.OnClickListener menu = mAdapter.new MyOnclickListener();
			View.OnClickListener item = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					morePopWindow.dismiss();
					menu.onClick(v);
				}
			};
			contentView.findViewById(R.id.linearLayout2).setOnClickListener(item);
			contentView.findViewById(R.id.linearLayout3).setOnClickListener(item);
			contentView.findViewById(R.id.linearLayout4).setOnClickListener(item);
			morePopWindow.setContentView(contentView);
		}
		morePopWindow.showPopupWindow(v);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ConnectKMsgObject kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
		// Visitors and users whose cached login is unusable never bind, leaving mChatManager null
		// and mBinded false. Binding goes through the application context, and onDestroy unbinds
		// through that same context.
		if (!GlobalValue.sIsVisitor && kmsgObject.userCacheCanUse()) {
			// When ConnectKMsgObject supplies no intent, an intent carrying just the service
			// action is used instead.
			Intent it = ConnectKMsgObject.getKmsgServiceIntent();
			if (it == null) {
				it = new Intent();
				it.setAction("com.message.service.KMsgService");
			}
			mBinded = mActivity.getApplicationContext().bindService(it, mConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadConversations();
	}

	/**
	 * Rebuilds the rows from the stored last messages; a visitor or a user without a messaging
	 * login has none.
	 */
	private void loadConversations() {
		if (mAdapter == null) {
			return;
		}
		// the counts the rows show, which a row's mark read / unread may have changed
		Map<Contact, Integer> shown = new HashMap<Contact, Integer>();
		// The snapshot must be taken before clear() below discards the rows. It is keyed by
		// Contact, so matching a new row to its old count depends on Contact's equals and
		// hashCode.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Contact row = (Contact) mAdapter.getItem(i);
			shown.put(row, row.getUnreadMsg());
		}
		mAdapter.clear();
		int actDynamicUnread = 0;
		// A visitor, or an empty user kid, skips the store: the list stays empty and MainActivity
		// still gets 0.
		String myKid = GlobalValue.sIsVisitor ? null : BaseApplication.getInstance().getUserKid();
		if (!TextUtils.isEmpty(myKid)) {
			ChatMessageStorage storage = BaseApplication.getInstance().getChatMessageStorage();
			List<KMessage> lastMessages = storage.loadLastMessages(myKid);
			for (KMessage msg : lastMessages) {
				String kid = msg.isSendOut() ? msg.getDesKid() : msg.getSrcKid();
				int groupId = msg.getGroupId();
				// Group rows carry user id 0; one-to-one rows take the user id that KID parses
				// from the kid.
				Contact contact = new Contact(kid, groupId, groupId > 0 ? 0 : (int) new KID(kid).getUserId());
				contact.setTop(msg.isTop());
				contact.setLastMsg(msg.getMsgBody());
				contact.setLastMsgDate(msg.getMsgTime());
				contact.setLastMsgType(msg.getMsgType());
				contact.setUnreadMsg(unreadCount(contact, shown.get(contact)));
				// Only a one-to-one row with this ID feeds MainActivity's count, and the count is
				// passed even when it is 0 or no such row exists.
				if (groupId == 0 && contact.getID() == ConstantUtil2.NHVA_ActDynamicTxid) {
					actDynamicUnread = contact.getUnreadMsg();
				}
				mAdapter.put(contact);
			}
		}
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).setUnreadActDynamicCount(actDynamicUnread);
		}
	}

	/**
	 * The chat's unread count. A row marked read or unread keeps its mark, plus the messages come
	 * since, until the chat is opened (its count falls).
	 */
	private int unreadCount(Contact contact, Integer shown) {
		// Worked example: at the last reload the manager said 3 and mCounted kept 3, and the user
		// marked the row read, so it showed 0. Two messages arrive and the manager says 5, giving
		// 0 + 5 - 3 = 2. If the manager instead drops to 1, then 1 < 3, and 1 is returned as is.
		int count = 0;
		if (mChatManager != null) {
			try {
				// A missing chat or a RemoteException leaves count at 0.
				IChat chat = mChatManager.getChat(contact);
				if (chat != null) {
					count = chat.getUnreadMessageCount();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// put records the new count and returns the previous one, which is null the first time a
		// contact is seen or after onItemClick removed it.
		Integer counted = mCounted.put(contact, count);
		return shown != null && counted != null && count >= counted ? shown + count - counted : count;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Contact contact = (Contact) mAdapter.getItem(position);
		// Forgetting the recorded count makes the next reload show the manager's count as is,
		// dropping any read or unread mark.
		mCounted.remove(contact);
		// Groups are looked up by their id as text, one-to-one chats by kid.
		String userTag = contact.getGroupId() > 0 ? String.valueOf(contact.getGroupId()) : contact.getKID();
		Intent intent = new Intent(mActivity, Chat.class);
		intent.putExtra("userName", KidGetUserInfoUtil.GetUserName(mActivity, userTag, contact.getGroupId()));
		intent.putExtra("groupId", contact.getGroupId());
		intent.putExtra("kid", contact.getKID());
		startActivity(intent);
		BaseApplication.getInstance().pushInActivity(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued reloads are dropped first so none runs on a destroyed fragment; then the listener
		// is removed and the binding released.
		handler.removeCallbacks(reload);
		if (mChatManager != null) {
			try {
				mChatManager.removeMessageListener(mMessageListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mBinded) {
			mActivity.getApplicationContext().unbindService(mConn);
			mBinded = false;
		}
	}
}
