package com.message.uidata;

import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;

/**
 * 消息服务器状态监听接口
 * 
 */
public interface ConnectMsgListener{
	 /**
     * 收到新消息
     * 
     * @param newMsg KMessage 最新的消息内容
     * @return boolean true处理成功，false处理失败
     */
    public boolean NewMessageCome(KMessage newMsg,boolean bPush);
    
    /**
     * sdk把消息发出去的返回
     * 
     * @param UIMsgId int 本地的msgID
     * @param realMsgId long 服务器返回的真实的消息id
     * @param Time long 服务器返回时间
     */    
    public void BindMsgId(int UIMsgId,long realMsgId,long Time);
    
    /**
     * sdk更新消息状态
     * 
     * @param realMsgId long 服务器返回的真实的消息id
     * @param UIMsgId int 本地的msgID     
     */    
    public void MsgStateChange(long realMsgId, int UIMsgId,  int state);
    
    
    /**
     * Gives the unread message count for a group.
     */
    public boolean GroupMsgCount(int groupid, int count);
    
    public boolean GroupMsgCome(GroupMsgList msgs, int groupid);
    
    /**
     * Reports an attachment upload for a local message id; ChatManagerObject treats version 0 with
     * null UpUrl and Crypt as a separate case.
     */
    void AttachUpLoad(int uiid, int version, String UpUrl, String Crypt);

}
