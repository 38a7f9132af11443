package cn.zenlatra.kmsg.storage;

public class AppDescItem {
	/**
	 * Holds one app's registration (id, version, package, notification activity) together with the
	 * notification settings used for it.
	 */
	private int mAppId;
	private int mVersion;
	
	private String packageName;
	private String notifyActivityName;
	
	/**
	 * The notification fields stay at 0 or null until setNotifySetting is called.
	 */
	private int m_NotifyDefaults;
	private int m_NotifyFlags;
	private String m_ringtone;
	private String m_notifyStr;
	private int m_SmallIconId;
	public AppDescItem (int appid, int ver, String pName, String aName) {
		mAppId = appid;		
		mVersion = ver;
		packageName = pName;
		notifyActivityName = aName;
	}
	/**
	 * Flags come before defaults in the parameter list, the reverse of the field order, so callers
	 * must pass them in this order.
	 */
	public void setNotifySetting(int NotifyFlags,
			int NotifyDefaults, int smallIconId, String ringtone, String notifyStr) {
		m_NotifyDefaults = NotifyDefaults;
		m_NotifyFlags = NotifyFlags;
		m_ringtone = ringtone;
		m_notifyStr = notifyStr;
		m_SmallIconId = smallIconId;
	}
	public void setPackage (String pName, String aName, int ver) {
		packageName = pName;
		notifyActivityName = aName;
		mVersion = ver;
	}

	public int getSmallIconId() {
		return m_SmallIconId;
	}
	public int getNotifyDefaults() {
		return m_NotifyDefaults;
	}
	public int getNotifyFlags() {
		return m_NotifyFlags;
	}
	public String getNotifyStr() {
		return m_notifyStr;
	}
	public String getRingtone() {
		return m_ringtone;
	}
	public int getAppId () {
		return mAppId;
	}
	
	public int getVersion () {
		return mVersion;
	}
	public String getPackageName () {
		return packageName;
	}
	public String getNotfiyActivityName () {
		// A null or empty stored name falls back to a default under the package. For example,
		// package "a.b" gives "a.b.kmsg.NoftifyActivity".
		if (notifyActivityName != null
				&& !notifyActivityName.equals("")) {
			return notifyActivityName;
		}
		return  packageName
				+ ".kmsg.NoftifyActivity";
	}

}
