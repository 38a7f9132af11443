package com.message.kmsg.push;

import cn.zenlatra.kmsg.service.KMessage;

/**
 * Gets the messages that come in push mode; true means the message was handled.
 */
public interface PushMessageListener {
	public boolean MessageReceived(KMessage msg);
}
