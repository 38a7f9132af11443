package com.message.service.aidl;

import cn.zenlatra.kmsg.service.GroupMsgList;
import com.message.service.IntArray;

/**
 * Results the connection hands to its client: connection state, upgrade notice, group offline
 * messages, data collection, agent (data channel) requests, group management, forced offline,
 * log out.
 */
interface IMsgListener {
	void ConnectState(int state, int param, String text);
	void RegEnd(int state, String text);
	void KMsgUpgrade(int upgradeType, String url, String upgradeNotes);
	boolean GroupLeaveMsgCountIn(in IntArray groupIds, in IntArray counts);
	boolean GroupLeaveMsgIn(in GroupMsgList msgs);
	boolean DataCollectionResultCome(String kid, int result, String text);
	boolean DataCollectionClassificationCome(String kid, int result, String text);
	boolean DataCollectionDataCome(String kid, int result, String text);
	boolean ForcedOfflineCome(int appId4, int uid);
	boolean DelGroupMemberCome(int appId4, int groupId, long creatorUid, long removedUid);
	boolean AgentRequestResultCome(int appId4, String kid, int state, String text);
	boolean CreateGroupResultCome(int appId4, String kid, int state, String text);
	boolean DeleteGroupResultCome(int appId4, String kid, int state, String text);
	boolean UpdateGroupResultCome(int appId4, String kid, int state, String text);
	boolean AddGroupMemberResultCome(int appId4, String kid, int state, String text);
	boolean DeleteGroupMemberResultCome(int appId4, String kid, int state, String text);
	boolean GetGroupMemberCome(int appId4, String kid, int state, String text);
	boolean ExitGroupMemberResultCome(int appId4, String kid, int state, String text);
	boolean LogOutResultCome(int appId4, String kid, int result);
}
