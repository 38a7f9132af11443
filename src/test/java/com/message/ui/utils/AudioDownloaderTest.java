/*
 * Checks that AudioDownloader fetches a voice file from a local HTTP server into the app's cache
 * directory, reports success to a Handler, and keeps retrying when the content's MD5 does not
 * match the file name. The server answers every path, counting requests in a shared counter and
 * sending the real bytes unless the path starts with "/bad/". download() starts one fetch and
 * pumps the paused main looper until a message arrives, fifteen seconds pass, or one second has
 * passed since the fourth request.
 */
package com.message.ui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.message.util.tools.StringUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A voice message's file is fetched when first played; its name is the MD5 of its content, which
 * FileUtil.Verify checks. A file that does not match is dropped and fetched again, at most three
 * more times.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {
	private final byte[] voice = "#!AMR\n voice bytes".getBytes();
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String md5;

	@Before
	public void startServer() throws Exception {
		// The hex MD5 of the served bytes doubles as the file name and so as the checksum the
		// downloader verifies.
		md5 = StringUtils.encodeHex(MessageDigest.getInstance("MD5").digest(voice));
		// Port 0 lets the system pick a free port; download() reads it back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// The "damaged" body differs from the voice bytes, so its digest never matches the
			// name and every fetch under /bad/ fails the check.
			byte[] body = exchange.getRequestURI().getPath().startsWith("/bad/") ? "damaged".getBytes() : voice;
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Message download(String dir) throws Exception {
		// A one-element array lets the anonymous Handler hand its result back to this method.
		final Message[] done = { null };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles msg once handleMessage returns, so a copy is kept.
				done[0] = Message.obtain(msg);
			}
		};
		String path = RuntimeEnvironment.getApplication().getCacheDir() + "/";
		String url = "127.0.0.1:" + server.getAddress().getPort() + "/" + dir + "/" + md5 + ".amr";
		new AudioDownloader(RuntimeEnvironment.getApplication(), url, path, md5 + ".amr", handler).downFile();
		long deadline = System.currentTimeMillis() + 15000;
		long settled = Long.MAX_VALUE;
		// The loop ends once a message arrives (the good case) or at the earlier limit: in the bad
		// case the fourth request sets settled one second ahead, so a late fifth request or a
		// message would still be seen.
		while (done[0] == null && System.currentTimeMillis() < Math.min(deadline, settled)) {
			// Runs whatever the downloader has posted to the main looper, which Robolectric does
			// not run on its own.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			if (requests.get() >= 4 && settled == Long.MAX_VALUE) {
				settled = System.currentTimeMillis() + 1000;
			}
		}
		return done[0];
	}

	@Test
	public void matchingFileIsSavedAndReported() throws Exception {
		Message done = download("good");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), md5 + ".amr");
		assertEquals(0, done.what);
		assertEquals(file.getPath(), done.getData().getString("path"));
		assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void damagedFileIsDroppedAfterFourTries() throws Exception {
		Message done = download("bad");
		assertEquals(null, done);
		// Four requests are the first fetch plus the three retries; none of them leaves a file
		// behind.
		assertEquals(4, requests.get());
		assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), md5 + ".amr").exists());
	}
}
