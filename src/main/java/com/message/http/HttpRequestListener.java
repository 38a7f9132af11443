package com.message.http;

/**
 * Progress and end of one HttpRequest.
 */
public interface HttpRequestListener {
	public void onRequestProgress(HttpRequest request, boolean isDownload, int progress);

	public void onRequestFailed(HttpRequest request);

	public void onRequestFinshed(HttpRequest request);
}
