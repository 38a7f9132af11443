// Stand-in for the UMeng share service, which can't be had here; written from its callers.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;

public interface UMSocialService {
	SocializeConfig getConfig();

	void setShareContent(String content);

	void openShare(Activity activity, boolean forceLogin);
}
