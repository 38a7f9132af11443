package com.message.ui.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's process going while downloads run, and holds the one DownloadManager.
 */
public class DownloadService extends Service {
	private static DownloadManager downloadManager;

	/**
	 * The DownloadManager, made (and the service started) on first use.
	 */
	public static synchronized DownloadManager getDownloadManager(Context appContext) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(appContext.getApplicationContext());
			appContext.startService(new Intent(appContext, DownloadService.class));
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
