// Replacement for the GOMO "gau" net library's request queue (com.gau.utils.net), which can't be had
// here; written from the project's callers (HttpAdapter.request(String)).
package com.gau.utils.net;

import android.content.Context;
import android.util.Log;

import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.gau.utils.net.util.NetLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * A queue of requests run by two worker threads over Apache httpclient. A request without post
 * data is a GET, otherwise a POST of the bytes. The listener hears onStart, then onFinish with what
 * the request's operator made of an HTTP 200 reply, or onException with the HTTP status (or
 * REASON_IO when the exchange failed), all on the worker thread.
 */
public class HttpConnectScheduler {
	/** The reason given to onException when the connection or the operator failed. */
	public static final int REASON_IO = -1;

	private static final String TAG = "HttpConnectScheduler";
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "gau-net");
		t.setDaemon(true);
		return t;
	});

	public HttpConnectScheduler(Context context) {
	}

	public void addRequest(final THttpRequest request) {
		WORKERS.execute(() -> run(request));
	}

	private void run(THttpRequest request) {
		IConnectListener listener = request.getReceiver();
		if (listener != null) {
			listener.onStart(request);
		}
		HttpRequestBase method;
		if (request.getPostData() == null) {
			method = new HttpGet(request.getUri());
		} else {
			HttpPost post = new HttpPost(request.getUri());
			post.setEntity(new ByteArrayEntity(request.getPostData()));
			method = post;
		}
		for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
			method.addHeader(h.getKey(), h.getValue());
		}
		IResponse result;
		try (CloseableHttpClient client = newClient();
				CloseableHttpResponse response = client.execute(method)) {
			int code = response.getStatusLine().getStatusCode();
			if (NetLog.isPrintLog()) {
				Log.d(TAG, request + " -> " + code);
			}
			if (code != 200) {
				if (listener != null) {
					listener.onException(request, code);
				}
				return;
			}
			result = request.getOperator() == null ? null : request.getOperator().operateHttpResponse(request, response);
		} catch (Exception e) {
			if (NetLog.isPrintLog()) {
				Log.w(TAG, request + " failed", e);
			}
			if (listener != null) {
				listener.onException(request, REASON_IO);
			}
			return;
		}
		if (listener != null) {
			listener.onFinish(request, result);
		}
	}

	/** Plain http only: httpclient's SSL classes clash with the older ones android-all carries. */
	private static CloseableHttpClient newClient() {
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}
}
