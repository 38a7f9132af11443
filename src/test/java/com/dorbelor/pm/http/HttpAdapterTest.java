/*
 * Runs HttpAdapter's login call against a local HttpServer that records each POST and answers with
 * a gzipped reply the test chooses. The handler fills form and data from the request, and the
 * listener built by adapter() queues every callback in calls. next() drains that queue while
 * running the main looper, so a test sets reply, calls reqLogin, reads one callback, then inspects
 * what the server received.
 */
package com.dorbelor.pm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * HttpAdapter against a small volunteer API on 127.0.0.1:80 (api.example through the
 * hosts file): the form POST (AppClient) as login sends it, and the failure statuses it reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HttpAdapterTest {
	private HttpServer server;
	/** The form fields and the decoded data JSON of the last request, and the reply to give. */
	private final Map<String, String> form = new HashMap<String, String>();
	/**
	 * Written on the server thread and read by the test, hence volatile; it is replaced only when
	 * a request carries a data field, so it can still hold an earlier request's JSON.
	 */
	private volatile JSONObject data;
	/**
	 * Must be set before the request: if it is null the handler throws and answers 500.
	 */
	private volatile String reply;
	/**
	 * Each entry holds the callback kind, the request and the calling thread, plus the response or
	 * the reason code for finish and exception.
	 */
	private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/volunteer/dynamic/common", ex -> {
			try {
				form.clear();
				// Keeps the digits after funid= in the query; if the query lacks funid, the whole
				// query is stored unchanged.
				form.put("funid", ex.getRequestURI().getQuery().replaceAll(".*funid=(\\d+).*", "$1"));
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
				for (String kv : body.split("&")) {
					// Pairs without '=' are dropped; splitting at the first '=' lets a value
					// itself contain '='.
					if (kv.contains("=")) {
						form.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"),
								URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
					}
				}
				if (form.containsKey("data")) {
					// ISO-8859-1 maps chars 0 to 255 one to one onto bytes, turning the decoded
					// value back into gzip bytes before they are inflated and read as UTF-8 JSON.
					byte[] gz = form.get("data").getBytes(StandardCharsets.ISO_8859_1);
					data = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), "UTF-8"));
				}
				// the reply goes back gzipped: the client must detect it
				byte[] out = HttpUtil.gzip(reply.getBytes("UTF-8"));
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception e) {
				// Any failure above, such as a null reply or data that is not gzip or JSON, ends
				// in a 500 with no body.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private HttpAdapter adapter() {
		return new HttpAdapter(RuntimeEnvironment.getApplication(), new IConnectListener() {
			public void onStart(THttpRequest request) {
				calls.add(new Object[] {"start", request, Thread.currentThread()});
			}

			public void onFinish(THttpRequest request, IResponse response) {
				calls.add(new Object[] {"finish", request, Thread.currentThread(), response});
			}

			public void onException(THttpRequest request, int reason) {
				calls.add(new Object[] {"exception", request, Thread.currentThread(), reason});
			}
		});
	}

	/** Waits for the next callback, running the main looper meanwhile (the POST path calls back there). */
	private Object[] next() throws InterruptedException {
		// 200 polls of 50 ms give about ten seconds before the test fails; idling first runs
		// callbacks posted to the main thread.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] c = calls.poll(50, TimeUnit.MILLISECONDS);
			if (c != null) {
				return c;
			}
		}
		throw new AssertionError("no callback");
	}

	@Test
	public void loginPostsGzippedFormAndParsesTheReply() throws Exception {
		reply = "{\"result\":{\"status\":1,\"msg\":\"\"},\"vstatus\":2,\"vnum\":\"V100\",\"uid\":\"7\",\"uname\":\"li\","
				+ "\"authCode\":\"abc\",\"jf\":12,\"ticket_url_1\":\"t1\",\"ticket_url_2\":\"t2\",\"ticket_url_3\":\"t3\"}";
		// The non-ASCII password checks that UTF-8 text survives gzip and form encoding on its way
		// to the server's JSON.
		adapter().reqLogin("li", "秘密pw", false);

		Object[] c = next();
		assertEquals("finish", c[0]);
		assertNull(c[1]);
		// The finish callback is delivered on the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), c[2]);
		assertEquals("3", form.get("funid"));
		assertEquals("1", form.get("handle"));
		assertEquals("1", form.get("shandle"));
		assertEquals(2, data.getInt("pv"));
		assertEquals("li", data.getString("username"));
		assertEquals("秘密pw", data.getString("password"));

		IResponse response = (IResponse) c[3];
		// The reply comes back as a JSONObject, which HttpDataPaser turns into the login fields.
		assertEquals(2, response.getResponseType());
		RqRegistVtinfo info = HttpDataPaser.paserLoginVtinfo((JSONObject) response.getResponse());
		assertEquals(2, info.vstatus);
		assertEquals("V100", info.vnum);
		assertEquals("abc", info.authCode);
		assertEquals("t3", info.ticket_url_3);
	}

	@Test
	public void failureStatusesToastTheMessageAndReportTheCode() throws Exception {
		reply = "{\"result\":{\"status\":-2,\"msg\":\"密码错误\"}}";
		adapter().reqLogin("li", "x", false);
		Object[] c = next();
		assertEquals("exception", c[0]);
		// Status -2 is passed on as the exception reason, and its msg becomes the toast.
		assertEquals(-2, c[3]);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

		// Status -1 is reported as reason 0, and the toast shows the app's YZoneApiFailTips text
		// instead of the server's msg.
		reply = "{\"result\":{\"status\":-1,\"msg\":\"YZone Api faild: down\"}}";
		adapter().reqLogin("li", "x", false);
		c = next();
		assertEquals(0, c[3]);
		assertEquals(RuntimeEnvironment.getApplication().getString(com.dorbelor.pm.R.string.YZoneApiFailTips),
				ShadowToast.getTextOfLatestToast());
	}
}
