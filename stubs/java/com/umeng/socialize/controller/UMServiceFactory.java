// Stand-in for the UMeng share service factory, which can't be had here; written from its callers.
// The service it gives shares nothing: openShare says so in a toast and in the log.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SocializeConfig;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new NoShareService();
	}

	private static class NoShareService implements UMSocialService {
		private final SocializeConfig config = new SocializeConfig();
		private String content;

		@Override
		public SocializeConfig getConfig() {
			return config;
		}

		@Override
		public void setShareContent(String content) {
			this.content = content;
		}

		@Override
		public void openShare(Activity activity, boolean forceLogin) {
			Log.i("UMSocialService", "not shared (no share service here): " + content);
			Toast.makeText(activity, "分享服务不可用，未分享", Toast.LENGTH_SHORT).show();
		}
	}
}
