package com.message.service.aidl;

import cn.zenlatra.kmsg.service.KMessage;
import com.message.service.aidl.IChat;

interface IPushListener {
	boolean processMessage(IChat chat, in KMessage msg);
	void ConnectState(int state, int param, String text);
}
