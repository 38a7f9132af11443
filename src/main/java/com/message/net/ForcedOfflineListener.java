package com.message.net;

/**
 * Told when the server logs this user out (logged in elsewhere) or removes a user from a group.
 */
public interface ForcedOfflineListener {
	public boolean ForcedOfflineCome(int appId4, int uid);

	public boolean DelGroupMemberCome(int appId4, int groupId, long creatorUid, long removedUid);
}
