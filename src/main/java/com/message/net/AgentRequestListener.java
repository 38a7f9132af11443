package com.message.net;

/**
 * Result of one agent (data channel) request. The user tag lets the sender mark which request the
 * listener belongs to.
 */
public abstract class AgentRequestListener {
	private Object userTag;

	public abstract boolean AgentRequestResultCome(int appId4, String kid, int state, String result);

	public void setUserTag(Object tag) {
		userTag = tag;
	}

	public Object getUserTag() {
		return userTag;
	}
}
