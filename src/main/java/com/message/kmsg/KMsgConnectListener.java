package com.message.kmsg;

/**
 * Steps of bringing up the messaging connection as ConnectKMsgObject reports them to the UI.
 */
public interface KMsgConnectListener {
	public void AppConnectEnd(int state, String text);

	public void LoginEnd(int state, String text);

	public void ConnectStateChange(int state, String text);
}
