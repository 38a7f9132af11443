package com.message.net;

/**
 * Connection events of the messaging service as the client side hands them on: app and user
 * verification state, network state, upgrade notices and the result of a login.
 */
public interface ConnectListener {
	public void AuthEnd(boolean bSuccess, String kid);

	public void NetStateChange(int newState);

	public void KMsgStateChange(int newState);

	public void KMsgUpgrade(int upgradeType, String url, String upgradeNotes);

	public void LoginEnd(int endType, String userId, String kid, String auth, String type, long ruid);
}
