/*
 * Logs each connection-closed broadcast with its message and shows that message as a toast; a null
 * or empty message is only logged, and intents with any other action do nothing.
 */
package com.message.kmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Receives "KMessageConnectionClosed" and shows the reason the service sent in the "message"
 * extra.
 */
public class KMsgBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "KMsgBroadcastReceiver";
	public static final String KMSG_CONNECTION_CLOSED = "KMessageConnectionClosed";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is the receiver of equals, so a null action simply fails the check.
		if (KMSG_CONNECTION_CLOSED.equals(intent.getAction())) {
			String message = intent.getStringExtra("message");
			Log.d(TAG, "connection closed: " + message);
			if (!TextUtils.isEmpty(message)) {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
