/*
 * Sends a form as a blocking HTTP POST and parses the reply into JSON. post builds the request and
 * opens a new client from newClient for that one call. Both the response and the client are closed
 * when the call ends. The body is decoded by HttpUtil.toJson, so gzipped and plain replies both
 * work.
 */
package com.dorbelor.pm.http;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a form to the volunteer API and returns the reply as JSON. Called on a worker thread.
 */
public class AppClient {
	private String url;

	public AppClient(String url) {
		this.url = url;
	}

	/**
	 * 同步提交表单(UTF-8), 返回服务端的JSON(可能是gzip); 回复为空时返回null
	 */
	public JSONObject post(List<NameValuePair> nvps) throws Exception {
		HttpPost post = new HttpPost(url);
		// Encodes the fields as application/x-www-form-urlencoded in UTF-8, keeping them in the
		// order the list holds them.
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		try (CloseableHttpClient client = newClient();
				CloseableHttpResponse response = client.execute(post)) {
			int code = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, and may be null when the reply has no
			// entity.
			byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
			if (code != 200) {
				// Any status other than 200 is reported as an IOException such as "HTTP 500", and
				// the body is not parsed.
				throw new IOException("HTTP " + code);
			}
			return HttpUtil.toJson(body);
		}
	}

	/**
	 * 只注册http: 不加载httpclient的SSL类(Robolectric下android-all里有同名的旧版, 会冲突)
	 */
	private static CloseableHttpClient newClient() {
		// Builds a fresh client and single-connection manager on every call, so calls share no
		// connections.
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}
}
