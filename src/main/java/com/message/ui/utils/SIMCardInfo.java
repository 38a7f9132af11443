package com.message.ui.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM card's own phone number, used to fill in the number to bind.
 */
public class SIMCardInfo {
	private final TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The line-1 number as the card reports it (for example "+8612345678901"), or null when the
	 * card does not hold one or reading it is not allowed.
	 */
	public String getNativePhoneNumber() {
		try {
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
