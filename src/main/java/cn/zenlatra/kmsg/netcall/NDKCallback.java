package cn.zenlatra.kmsg.netcall;

/**
 * Callbacks from the native layer and from the writer thread: NativeMsgNotify and NDKReader pass
 * the native notifications on through it, NDKWriter reports what it wrote and what failed.
 * MessageProgress is the implementation.
 */
public interface NDKCallback {

	void NotifyCome(int notifyCmd, int cmdPackageId, long notifyParam, String notifyStr, String paramStr2);

	void MessageStateChange(long msgId, int state, int appId4, int uiMsgId);

	void HeartBeatCome(int seg, boolean bSuccess);

	/**
	 * Runs on the native thread, before the send-end notify is queued.
	 */
	void preDealMsgIdCome(int packageId, NDKNotifyPackage notify);

	void MessageWriteToNDK(NDKPackage p);

	void NdkSendCMDErrorCome(int notifyCmd, NDKPackage p, long notifyParam, String notifyStr, String paramStr2);

	void NdkSendMessageErrorCome(int notifyCmd, NDKPackage p, long notifyParam, String notifyStr, String paramStr2);

	void NdkSendServerMessageErrorCome(int notifyCmd, NDKPackage p, long notifyParam, String notifyStr, String paramStr2);
}
