/*
 * The two-argument share forwards to the three-argument overload with a null url.
 */
package com.message.ui.utils;

import android.content.Context;

public class ShareSDKUtil {


	public static void share(Context context, String content) {

		share(context, content, null);
	}

	public static void share(Context context, String content, String url) {

	}
}
