package cn.zenlatra.kmsg.service.aidl;

import cn.zenlatra.kmsg.service.GroupArg;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.service.ServerMessage;
import com.message.service.KMsgSetting;

/** One app's connection to BaseService (implemented by KMsgConnectionAdapter, called by KMsgConnection). */
interface IKMsgConnection {
	long getRegDid();
	int getGroupLeaveMsgCount(in GroupArg groupArg);
	int recvGroupMsg(String kid, int groupId, long time);
	int SendDataCollectionRequest_Select(String srcKid, String desKid, boolean option, int actionType, String body);
	int SendDataCollectionRequest_Add(String srcKid, String desKid, boolean option, int actionType, String body);
	int SendAgentRequest(String srcKid, String desKid, boolean option, int actionType, String body);
	int CreateGroup(String myKid, String groupName);
	int DeleteGroup(String myKid, int groupId);
	int UpdateGroup(String myKid, int groupId, String groupName, String groupNote, String adminKey);
	int AddGroupMember(String myKid, int groupId, long creatorUid, String uids);
	int DeleteGroupMember(String myKid, int groupId, String uids);
	int GetGroupMember(String myKid, int groupId);
	int ExitGroup(String myKid, int groupId, int memberId);
	int LogOut(String kid);
	int BindKid(String kid, String flag);
	boolean updateSetting(in KMsgSetting setting);
	void VerifyApp(in RegServiceObject regObj);
	boolean logout(int appid, String kid);
	int Authenticate(String kid, String username, String apptoken, String serverKid, int logintype);
	void disconnect();
	int sendMsg(in KMessage msg);
	int sendMessageState(long msgId, int state);
	int SendServerMsg(in ServerMessage msg);
}
