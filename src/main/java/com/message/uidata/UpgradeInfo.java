/*
 * Holds the upgrade notice the messaging server sends: an int type, a URL and notes, where the
 * notes can be set but have no getter in this class.
 */
package com.message.uidata;

/**
 * The upgrade notice the messaging server sends after connecting.
 */
public class UpgradeInfo {
	private int upgradeType;
	private String url;
	private String upgradeNotes;

	public int getUpgradeType() {
		return upgradeType;
	}

	public void setUpgradeType(int upgradeType) {
		this.upgradeType = upgradeType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUpgradeNotes(String upgradeNotes) {
		this.upgradeNotes = upgradeNotes;
	}
}
