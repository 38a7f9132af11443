/*
 * Tracks one connected app: its identity from a RegServiceObject, its app-level and user-level
 * certification flags, the verified user it may send to, and an adapter that message-id bindings
 * are forwarded to. The receive type decides which certification flag isMessageCerified reports.
 */
package cn.zenlatra.kmsg.data;

import cn.zenlatra.kmsg.netcall.NDKPackage;
import cn.zenlatra.kmsg.service.KMsgConnectionAdapter;
import cn.zenlatra.kmsg.service.RegServiceObject;
import cn.zenlatra.kmsg.storage.AppDescItem;
import cn.zenlatra.kmsg.utils.ZLog;

import java.util.Hashtable;

public class AppConnectItem {
	private static final String TAG = "AppConnectItem";
	public int mAppId;
	public int mCompanyId;
	public int mAppId4;
	public String mPackageString;
	public String mKid;
	public String mCertifyString;
	public int mVersion;
	private KMsgConnectionAdapter mAdapter;

	private int mMsgReciveType = 0;
	private boolean mCertified = false;
	private boolean mUserCertified = false;
	private String mVerifyUser;
	private String mAuthText;

	public Hashtable<Integer, NDKPackage> mLeaveCmd = new Hashtable<Integer, NDKPackage>();

	public long mConnectTime;
	public AppDescItem mAppDesc;

	public AppConnectItem(RegServiceObject obj) {
		mAppId = obj.getAppId();
		mCompanyId = obj.getCommpanyId();
		mPackageString = obj.getPackageName();
		mCertifyString = obj.getSignText();
		mConnectTime = obj.getConnectTime();
		// Company id goes in the high bits and app id in the low 10: company 3 and app 5 give (3
		// << 10) | 5 = 3077. App ids of 1024 or more overlap the company bits.
		mAppId4 = (mCompanyId << 10) | mAppId;
		_log = ZLog.getDefaultLog(null);
	}

	public void setLogin(String verifyuser, String authtext) {
		// The adapter-only constructor never assigns _log, so every logging call checks it for
		// null first.
		if (_log != null)
			_log.writeLog(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%setLogin "
					+ verifyuser);
		mVerifyUser = verifyuser;
		mAuthText = authtext;
	}

	ZLog _log;

	public void inserLeaveCmd(int packid, NDKPackage p) {
	}

	public void MessageWriteToNDK(NDKPackage msg) {

	}

	public String getVerifyUser() {
		return mVerifyUser;
	}

	public String getAuthText() {
		return mAuthText;
	}

	public void setUserCertify(boolean b) {
		if (_log != null)
			_log.writeLog(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%setUserCertify "
					+ b);
		mUserCertified = b;
	}

	public boolean isUserCertifid() {
		return mUserCertified;
	}

	public void setAppDescItem(AppDescItem app) {
		this.mAppDesc = app;
	}

	public AppDescItem getAppDescItem() {
		return this.mAppDesc;
	}

	/**
	 * Leaves the app ids, package name and connect time at their defaults and _log null.
	 */
	public AppConnectItem(KMsgConnectionAdapter adapter) {
		mAdapter = adapter;
	}

	public void setCertified(boolean d) {
		mCertified = d;
	}

	public boolean isCertified() {
		return mCertified;
	}

	public boolean isMessageCerified() {
		boolean b;
		// Receive types 0 and 2 use the app-level flag, and any other type uses the user flag. For
		// example, type 1 with only mCertified set gives false.
		if (mMsgReciveType == 0 || 2 == mMsgReciveType) {
			b = mCertified;
		} else {
			b = mUserCertified;
		}

		return b;
	}

	public void setMsgReciveType(int t) {
		if (_log != null)
			_log.writeLog(TAG, "setMsgReciveType " + t);
		mMsgReciveType = t;
	}

	public int getMsgReciveType() {
		return mMsgReciveType;
	}

	/**
	 * With no verified user, every KID may be sent. Otherwise only the matching KID, compared
	 * exactly on its Base64 string.
	 */
	public boolean isCanSend(KID kid) {
		boolean bRet = true;
		String kidstr = kid.toString();
		if (mVerifyUser != null) {
			if (_log != null)
				_log.writeLog(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%isCanSend "
						+ mVerifyUser + " " + kidstr);
			if (!kidstr.equals(mVerifyUser)) {
				bRet = false;
			}
		}
		return bRet;
	}

	public KMsgConnectionAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(KMsgConnectionAdapter adapter) {
		this.mAdapter = adapter;
	}

	public void BindMsgId(int uimsgid, long msgid, long time) {
		// With no adapter, the binding is dropped without notice.
		if (this.mAdapter != null) {
			mAdapter.bindMsgId(uimsgid, msgid, time);
		}
	}
}
