/*
 * Wraps one item queued for the native layer. The constructor used decides whether it carries a
 * client message, a control package or a server message, and mCmd holds the command code passed
 * with it. The package id and the native return id are set afterwards through setters.
 */
package cn.zenlatra.kmsg.netcall;

import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;

public class NDKPackage {
	public int mCmd;
	private KMessage mMsg;
	private int mNdkRetId;
	private int mPackageId;
	private ServerMessage mServerMsg;
	private ControlPackage mControl;
	private int mAppId4;
	private String sendApp;
	/**
	 * Command codes for mCmd. The constructors don't check that the code matches the payload.
	 */
	public static final int CMD_CMD_MSG = 1;
	public static final int CMD_SEND_MSG = 2;
	public static final int CMD_SERVER_MSG = 3;

	public int getAppId4() {
		return this.mAppId4;
	}

	public NDKPackage(int cmd, KMessage msg, int appid4) {
		mCmd = cmd;
		mMsg = msg;
		mAppId4 = appid4;
	}

	/**
	 * The control-package constructor leaves mAppId4 at 0.
	 */
	public NDKPackage(int cmd, ControlPackage msg) {
		mCmd = cmd;
		mControl = msg;
	}

	public NDKPackage(int cmd, ServerMessage msg, int appid4) {
		mCmd = cmd;
		mServerMsg = msg;
		mAppId4 = appid4;
	}

	public void setPackageId(int pkid) {
		mPackageId = pkid;
	}

	public void setNdkRetId(int id) {
		mNdkRetId = id;
	}

	public int getPackageId() {
		return mPackageId;
	}

	public int getNdkRetId() {
		return mNdkRetId;
	}

	public void setServerMsg(ServerMessage msg) {
		this.mServerMsg = msg;
	}

	public ServerMessage getServerMsg() {
		return this.mServerMsg;
	}

	public void setControlPackage(ControlPackage msg) {
		this.mControl = msg;
	}

	public ControlPackage getControlPackage() {
		return this.mControl;
	}

	public KMessage getMsg() {
		return mMsg;
	}

	public void setMessage(KMessage msg) {
		mMsg = msg;
	}
}
