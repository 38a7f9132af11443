package com.message.net;

/**
 * Results of the group requests. state 0 is success; text is the server's answer (for
 * CreateGroupResultCome the new group id).
 */
public interface GroupManagerListener {
	public boolean CreateGroupResultCome(int appId4, String kid, int state, String text);

	public boolean DeleteGroupResultCome(int appId4, String kid, int state, String text);

	public boolean UpdateGroupResultCome(int appId4, String kid, int state, String text);

	public boolean AddGroupMemberResultCome(int appId4, String kid, int state, String text);

	public boolean DeleteGroupMemberResultCome(int appId4, String kid, int state, String text);

	public boolean GetGroupMemberCome(int appId4, String kid, int state, String text);

	public boolean ExitGroupMemberResultCome(int appId4, String kid, int state, String text);
}
