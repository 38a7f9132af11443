package com.message.ui.utils;

import android.os.Build;

public class UIUtils {

	/**
	 * True on Android 3.0 (API 11) and later, where views have alpha.
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
