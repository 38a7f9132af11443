/*
 * Describes one command for the native layer: a command code, two string and two int parameters,
 * and a package id. Each static factory fills the parameters its command needs and stamps the id
 * from a shared counter.
 */
package cn.zenlatra.kmsg.netcall;

import cn.zenlatra.kmsg.service.RegServiceObject;

public class ControlPackage {
	public static final int NDK_CMD_BIND_DID = 1;
	public static final int NDK_CMD_VERIFY_APP = 2;
	public static final int NDK_CMD_REQ_KID = 3;
	public static final int NDK_CMD_GET_APP_PACKAGENAME = 4;

	private int mCmd;
	private String mCmdParam1;
	private String mCmdParam2;
	private int mCmdParamValue1;
	private int mCmdParamValue2;
	private int mPackageId;
	/**
	 * Shared by every factory. Each one takes the current value and then adds one, so the first
	 * factory call in a process gets 1, the next gets 2, and so on. The public constructor and
	 * setPackageId leave it untouched.
	 */
	static int _PackageId = 1;

	public static ControlPackage createVerifyAppPackage(RegServiceObject obj) {
		ControlPackage p = new ControlPackage(NDK_CMD_VERIFY_APP, _PackageId);
		_PackageId++;
		p.mCmdParam1 = obj.getSignText();
		p.mCmdParam2 = obj.getCRC();
		p.mCmdParamValue2 = obj.getSignVersion();
		// Same packing as AppConnectItem's mAppId4: company 2 and app 7 give (2 << 10) | 7 = 2055.
		p.mCmdParamValue1 = (obj.getCommpanyId() << 10) | obj.getAppId();
		return p;
	}

	public static ControlPackage createBindPackage(String did) {
		ControlPackage p = new ControlPackage(NDK_CMD_BIND_DID, _PackageId);
		_PackageId++;
		p.mCmdParam1 = did;
		return p;
	}

	public static ControlPackage createREGKidPackage(int AppId4,
			String userid, String authText) {
		ControlPackage p = new ControlPackage(NDK_CMD_REQ_KID, _PackageId);
		_PackageId++;
		p.mCmdParam1 = userid;
		p.mCmdParam2 = authText;
		p.mCmdParamValue1 = AppId4;
		return p;
	}

	public static ControlPackage createReqAppPackage(int appId) {
		ControlPackage p = new ControlPackage(NDK_CMD_GET_APP_PACKAGENAME,
				_PackageId);
		_PackageId++;
		p.mCmdParamValue1 = appId;
		return p;
	}

	public int getCmdParamValue1() {
		return mCmdParamValue1;
	}

	public int getCmdParamValue2() {
		return mCmdParamValue2;
	}

	public ControlPackage(int cmd, int packageid) {
		this.mCmd = cmd;
		this.mPackageId = packageid;
	}

	public void setCmd(int cmd) {
		this.mCmd = cmd;
	}

	public int getCmd() {
		return mCmd;
	}

	public int getPackageId() {
		return mPackageId;
	}

	public void setPackageId(int pid) {
		mPackageId = pid;
	}

	public String getCmdParam1() {
		return mCmdParam1;
	}

	public String getCmdParam2() {
		return mCmdParam2;
	}

	public void setCmdParam1(String cmdParam1) {
		this.mCmdParam1 = cmdParam1;
	}

	public void setCmdParam2(String cmdParam2) {
		this.mCmdParam2 = cmdParam2;
	}
}
