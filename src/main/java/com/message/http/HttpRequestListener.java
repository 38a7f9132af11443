package com.message.http;

/**
 * Hears how an HttpRequest goes: progress while it runs, then either failed or finished.
 */
public interface HttpRequestListener {
	/**
	 * progress is a percentage of the upload (isDownload false) or download.
	 */
	void onRequestProgress(HttpRequest request, boolean isDownload, int progress);

	void onRequestFailed(HttpRequest request);

	void onRequestFinshed(HttpRequest request);
}
