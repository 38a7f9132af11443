package com.message.util.tools;

import android.content.Context;

import com.message.ui.utils.NetworkUtils;

/**
 * Instance form of {@link NetworkUtils} for the messaging service.
 */
public class NetworkUtil {
	private final Context context;

	public NetworkUtil(Context context) {
		this.context = context;
	}

	public boolean isNetworkConnected() {
		return NetworkUtils.isNetworkConnected(context);
	}
}
