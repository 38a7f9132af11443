package com.message.service.aidl;

import cn.zenlatra.kmsg.service.GroupArg;
import com.message.service.aidl.IConnectListener;

/**
 * Requests of a logged-in client: group offline messages, data collection, agent (data channel)
 * requests, group management, log out; and the listeners of the connection's state.
 */
interface IConnectKMsgFacade {
	void BindUserKid(String userId, String authText);
	void getGroupLeaveMsgCount(in GroupArg arg);
	void getGroupLeaveMsg(int groupId, long time);
	void SendDataCollectionRequest_Select(String kid, boolean priority, int type, String body);
	void SendDataCollectionRequest_Add(String kid, boolean priority, int type, String body);
	void SendAgentRequest(String kid, boolean priority, int type, String body);
	void CreateGroup(String name);
	void DeleteGroup(int groupId);
	void UpdateGroup(int groupId, String name, String note, String mark);
	void AddGroupMember(int groupId, long creatorUid, String userIds);
	void DeleteGroupMember(int groupId, String userIds);
	void GetGroupMember(int groupId);
	void UserLogoff();
	void ExitGroup(int groupId, int uid);
	void LogOut();
	int GetKMsgCurrentState();
	void addMessageListener(IConnectListener listener);
	void removeMessageListener(IConnectListener listener);
}
