/*
 * Bridges one ChatManagerObject to binder clients. The constructor gives the manager its message
 * storage and a creation listener, so each Chat it reports, whether made through createChat or
 * otherwise, becomes a ChatAdapter stored in mChats and announced to the creation listeners.
 * Clients send through the adapter and receive its events. destroyChat removes one adapter and
 * clearChats removes all, each detaching it from its Chat and killing its listener list.
 */
package com.message.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;

import com.message.net.KMsgException;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.uidata.Chat;
import com.message.uidata.ChatManagerListener;
import com.message.uidata.ChatManagerObject;
import com.message.uidata.MessageListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Binder face of a connection's ChatManagerObject. Each Chat gets a ChatAdapter (the IChat
 * clients hold), kept here by chat key (peer KID, or "_" and the group id) so the Chat stays
 * alive. A message for a chat that is not open counts as unread and goes to
 * KMsgService.sendNotification; every message also goes to the listeners registered on the
 * manager.
 */
public class KChatManager extends IChatManager.Stub {
	private static final String TAG = "KChatManager";

	private final ChatManagerObject mChatManager;
	private final KMsgService mService;
	/**
	 * Keyed by the Chat's getKid(); createChat looks up by chatKey and passes that same key to the
	 * manager as the chat's kid.
	 */
	private final Map<String, ChatAdapter> mChats = new HashMap<String, ChatAdapter>();
	private final RemoteCallbackList<IChatManagerListener> mRemoteChatCreationListeners = new RemoteCallbackList<IChatManagerListener>();
	private final RemoteCallbackList<IMessageListener> mRemoteMessageListeners = new RemoteCallbackList<IMessageListener>();
	/** key of the chat createChat is making, so its creation is reported as local */
	private volatile String mCreatingKey;

	public KChatManager(ChatManagerObject chatManager, KMsgService service) {
		mChatManager = chatManager;
		mService = service;
		mChatManager.setChatMessageStorage(ChatMessageStorage.getInstance(service));
		mChatManager.addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(Chat chat, boolean createdLocally) {
				// A chat whose kid equals the key createChat is currently making counts as created
				// locally even when the manager reports otherwise.
				onChatCreated(chat, createdLocally || (mCreatingKey != null && mCreatingKey.equals(chat.getKid())));
			}
		});
	}

	private static String chatKey(String kid, int groupId) {
		// User chats use the KID itself and group chats "_" plus the id: "abc" with group 0 gives
		// "abc", group 12 gives "_12".
		return groupId > 0 ? "_" + groupId : kid;
	}

	private void onChatCreated(Chat chat, boolean createdLocally) {
		ChatAdapter adapter = new ChatAdapter(chat);
		synchronized (mChats) {
			// A second Chat under the same key replaces the first; the old adapter stops listening
			// to its Chat so a message is not handled twice.
			ChatAdapter old = mChats.put(chat.getKid(), adapter);
			if (old != null) {
				old.mChat.removeMessageListener(old);
			}
		}
		chat.addMessageListener(adapter);
		// Synchronized because RemoteCallbackList rejects a second beginBroadcast before
		// finishBroadcast; every broadcast below is guarded the same way on its own list.
		synchronized (mRemoteChatCreationListeners) {
			int n = mRemoteChatCreationListeners.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mRemoteChatCreationListeners.getBroadcastItem(i).chatCreated(adapter, createdLocally);
				} catch (RemoteException e) {
					Log.w(TAG, "chatCreated", e);
				}
			}
			mRemoteChatCreationListeners.finishBroadcast();
		}
	}

	private ChatAdapter getAdapter(IChat chat) {
		synchronized (mChats) {
			for (ChatAdapter adapter : mChats.values()) {
				// Matches by identity or by the underlying binder, so an IChat object that wraps
				// the same binder as a stored adapter also finds it.
				if (adapter == chat || adapter.asBinder() == chat.asBinder()) {
					return adapter;
				}
			}
		}
		return null;
	}

	@Override
	public IChat createChat(Contact contact, IMessageListener listener) {
		String key = chatKey(contact.getKID(), contact.getGroupId());
		ChatAdapter adapter;
		synchronized (mChats) {
			adapter = mChats.get(key);
		}
		// Only a missing key creates a chat; a second createChat for the same contact just adds
		// its listener to the existing adapter.
		if (adapter == null) {
			// Serialises creation so two callers cannot overwrite each other's mCreatingKey; the
			// key is cleared once the manager's createChat returns.
			synchronized (this) {
				mCreatingKey = key;
				mChatManager.createChat(key, contact.getGroupId());
				mCreatingKey = null;
			}
			synchronized (mChats) {
				// Read again because onChatCreated, not this method, puts the new adapter into the
				// map.
				adapter = mChats.get(key);
			}
		}
		adapter.addMessageListener(listener);
		return adapter;
	}

	@Override
	public IChat getChat(Contact contact) {
		synchronized (mChats) {
			return mChats.get(chatKey(contact.getKID(), contact.getGroupId()));
		}
	}

	/**
	 * Closes the chat and drops it and its listeners; a later message for its key makes a new one.
	 */
	@Override
	public void destroyChat(IChat chat) {
		if (chat == null) {
			return;
		}
		ChatAdapter adapter = getAdapter(chat);
		if (adapter != null) {
			adapter.setOpen(false);
			synchronized (mChats) {
				mChats.remove(adapter.mChat.getKid());
			}
			adapter.mChat.removeMessageListener(adapter);
			// Unregisters every listener of this chat; the manager-wide message listeners stay
			// registered.
			adapter.mRemoteListeners.kill();
		}
	}

	@Override
	public void deleteChatNotification(IChat chat) {
		ChatAdapter adapter = chat == null ? null : getAdapter(chat);
		if (adapter != null) {
			Contact c = adapter.getParticipant();
			// The notification id is the group id for a group and the contact's user id otherwise,
			// the same id a Contact is built with.
			mService.deleteNotification(c.getGroupId() > 0 ? c.getGroupId() : c.getID());
		}
	}

	@Override
	public void addChatCreationListener(IChatManagerListener listener) {
		if (listener != null) {
			mRemoteChatCreationListeners.register(listener);
		}
	}

	@Override
	public void removeChatCreationListener(IChatManagerListener listener) {
		if (listener != null) {
			mRemoteChatCreationListeners.unregister(listener);
		}
	}

	@Override
	public void addMessageListener(IMessageListener listener) {
		if (listener != null) {
			mRemoteMessageListeners.register(listener);
		}
	}

	@Override
	public void removeMessageListener(IMessageListener listener) {
		if (listener != null) {
			mRemoteMessageListeners.unregister(listener);
		}
	}

	/**
	 * The contact the registered contact list (IUIContactList) knows for kid, else a new one.
	 */
	@Override
	public Contact getContact(String kid, int groupId) {
		// Groups are never looked up, and for a user the service's contact wins; otherwise a fresh
		// Contact takes the user id from KID, cast to int, or 0 for a group.
		Contact c = groupId > 0 ? null : mService.findContactByKid(kid);
		return c != null ? c : new Contact(kid, groupId, groupId > 0 ? 0 : (int) new KID(kid).getUserId());
	}

	@Override
	public String getUserKid() {
		return mChatManager.getUserKid();
	}

	@Override
	public void clearChats() {
		// Drops every adapter but leaves the creation listeners and the manager-wide message
		// listeners registered.
		synchronized (mChats) {
			for (ChatAdapter adapter : mChats.values()) {
				adapter.mChat.removeMessageListener(adapter);
				adapter.mRemoteListeners.kill();
			}
			mChats.clear();
		}
	}

	/**
	 * The IChat of one Chat: forwards sends to it and hands its events to the remote listeners.
	 */
	private class ChatAdapter extends IChat.Stub implements MessageListener {
		final Chat mChat;
		final RemoteCallbackList<IMessageListener> mRemoteListeners = new RemoteCallbackList<IMessageListener>();
		/**
		 * mOpen and mUnread are guarded by the adapter's own lock; setOpen(true) resets the unread
		 * count, while closing leaves it as it is.
		 */
		private boolean mOpen = false;
		private int mUnread = 0;

		ChatAdapter(Chat chat) {
			mChat = chat;
		}

		@Override
		public synchronized void setOpen(boolean open) {
			mOpen = open;
			if (open) {
				mUnread = 0;
			}
		}

		@Override
		public void addMessageListener(IMessageListener listener) {
			if (listener != null) {
				mRemoteListeners.register(listener);
			}
		}

		@Override
		public void removeMessageListener(IMessageListener listener) {
			if (listener != null) {
				mRemoteListeners.unregister(listener);
			}
		}

		@Override
		public Contact getParticipant() {
			return getContact(mChat.getKid(), mChat.getGroupId());
		}

		@Override
		public void sendMessage(KMessage msg) throws RemoteException {
			// A KMsgException is only logged; the caller gets no error.
			try {
				mChat.sendMessage(msg);
			} catch (KMsgException e) {
				Log.e(TAG, "sendMessage", e);
			}
		}

		@Override
		public void sendServerMsg(ServerMessage msg) throws RemoteException {
			mChat.sendServerMsg(msg);
		}

		@Override
		public void sendMessageState(long msgId, int state) {
			try {
				mChat.sendMessageState(msgId, state);
			} catch (KMsgException e) {
				Log.e(TAG, "sendMessageState", e);
			}
		}

		@Override
		public void deleteMsg(int uiId) {
			// The constructor already called getInstance with the service; here null is passed,
			// and a null result skips the delete.
			ChatMessageStorage storage = ChatMessageStorage.getInstance(null);
			if (storage != null) {
				storage.deleteMessage(uiId);
			}
		}

		@Override
		public synchronized int getUnreadMessageCount() {
			return mUnread;
		}

		@Override
		public void processMessage(Chat chat, KMessage msg) {
			boolean open;
			// The open check and the unread count change together under the lock, but the
			// notification goes out after it, so no lock is held while calling the service. With
			// the chat closed, three messages leave the count at 3 and send three notifications.
			synchronized (this) {
				open = mOpen;
				if (!open) {
					mUnread++;
				}
			}
			if (!open) {
				mService.sendNotification(getParticipant(), this, msg);
			}
			synchronized (mRemoteListeners) {
				int n = mRemoteListeners.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						mRemoteListeners.getBroadcastItem(i).processMessage(this, msg);
					} catch (RemoteException e) {
						Log.w(TAG, "processMessage", e);
					}
				}
				mRemoteListeners.finishBroadcast();
			}
			synchronized (mRemoteMessageListeners) {
				int n = mRemoteMessageListeners.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						mRemoteMessageListeners.getBroadcastItem(i).processMessage(this, msg);
					} catch (RemoteException e) {
						Log.w(TAG, "processMessage", e);
					}
				}
				mRemoteMessageListeners.finishBroadcast();
			}
		}

		@Override
		public void BindMsgId(int uiId, long msgId, long msgTime) {
			// Id binding, upload and state events go only to this chat's own listeners, not to the
			// manager-wide ones.
			synchronized (mRemoteListeners) {
				int n = mRemoteListeners.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						mRemoteListeners.getBroadcastItem(i).BindMsgId(uiId, msgId, msgTime);
					} catch (RemoteException e) {
						Log.w(TAG, "BindMsgId", e);
					}
				}
				mRemoteListeners.finishBroadcast();
			}
		}

		@Override
		public void AttachUpLoad(int uiId, int version, String upUrl, String crypt) {
			synchronized (mRemoteListeners) {
				int n = mRemoteListeners.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						mRemoteListeners.getBroadcastItem(i).AttachUpLoad(uiId, version, upUrl, crypt);
					} catch (RemoteException e) {
						Log.w(TAG, "AttachUpLoad", e);
					}
				}
				mRemoteListeners.finishBroadcast();
			}
		}

		@Override
		public void MsgStateChange(long msgId, int uiId, int state) {
			synchronized (mRemoteListeners) {
				int n = mRemoteListeners.beginBroadcast();
				for (int i = 0; i < n; i++) {
					try {
						mRemoteListeners.getBroadcastItem(i).MsgStateChange(this, msgId, uiId, state);
					} catch (RemoteException e) {
						Log.w(TAG, "MsgStateChange", e);
					}
				}
				mRemoteListeners.finishBroadcast();
			}
		}
	}
}
