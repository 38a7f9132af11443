/*
 * Routes messages between the connection and per-peer Chat objects, registering itself as the
 * connection's listener on construction. Incoming messages are checked for duplicates and saved
 * through ChatMessageStorage, filtered by app id and optionally by user, then delivered to the
 * Chat keyed by the sender kid, or by "_" plus the group id for group messages, creating that Chat
 * when missing. Outgoing sends record UI id to destination in msgKid, so later id-binding, state
 * and upload callbacks, which carry only the UI id, can find the Chat. When msgKid lacks an entry,
 * the kid is loaded from storage instead.
 */
package com.message.uidata;

import android.os.RemoteException;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import com.message.data.ReturnMessageResult;
import com.message.kmsg.ConnectKMsgObject;
import com.message.net.KMsgConnection;
import com.message.storage.ChatMessageStorage;
import com.message.util.collections.ReferenceMap;
import com.message.util.tools.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManagerObject implements ConnectMsgListener {
	private static final  String TAG="ChatManagerObject";
	/**
	 * nextID returns this prefix followed by a counter that grows by one per call, giving
	 * prefix+"0", prefix+"1" and so on; synchronized keeps two threads from receiving the same
	 * number.
	 */
	private static String prefix = StringUtils.randomString(5);
	private static long id = 0;	
	ZLog _log;
	ChatMessageStorage chatMessageStorage = null;
    private static synchronized String nextID() {
        return prefix + Long.toString(id++);
    }
    /**
     * Chat per key: the peer kid for one-to-one chats, or "_" plus the group id for group chats;
     * built with HARD keys and WEAK values and wrapped so that each single get or put is
     * synchronized.
     */
    private Map<String, Chat> kidChats = Collections.synchronizedMap(new ReferenceMap<String, Chat>(ReferenceMap.HARD, ReferenceMap.WEAK));
    /**
     * UI id of a sent message to the kidChats key it was sent under; sendServerMsg stores
     * "_"+groupId for group messages so replies reach the group Chat.
     */
    private Map<Integer, String> msgKid = Collections.synchronizedMap(new ReferenceMap<Integer, String>(ReferenceMap.HARD, ReferenceMap.WEAK));

    /**
     * Notified from createChat whenever a Chat is made.
     */
    private Set<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>(); 
   
    private KMsgConnection connection;
    
    /**
     * Optional, because the callbacks below fetch the singleton storage with getInstance(null)
     * when this is still null.
     */
    public void setChatMessageStorage(ChatMessageStorage chatMessageStorage)
    {
    	this.chatMessageStorage = chatMessageStorage;
    }
    /**
     * Registering here means callbacks can arrive before setChatMessageStorage is called.
     */
    public ChatManagerObject(KMsgConnection connection) {   	
        this.connection = connection;
        connection.addMessageListener(this);
        _log = ZLog.getDefaultLog(null);
    }
	@Override
	public void AttachUpLoad(int uiid, int version, String UpUrl, String Crypt)
	{
		// A version of 0 with a null url and a null crypt sets the message's server id to -2 in
		// storage before the chat is notified.
		if(version==0&&UpUrl==null&&Crypt==null)
		{
			if(chatMessageStorage==null)
			{
				chatMessageStorage = ChatMessageStorage.getInstance(null);
			}
			chatMessageStorage.updateMsgId(uiid, -2, 0);
		}
		String toKid = msgKid.get(uiid);
		if(_log!=null)
		{
			_log.writeLog(TAG, "AttachUpLoad "+toKid+" uiid = "+uiid+" version = "+version+" "+UpUrl);
		}
		
		if(toKid!=null)
		{
			Chat chat = kidChats.get(toKid);
			
			if(chat!=null)
			{
				chat.AttachUpLoad(uiid, version, UpUrl, Crypt);
			}
		}
		
	}
	
	/**
	 * Saves the group's unread count under the current user's kid and always reports success, even
	 * when no storage instance exists.
	 */
	@Override
	public boolean GroupMsgCount(int groupId, int count)
	{
		ChatMessageStorage storage = ChatMessageStorage.getInstance(null);
		if(storage!=null)
		{
			String myKidStr = connection.getUserKid();
			storage.updateGroupUnreadCount(myKidStr, groupId, count);
		}
		
        return true;		
	}
	/**
	 * Group message lists are accepted without any processing.
	 */
	@Override
	public boolean GroupMsgCome(GroupMsgList msgs, int groupId)
	{
        return true;	
	}	
	@Override
	public void MsgStateChange(long msgId,  int uiid,int state)
	{
		ChatMessageStorage chatMessageStorage = ChatMessageStorage.getInstance(null);
		if(chatMessageStorage!=null)
		{
			long result = chatMessageStorage.UpdateMsgState(msgId, uiid, state);
			// A non-positive result from UpdateMsgState ends the call, so neither the status
			// update nor the chat notification happens; a null storage skips this check and
			// processing continues.
			if(result<=0)
			{
				
				return ;
			}
		}

		// The singleton becomes the manager's storage only when none was set before.
		if(this.chatMessageStorage==null)
		{
			this.chatMessageStorage = chatMessageStorage;
		}
		if(this.chatMessageStorage!=null)
		{
			this.chatMessageStorage.updateMessageStatus(uiid, state);
		}
		
		// If msgKid has no entry for this UI id, the kid is loaded from storage instead; in either
		// path, a missing Chat means no listener is told.
		String toKid = msgKid.get(uiid);
		if(toKid!=null)
		{
			Chat chat = kidChats.get(toKid);	
			if(chat!=null)
			{
				chat.deliverMsgState(msgId,uiid, state);
			}
		}
		else
		{
			if(this.chatMessageStorage!=null)
			{
				toKid = this.chatMessageStorage.loadMessageKid(uiid);
				
				if(toKid!=null)
				{
					Chat chat = kidChats.get(toKid);	
					if(chat!=null)
					{
						chat.deliverMsgState(msgId,uiid, state);
					}
				}
				
			}
			
		}
	}

	/**
	 * Storage is updated first, then the Chat is found as in MsgStateChange: msgKid first, then
	 * storage.
	 */
	@Override
	public void BindMsgId(int uiId,long msgId,long msgTime)
	{
		if(chatMessageStorage==null)
		{
			chatMessageStorage = ChatMessageStorage.getInstance(null);
		}
		if(chatMessageStorage!=null)
		{
			chatMessageStorage.updateMsgId(uiId, msgId, msgTime);
		}
		String toKid = msgKid.get(uiId);
		if(toKid!=null)
		{
			Chat chat = kidChats.get(toKid);			
			if(chat!=null)
			{
				chat.BindMsgId(uiId,msgId,msgTime);
			}
		}
		else
		{
			if(chatMessageStorage!=null)
			{
				toKid = chatMessageStorage.loadMessageKid(uiId);
				if(toKid!=null)
				{
					Chat chat = kidChats.get(toKid);			
					if(chat!=null)
					{
						chat.BindMsgId(uiId,msgId,msgTime);
					}
				}
				
			}
			
		}
		
	}

    @Override
    public boolean NewMessageCome(KMessage newMsg,boolean bPush) {
    	// Push-delivered messages are not handled here and return false.
    	if(true == bPush)
		{
			return false;
		}
    	if(_log!=null)
		{
			_log.writeLog(TAG, "NewMessageCome "+newMsg.getSrcKid()+" "+newMsg.getDesKid()+" "+newMsg.getMsgBody());
		}
        ChatMessageStorage chatMessageStorage = ChatMessageStorage.getInstance(null);
        // Return-result messages skip the duplicate check; every other message is recorded first,
        // and a non-positive insert result means this server id was already seen.
        if(chatMessageStorage!=null&&newMsg.getMsgType()!=KMessage.MSG_TYPE_RETURN_RESULT)
        {
        	long msgid = newMsg.getMsgId();
        	int groupid = newMsg.getGroupId();
        	long  msgTime = newMsg.getMsgTime();
        	String mykid="";
        	String msgkid="";
        	// For a message this user sent, the own kid is the source and the peer is the
        	// destination; for a received message the roles swap.
        	if(newMsg.m_bSendOut == true)
        	{
        		mykid = newMsg.getSrcKid();
        		msgkid = newMsg.getDesKid();        		
        	}
        	else
        	{
        		mykid = newMsg.getDesKid();
        		msgkid = newMsg.getSrcKid();
        	}
        	// 重复的消息id不再处理
        	long result = chatMessageStorage.InserMsgIdCome(msgid,mykid,msgkid,groupid,msgTime);
        	if(result<=0)
        	{
        		
        		if(_log!=null)
        		{
        			_log.writeLog(TAG, "msgId is same "+newMsg.getMsgId());
        		}
        		return false;
        		
        	}
        }
        
        
        // From here on, tokid is always the source kid, whichever direction the message went.
        String tokid = newMsg.getSrcKid();
        boolean bFilter = false;
        ConnectKMsgObject connectObject = ConnectKMsgObject.getInstance(null);;
        if(connectObject!=null)
        {
        	bFilter = connectObject.isFilterUser();
        }
        // 只处理与自己同一应用的消息
        KID kid = new KID(tokid);
        String myKidStr = connection.getUserKid();
        KID myKid = new KID(myKidStr);
        // A sender from a different app (compared by getAppId4) is dropped, even though a
        // non-return message was already recorded by the duplicate check above.
        if(myKid.getAppId4()!=kid.getAppId4())
        {
    		if(_log!=null)
    		{
    			_log.writeLog(TAG, "error myKid.getAppId4() != kid.getAppId4() "+myKid.getAppId4()+" "+kid.getAppId4());
    		}
        	Log.d(TAG, "myKid.getAppId4() != kid.getAppId4() "+myKid.getAppId4()+" "+kid.getAppId4());
        	return false;
        }
		if(_log!=null)
		{
			_log.writeLog(TAG, "msgId is to "+kid.debugString()+" "+newMsg.getMsgBody());
		}

        // With user filtering on, the destination must have this user's app and user id; otherwise
        // the message is saved and acknowledged with state 20 and reported as not handled.
        if(bFilter)
        {
        	
        	String srckid = newMsg.getDesKid();
        	 KID SrcKid = new KID(srckid);
        	 if(myKid.getAppId4()!=SrcKid.getAppId4())
             {
         		if(_log!=null)
         		{
         			_log.writeLog(TAG, "error myKid.getAppId4() != kid.getAppId4() "+myKid.getAppId4()+" "+kid.getAppId4());
         		}
             	Log.d(TAG, "myKid.getAppId4() != kid.getAppId4() "+myKid.getAppId4()+" "+kid.getAppId4());
             	return false;
             }
        	 
        	if(myKid.getUserId()!=SrcKid.getUserId())
        	{
        		if(_log!=null)
        		{
        			_log.writeLog(TAG, "error myKid.getUserId()!=SrcKid.getUserId()||myKid.getDid()!=SrcKid.getDid()"+myKid.getAppId4()+" "+kid.getAppId4());
        		}
            	try {
    				int uiid = chatMessageStorage.saveMessage(newMsg, false, "",20);
    				newMsg.setUIMsgId(uiid);
    	            connection.sendMessageState(newMsg.getMsgId(),20);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        		return false;
        	}
        }

        // Group messages are saved with state 30, delivered to the Chat keyed "_"+groupId, then
        // acknowledged with 30; if an exception is thrown it is printed and the method ends by
        // returning false.
        if(newMsg.isGroupMsg())
        {
        	try {
				int uiid = chatMessageStorage.saveMessage(newMsg, false, "",30);
				newMsg.setUIMsgId(uiid);
				String key = "_"+Integer.toString(newMsg.getGroupId());
				Chat chat = kidChats.get(key);
				if (chat != null) {
					chat.deliver(newMsg);
				}
				else {
					 chat = createChat(key, newMsg.getGroupId());
					 if(chat!=null)
					 {
						 chat.deliver(newMsg);
					 }
				}
	          connection.sendMessageState(newMsg.getMsgId(),30);
	          return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
          
        }
        else if (tokid != null)
        {
            try {
            	// A return result is saved, merged into the original message's body, and then
            	// replaced by the stored message loaded by server id, so the Chat gets that stored
            	// copy; no state is sent to the server for this kind.
            	if(newMsg.getMsgType()==KMessage.MSG_TYPE_RETURN_RESULT)
            	{
            		 int uiid = chatMessageStorage.saveMessage(newMsg, false, "",30);
     				 newMsg.setUIMsgId(uiid);
     				 DealReturnMsgResult(newMsg);
            		 newMsg = chatMessageStorage.loadMessageByServerMsgid(newMsg.m_msgId);
            	}
            	else {
            		int uiid = chatMessageStorage.saveMessage(newMsg, false, "",30);
     				newMsg.setUIMsgId(uiid);
                	connection.sendMessageState(newMsg.getMsgId(),30);
				}
				// Received one-to-one messages go to the Chat keyed by the sender kid, which is
				// created with group id 0 if missing.
				Chat chat = kidChats.get(tokid);
				if (chat != null) {
					chat.deliver(newMsg);
				}
				else {
					 chat = createChat(tokid, 0);
					 if(chat!=null)
					 {
						 chat.deliver(newMsg);
					 }
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
         
        }
        return false;
       
    }
    
    /**
     * Finds the original message by the result's operation id, copies the "msgReturnResult" value
     * into its JSON body and saves that body; a body that is not valid JSON is only printed.
     */
    private void DealReturnMsgResult(KMessage kmsg){
    	if(kmsg.getMsgType() == KMessage.MSG_TYPE_RETURN_RESULT){
    		ChatMessageStorage dbHelper = ChatMessageStorage.getInstance(null);
    		ReturnMessageResult mReturnMessageResult = ReturnMessageResult.FormatReturnMessage(kmsg);
    		KMessage messaage = dbHelper.loadReturnMessageByOperationId(mReturnMessageResult.getOperationId());
    		try {
				JSONObject souJsonObject = new JSONObject(messaage.getMsgBody());
				JSONObject jsonObject = new JSONObject(kmsg.getMsgBody());
				souJsonObject.put("msgReturnResult", jsonObject.get("msgReturnResult"));
				dbHelper.updateMessageBody(messaage.getUIMsgId(), souJsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * After this, callbacks for earlier sends find their kid only through the storage lookup.
     */
    public void clearData()
    {
    	kidChats.clear();
    	msgKid.clear();
    }

    
    
	
    public String getUserKid() {
        return connection.getUserKid();
    }
    /**
     * Always builds a new Chat, replaces any entry under the same key and then notifies every
     * ChatManagerListener with createdLocally.
     */
    private Chat createChat(String userJID, int groupid,boolean createdLocally) { 
        Chat chat = new Chat(this, userJID,groupid);
        kidChats.put(userJID, chat);
        // 通知所有监听器
        for (ChatManagerListener listener : chatManagerListeners) {
            listener.chatCreated(chat, createdLocally);
        }
        
        return chat;
    }

    public Chat createChat(String userJID, int groupid) {
        return createChat(userJID,groupid, false);

    }
    
    /**
     * Keys the new Chat by the message's source kid and gives it the message's group id.
     */
    public Chat createChat(KMessage kv ) {
    	String tokid = kv.getSrcKid();
    	
        ConnectKMsgObject connectObject = ConnectKMsgObject.getInstance(null);;
        if(connectObject!=null)
        {
        	connectObject.isFilterUser();
        }
    	 
        return createChat(tokid, kv.getGroupId(),false);

    }
    private Chat getUserChat(String userJID) {
        Chat match = kidChats.get(userJID);
        return match;
    }

    
    
    public void addChatListener(ChatManagerListener listener) {        
        chatManagerListeners.add(listener);
    }

   
    public void removeChatListener(ChatManagerListener listener) {
        chatManagerListeners.remove(listener);
    }

   
    public Collection<ChatManagerListener> getChatListeners() {
        return Collections.unmodifiableCollection(chatManagerListeners);
    }
    
    
    public void deliverMessage(Chat chat,KMessage message){
  	  	chat.deliver(message);
    }
   
    /**
     * Records UI id to destination before sending so that BindMsgId and MsgStateChange can route
     * the reply; the source kid is always set to the logged-in user's kid.
     */
    void sendMessage(Chat chat, KMessage message) throws RemoteException {
    	String fromKid = connection.getUserKid();  	
    	int uiid = message.getUIMsgId();
    	String toKid = message.getDesKid();
    	msgKid.put(uiid, toKid);
    	message.setSrcKid(fromKid);
    	if(_log!=null)
		{
			_log.writeLog(TAG, "sendMessage from:"+message.getSrcKid()+" to:"+message.getDesKid()+" content:"+message.getMsgBody());
		}
    	connection.SendMessage(message);
    	
    }
    
    /**
     * Local status is updated by server id before the server is told; chatMessageStorage must
     * already be set, or this throws before anything is sent.
     */
    public void sendMessageState(long msgId,int state) throws RemoteException {
    	
    	
    	if(_log!=null)
		{
			_log.writeLog(TAG, "sendMessageState msgId "+msgId+" state:"+state);
		}
    	Log.d(TAG, "sendMessageState msgId "+msgId+" state:"+state);
    	this.chatMessageStorage.updateMessageStatusByServerMsgId(msgId, state);
    	connection.sendMessageState(msgId,state);
    }
    
    void sendServerMsg(Chat chat, ServerMessage message) throws RemoteException {
    	 String toKid = message.getDesKid();
         int uiid = message.getUIMsgId();
         // Group messages map to "_"+groupId, the same key NewMessageCome uses for group chats;
         // all others map to the destination kid.
         if(message.isGroupMsg())
         {
        	 	msgKid.put(uiid, "_"+message.getGroupId());
         }
         else
         {
        	 	msgKid.put(uiid, toKid);
         }
	    	String fromKid = connection.getUserKid();  	
	    	message.setSrcKid(fromKid);
	    	if(_log!=null)
    		{
    			_log.writeLog(TAG, "sendServerMsg cmd "+message.getCmd()+" from:"+message.getSrcKid()+" to:"+message.getDesKid()+" content:"+message.getMsgBody());
    		}
	    	Log.d(TAG, "sendServerMsg cmd "+message.getCmd()+" from:"+message.getSrcKid()+" to:"+message.getDesKid()+" content:"+message.getMsgBody());
	    	connection.SendServerMessage(message);
    }
   
}
