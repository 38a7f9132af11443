/*
 * Wraps one social share service. The first getInstance call registers two handlers from the share
 * SDK, one of them with setToCircle enabled, then removes three platforms from the share panel.
 * Share sets the text naming the activity and opens the panel, so its context must be an Activity.
 */
package com.message.ui.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class UMengSahreUtil {

	static UMSocialService mController;
	private static UMengSahreUtil instance = null;
	Context context;

	/**
	 * The handlers are built with the context from the first call, and later calls ignore their
	 * argument.
	 */
	public static synchronized UMengSahreUtil getInstance(Context context) {
		if (instance == null) {
			instance = new UMengSahreUtil();
			Log.LOG = false;
			String appID = "YOUR_WEIXIN_APP_ID";
			String appSecret = "YOUR_WEIXIN_APP_SECRET";
			UMWXHandler wxHandler = new UMWXHandler(context, appID, appSecret);
			wxHandler.addToSocialSDK();

			// 支持微信朋友圈

			UMWXHandler wxCircleHandler = new UMWXHandler(context, appID,
					appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			mController = UMServiceFactory
					.getUMSocialService("com.umeng.share");
			mController.getConfig().removePlatform(SHARE_MEDIA.QQ,
					SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT);
		}

		return instance;
	}

	public void Share(Context context, String actName) {

		mController
				.setShareContent("[义工之家]发起了\""
						+ actName
						+ "\"活动，快来一起参与吧。详情：http://www.share-site.example/home/index.html");
		mController.openShare((Activity) context, false);
	}
}
