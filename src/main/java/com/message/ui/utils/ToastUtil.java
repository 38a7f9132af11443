package com.message.ui.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Shows the text as a toast for the given duration (Toast.LENGTH_SHORT or LENGTH_LONG).
	 */
	public static void makeText(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
