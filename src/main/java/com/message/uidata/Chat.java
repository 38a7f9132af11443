/*
 * Represents one conversation keyed by a target kid; a positive group id makes it a group chat.
 * Outgoing sends stamp this chat's group id onto the message and hand it to the owning
 * ChatManagerObject. Incoming events that the manager routes here are passed on to every
 * registered MessageListener. Equality and hashing use only the target kid, so two chats to the
 * same kid with different group ids are equal.
 */
package com.message.uidata;

import android.os.RemoteException;

import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;

import com.message.net.KMsgException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Chat {
  private ChatManagerObject chatManager;
  private int m_Groupid;
  private boolean m_bGroup ;
  /**
   * Copy-on-write set lets the deliver loops run while listeners are added or removed, and it
   * ignores duplicates.
   */
  private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();
  private   String    groupIdStr;
  private String toKid;//必传
  /**
   * Package-private, so chats are built by the manager; a group id of 42 gives groupIdStr "_42",
   * while zero or a negative id leaves groupIdStr null.
   */
  Chat(ChatManagerObject chatManager, String toKid, int groupid) {
        this.chatManager = chatManager;
        this.toKid = toKid;
        m_Groupid = groupid;
        if(m_Groupid>0){
          m_bGroup = true;
          groupIdStr = "_"+Integer.toString(groupid);
        }else{
        	  m_bGroup = false;
        }
    }
	public int getGroupId() {
		return m_Groupid;
	}
	public boolean isGroup() {
		return m_bGroup;
	}
    public String getKid() {
        return toKid;
    }
    /**
     * Builds a fresh message through KMessage.createKMsg(1) with this chat's group id and text;
     * unlike the KMessage overload, it does not set the destination kid here.
     */
    public void sendMessage(String message) throws KMsgException {    
        KMessage vkm = KMessage.createKMsg(1);
        vkm.setGroupId(m_Groupid);
        vkm.setMsgBody(message);
        // A RemoteException from the send reaches callers as KMsgException.
        try {
			chatManager.sendMessage(this, vkm);
		} catch (RemoteException e) {
			throw new KMsgException(e.toString());
		}
    }

    /**
     * Overwrites any destination kid and group id the caller put on the message with this chat's
     * values before sending.
     */
    public void sendMessage(KMessage vkm) throws KMsgException {
    	 vkm.setDesKid(this.toKid);
    	 vkm.setGroupId(m_Groupid);
    	 try {
			chatManager.sendMessage(this, vkm);
		} catch (RemoteException e) {
			throw new KMsgException(e.toString());
		}
    }
    
    public void sendMessageState(long msgId,int state) throws KMsgException {
        try {
			chatManager.sendMessageState(msgId,state);
		} catch (RemoteException e) {
		}
    }
    /**
     * Only the group id is stamped here, and unlike sendMessage a RemoteException reaches the
     * caller unchanged.
     */
    public void sendServerMsg(ServerMessage message) throws RemoteException{
        message.setGroupId(m_Groupid);
        chatManager.sendServerMsg(this, message);
    }
    
    

    /**
     * Null is ignored, and adding a listener that is already present has no effect because the
     * store is a set.
     */
    public void addMessageListener(MessageListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

   
    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

   
    /**
     * Read-only view over the live set, so later adds and removes show through it.
     */
    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }
    
    
    
    		

    
    /**
     * Each listener receives the same message instance, in the order the listeners were added.
     */
    void deliver(KMessage message) {        
    	for (MessageListener listener : listeners) {
    			listener.processMessage(this, (KMessage) message);
        }
        
    }
    void BindMsgId(int uiId,long msgId,long msgTime)
    {
        
    	for (MessageListener listener : listeners) {
    		listener.BindMsgId(uiId,msgId,msgTime);
    	}    
    }
    void AttachUpLoad(int uiid, int version, String UpUrl, String Crypt)
    {
        
    	for (MessageListener listener : listeners) {
    		listener.AttachUpLoad(uiid, version, UpUrl, Crypt);
    	}    
    }

    /**
     * Argument order is server id first, then UI id, matching MessageListener.MsgStateChange.
     */
    void deliverMsgState(long realMsgId,  int msgId,int state)
    {
        for (MessageListener listener : listeners) {
        	listener.MsgStateChange(realMsgId, msgId,state);
        }    
    }
    
    /** 
     * 重载equals方法 
     */  
    @Override
    public boolean equals(Object obj) {  
       // Only the kid is compared; group id and listeners play no part, which keeps this
       // consistent with hashCode.
       if (obj instanceof Chat) {  
    	   Chat other = (Chat) obj;  
    		return toKid.equals(other.getKid());  
       }  
      return false;  
    }  

    @Override
    public int hashCode() {
        return toKid.hashCode();
    }

}
