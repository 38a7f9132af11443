/*
 * Carries one notification or message-state report from the native layer and decides whether it
 * goes into BaseService's command table. A static map from message id to last reported state is
 * shared by all instances. It lets store drop repeated states and tell whether an arriving message
 * already has a state recorded.
 */
package cn.zenlatra.kmsg.netcall;

import cn.zenlatra.kmsg.BaseService;

import java.util.Hashtable;

public class NDKNotifyPackage {

	public static final int PACKAGE_TYPE_NOTIFY = 1;
	public static final int PACKAGE_TYPE_MSG_STATE = 2;

	/**
	 * The key is the message id taken from notifyParam and the value is the last state stored for
	 * it; this class never removes entries.
	 */
	static Hashtable<Long, Long> msgRecvTable = new Hashtable<Long, Long>();
	/**
	 * 包类型
	 */

	public int packageType;
	/**
	 * 通知命令
	 */
	public int notifyCmd;
	/**
	 * 包的id号
	 */
	public int cmdPackageId;
	/**
	 * int型参数
	 */
	public long notifyParam;
	/**
	 * 协议栈种数据库中的rowid
	 */
	public int storeRowId;
	/**
	 * str参数
	 */
	public String notifyStr;
	/**
	 * 字符串参数
	 */
	public String paramStr2;
	public int appId4;

	/**
	 * 构造函数
	 * 
	 * @param type 包类型
	 */
	public NDKNotifyPackage(int type) {
		packageType = type;
	}

	/**
	 * 是否需要保存
	 */
	public boolean isNeedStore() {
		boolean bRet = false;
		if (packageType == PACKAGE_TYPE_MSG_STATE)
			bRet = true;
		else {
			// Notify commands 6 and 11, labelled message-arrival and send-end in toDebugString,
			// are stored; all others are not.
			switch (notifyCmd) {
			case 6:
			case 11:
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * 存储命令
	 */
	public boolean store(BaseService svr) {
		boolean bRet = false;
		if (isNeedStore()) {
			Long msgid = notifyParam;
			if (packageType == PACKAGE_TYPE_MSG_STATE) {

				// A state equal to the recorded one returns false before inserCmdIdTable, so the
				// duplicate is not stored. A new or changed state is recorded and returns true.
				// Example: msgid 42 with state 3 returns true, state 3 again returns false, then
				// state 4 returns true.
				Long lastState = msgRecvTable.get(msgid);
				if (lastState != null) {
					// Comparing a Long with an int unboxes the Long, so this is a numeric
					// comparison, not a reference check.
					if (lastState == notifyCmd) {
						return false;
					} else {
						msgRecvTable.put(msgid, (long) notifyCmd);
						bRet = true;
					}
				} else {
					msgRecvTable.put(msgid, (long) notifyCmd);
					bRet = true;
				}
			} else {
				// Command 6 returns true only when no state is recorded for its message id, and
				// command 11 always returns false. Both are still inserted below.
				if (notifyCmd == 6) {
					Long lastState = msgRecvTable.get(msgid);
					if (lastState != null) {
						bRet = false;
					} else {
						bRet = true;
					}
				}

			}
			svr.inserCmdIdTable(this);
		}
		return bRet;
	}

	/**
	 * 清理命令
	 */
	public void clear(BaseService svc) {
		if (isNeedStore()) {
			// Deletes by storeRowId, which this class never assigns itself.
			svc.deleteCmdTableItem(this.storeRowId);
		}
	}

	public String toDebugString() {
		StringBuffer sBuf = new StringBuffer();

		switch (packageType) {
		case PACKAGE_TYPE_NOTIFY:
			sBuf.append("Notify type = PACKAGE_TYPE_NOTIFY\n");
			break;
		case PACKAGE_TYPE_MSG_STATE:
			sBuf.append("Notify type = PACKAGE_TYPE_MSG_STATE\n");
			break;
		}

		if (PACKAGE_TYPE_MSG_STATE == packageType) {
			sBuf.append("state = " + notifyCmd + "\n");
			sBuf.append("uimsgId = " + cmdPackageId + "\n");
			sBuf.append("msgId = " + notifyParam + "\n");
			sBuf.append("appId4 = " + appId4 + "\n");
		} else {
			switch (notifyCmd) {
			case 1:
				sBuf.append("cmd = " + "NOTIFY_CMD_NET_DISCONNECT" + "\n");
				break;
			case 2:
				sBuf.append("cmd = " + "NOTIFY_CMD_NET_CONNECT_BEGIN" + "\n");
				break;
			case 3:
				sBuf.append("cmd = " + "NOTIFY_CMD_NET_CONNECT_END" + "\n");
				break;
			case 4:
				sBuf.append("cmd = " + "NOTIFY_CMD_BIND_DID_END" + "\n");
				break;
			case 5:
				sBuf.append("cmd = " + "NOTIFY_CMD_INIT_END" + "\n");
				break;
			case 6:
				sBuf.append("cmd = " + "NOTIFY_CMD_MSG_COME" + "\n");
				break;
			case 7:
				sBuf.append("cmd = " + "NOTIFY_CMD_PACKAGE_COME" + "\n");
				break;
			case 8:
				sBuf.append("cmd = " + "NOTIFY_CMD_APP_VERIFY_COME" + "\n");
				break;
			case 9:
				sBuf.append("cmd = " + "NOTIFY_REQ_DID" + "\n");
				break;
			case 10:
				sBuf.append("cmd = " + "NOTIFY_REG_KID_END" + "\n");
				break;
			case 11:
				sBuf.append("cmd = " + "NOTIFY_SEND_MSG_END" + "\n");
				break;
			case 12:
				sBuf.append("cmd = " + "NOTIFY_UPLOAD_RESP_COM" + "\n");
				break;
			case 13:
				sBuf.append("cmd = " + "NOTIFY_LEAVE_MSG_END" + "\n");
				break;
			case 14:
				sBuf.append("cmd = " + "NOTIFY_CMD_USER_VERIFY_COME" + "\n");
				break;
			}

			sBuf.append("cmdPackageId = " + this.cmdPackageId + "\n");
			sBuf.append("notifyParam = " + this.notifyParam + "\n");
			sBuf.append("notifyStr = " + this.notifyStr + "\n");
			sBuf.append("paramStr2 = " + this.paramStr2 + "\n");
		}

		return sBuf.toString();
	}
}
