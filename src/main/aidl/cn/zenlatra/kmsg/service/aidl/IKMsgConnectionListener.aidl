package cn.zenlatra.kmsg.service.aidl;

import cn.zenlatra.kmsg.service.GroupMsgList;
import cn.zenlatra.kmsg.service.KMessage;
import com.message.service.IntArray;

/** Events of one app's connection (called by KMsgConnectionAdapter, implemented in KMsgConnection). */
interface IKMsgConnectionListener {
	void setMsgId(int uiId, long msgId, long time);
	void NewMessageCome(int state);
	void LoginEnd(int type, String userName, String kid, String auth, String loginType, long ruid);
	void MsgStateChange(long msgId, int uiId, int state);
	void AttachUpLoad(int uiId, int ver, String url, String verify);
	void NewMessage(in KMessage msg, boolean push);
	void GroupLeaveMsgIn(in GroupMsgList msgList);
	void GroupLeaveMsgCountIn(in IntArray groupIds, in IntArray counts);
	void DataCollectionResultCome(String desKid, int result, String text);
	void DataCollectionClassificationCome(String desKid, int result, String text);
	void DataCollectionDataCome(String desKid, int result, String text);
	void ForcedOfflineCome(int appId4, int uid);
	void LogOutResultCome(int appId4, String kid, int result);
	void DelGroupMemberCome(int appId4, int groupId, long creatorUid, long removedUid);
	void AgentRequestResultCome(int appId4, String kid, int state, String text);
	void CreateGroupResultCome(int appId4, String kid, int state, String text);
	void DeleteGroupResultCome(int appId4, String kid, int state, String text);
	void UpdateGroupResultCome(int appId4, String kid, int state, String text);
	void AddGroupMemberResultCome(int appId4, String kid, int state, String text);
	void DeleteGroupMemberResultCome(int appId4, String kid, int state, String text);
	void GetGroupMemberCome(int appId4, String kid, int state, String text);
	void ExitGroupMemberResultCome(int appId4, String kid, int state, String text);
	void ConnectStateChange(int state, int reason, String text);
	void KMsgUpgrade(int upgradeType, String url, String notes);
}
