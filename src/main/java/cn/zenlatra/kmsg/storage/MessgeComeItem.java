package cn.zenlatra.kmsg.storage;

/**
 * One row of the msgcome table: a message announced by the network that no app has taken yet.
 */
public class MessgeComeItem {
	public long msgId;
	public String kid;
	public int appId;
}
