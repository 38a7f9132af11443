/*
 * A callback contract that receives either a batch of group messages or two integer arrays, each
 * call returning a boolean.
 */
package com.message.net;

import cn.zenlatra.kmsg.service.GroupMsgList;

import com.message.service.IntArray;

public interface GroupMsgListener {
	public boolean GroupLeaveMsgIn(GroupMsgList messages);

	public boolean GroupLeaveMsgCountIn(IntArray param1,IntArray param2);
}
