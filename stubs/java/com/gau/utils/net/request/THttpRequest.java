// Replacement for the GOMO "gau" net library's request (com.gau.utils.net.request), which can't be had
// here; written from the project's callers (HttpAdapter.request(String), listeners that log it).
package com.gau.utils.net.request;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.operator.IHttpOperator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request for HttpConnectScheduler: a URL, post data (null for a GET), headers, operator, listener. */
public class THttpRequest {
	private final URI mUri;
	private final byte[] mPostData;
	private final IConnectListener mReceiver;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private IHttpOperator mOperator;

	public THttpRequest(String url, byte[] postData, IConnectListener receiver) throws URISyntaxException,
			IllegalArgumentException {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		mUri = new URI(url);
		mPostData = postData;
		mReceiver = receiver;
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public void setOperator(IHttpOperator operator) {
		mOperator = operator;
	}

	public URI getUri() {
		return mUri;
	}

	public byte[] getPostData() {
		return mPostData;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public IHttpOperator getOperator() {
		return mOperator;
	}

	public IConnectListener getReceiver() {
		return mReceiver;
	}

	@Override
	public String toString() {
		return (mPostData == null ? "GET " : "POST ") + mUri;
	}
}
