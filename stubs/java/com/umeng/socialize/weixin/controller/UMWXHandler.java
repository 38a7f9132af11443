// Stand-in for the UMeng share service's WeChat platform, which can't be had here; written from its
// callers. Adding it changes nothing: the stand-in service shares nowhere.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void addToSocialSDK() {
	}

	public UMWXHandler setToCircle(boolean toCircle) {
		return this;
	}
}
