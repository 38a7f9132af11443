package com.message.ui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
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

/**
 * The upgrade (UpgradeUtils) downloads the package through the DownloadManager and asks
 * getDownloadInfo(i).getState() whether a download is still loading.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	private final byte[] body = new byte[40000];
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		body[0] = 'P';
		body[1] = 'K';
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/KMsg.apk", exchange -> {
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

	@Test
	public void downloadIsSavedAndItsStateFollowsTheTransfer() throws Exception {
		DownloadManager manager = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download/KMsg.apk");
		final File[] result = { null };
		final String[] failure = { null };
		manager.addNewDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/KMsg.apk", "KMsg.apk",
				target.getPath(), false, false, new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						result[0] = responseInfo.result;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						failure[0] = msg;
					}
				});
		assertEquals(1, manager.getDownloadInfoListCount());

		long deadline = System.currentTimeMillis() + 20000;
		while (result[0] == null && failure[0] == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertEquals(null, failure[0]);
		assertEquals(target, result[0]);
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		assertEquals(HttpHandler.State.SUCCESS, manager.getDownloadInfo(0).getState());
		assertEquals(HttpHandler.State.SUCCESS, new DownloadManager(RuntimeEnvironment.getApplication())
				.getDownloadInfo(0).getState());
	}
}
