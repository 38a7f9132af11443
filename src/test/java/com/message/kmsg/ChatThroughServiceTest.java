package com.message.kmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.zenlatra.kmsg.BaseService;
import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.utils.ZLog;

import com.alibaba.fastjson.JSON;
import com.message.net.AgentRequestListener;
import com.message.net.ConnectListener;
import com.message.net.DataCollectionListener;
import com.message.service.KMsgService;
import com.message.service.KMsgSetting;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IMessageListener;
import com.message.ui.utils.RequestHelper;
import com.message.util.tools.DataCollectionUtil;
import com.pelnodor.BaseApplication;

import server.MessagingServer;
import server.Store;

/**
 * The messaging client as the app drives it: ConnectKMsgObject binds the client service, which binds
 * BaseService, and the user logs in (LoginUtil's calls). When the messaging server is back after a
 * loss, the app takes the session of the silent re-login. What the user adds through data collection
 * is selected back. Peer plays another device in the messaging server's own protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatThroughServiceTest {
	public static final int APP = 10242049; // BaseApplication's KMsgSetting: company 10002, app 1
	public static final String KEY = "YOUR_KMSG_APP_KEY";

	MessagingServer server;
	Store store;
	Store.Account alice;
	int port;
	ServiceController<BaseService> baseService;
	ServiceController<KMsgService> clientService;
	final Events events = new Events();

	/** What reaches the app's listeners, one line per call. */
	static class Events extends IMessageListener.Stub implements ConnectListener {
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

		String await(String prefix) throws InterruptedException {
			return await(queue, prefix);
		}

		static String await(LinkedBlockingQueue<String> queue, String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				String e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (e != null && e.startsWith(prefix)) return e;
			}
			throw new AssertionError("no " + prefix);
		}

		public void AuthEnd(boolean ok, String kid) { }
		public void NetStateChange(int state) { queue.add("net " + state); }
		public void KMsgStateChange(int state) { queue.add("state " + state); }
		public void KMsgUpgrade(int type, String url, String notes) { }
		public void LoginEnd(int type, String user, String kid, String auth, String loginType, long ruid) {
			queue.add("login " + type + " " + user + " " + kid);
		}

		public boolean processMessage(IChat chat, KMessage msg) { return true; }
		public void BindMsgId(int uiId, long msgId, long time) { }
		public void AttachUpLoad(int uiId, int ver, String url, String verify) { }
		public void MsgStateChange(IChat chat, long msgId, int uiId, int state) { }
	}

	/** A second device in the messaging server's own protocol. */
	public static class Peer implements AutoCloseable {
		final Socket socket;
		final OutputStream out;
		public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

		public Peer(int port, String account, String password) throws Exception {
			socket = new Socket("127.0.0.1", port);
			out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) lines.add(line);
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			send("HELLO");
			send("APPVERIFY", "seq", 1, "app", APP, "p1", KEY);
			send("SMSG", "seq", 2, "cmd", 112, "des", kid(0), "body", account, "ext", password, "action", 1);
			Events.await(lines, "LOGIN");
		}

		public void send(String verb, Object... kv) throws Exception {
			out.write((MessagingServer.line(verb, kv) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		public Map<String, String> await(String verb) throws InterruptedException {
			return MessagingServer.parse(Events.await(lines, verb + " "));
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	public static String kid(long uid) {
		return MessagingServer.kid(APP, uid);
	}

	@Before
	public void setUp() throws Exception {
		// an approved seed account; the messaging password is the authCode of the volunteer login
		store = Store.load(Paths.get("stubs/server/seed.json"));
		alice = store.accountByName("zhangsan");
		server = new MessagingServer(store);
		port = server.start(0);
		System.setProperty("kmsg.server", "127.0.0.1:" + port);

		baseService = Robolectric.buildService(BaseService.class).create();
		clientService = Robolectric.buildService(KMsgService.class).create();
		hostServices(baseService, clientService);
	}

	/** The host's part: the services the app binds, created by the caller, are handed to the binding callers. */
	static void hostServices(ServiceController<BaseService> baseService, ServiceController<KMsgService> clientService) {
		Application app = RuntimeEnvironment.getApplication();
		ZLog.getDefaultLog(app);
		ConnectKMsgObject.getInstance(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ConnectKMsgObject.getKmsgServiceIntent(),
				new ComponentName(app, KMsgService.class), clientService.get().onBind(ConnectKMsgObject.getKmsgServiceIntent()));
		Intent base = new Intent().setClassName(app, BaseService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(base, new ComponentName(app, BaseService.class),
				baseService.get().onBind(base));
	}

	/**
	 * As LoginUtil: the user must be verified, then the app is verified (state 4) and the user logs
	 * in. Gives the login event.
	 */
	static String logIn(ConnectKMsgObject kmsg, Events events, Store.Account user) throws InterruptedException {
		kmsg.SetUIConnectListener(events);
		KMsgSetting setting = new KMsgSetting(KEY, 1386313557, APP);
		setting.setNeedAuthUser(true);
		assertTrue(kmsg.connectToServer(setting));
		shadowOf(Looper.getMainLooper()).idle(); // the client service connects and binds BaseService
		shadowOf(Looper.getMainLooper()).idle();
		events.await("state 4");
		assertTrue(kmsg.loginBySection(user.uname, null, user.authCode, kid(0)));
		return events.await("login ");
	}

	@After
	public void tearDown() throws Exception {
		clientService.destroy();
		baseService.destroy();
		server.stop();
	}

	@Test
	public void afterTheMessagingServerIsBackTheAppKeepsTheServersSession() throws Exception {
		ConnectKMsgObject kmsg = ConnectKMsgObject.getInstance(null);
		logIn(kmsg, events, alice);
		BaseApplication app = BaseApplication.getInstance();
		server.stop();
		events.await("net 20");
		assertFalse(app.isConnected());
		server = new MessagingServer(store);
		server.start(port);

		// the silent re-login gives a new sessionKey; its answer reaches the app as a login
		events.await("login 3 " + alice.uname);
		for (long end = System.currentTimeMillis() + 5000; !app.isConnected() && System.currentTimeMillis() < end; ) Thread.sleep(20);
		assertTrue(app.isConnected());
		synchronized (store) {
			assertEquals(alice.sessionKey, app.getSessionKey());
		}
		assertTheProfileRequestIsAnswered();
	}

	/** The profile request of the 设置 tab (RequestHelper.getMyInfo, with the app's session) is answered. */
	private static void assertTheProfileRequestIsAnswered() throws InterruptedException {
		final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
		RequestHelper.getInstance().getMyInfo(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), new AgentRequestListener() {
			@Override
			public boolean AgentRequestResultCome(int appId4, String kid, int state, String result) {
				replies.add(state + " " + result);
				return false;
			}
		});
		String reply = replies.poll(20, TimeUnit.SECONDS);
		assertTrue(String.valueOf(reply), reply != null && reply.startsWith("0 ") && reply.contains("\"status\":\"0\""));
	}

	@Test
	public void afterAReconnectRequestsGoThroughTheNewConnection() throws Exception {
		ConnectKMsgObject kmsg = ConnectKMsgObject.getInstance(null);
		logIn(kmsg, events, alice);
		// as a chat screen that finds no chat manager does: the service replaces its connection
		assertTrue(kmsg.Reconnect(null));
		shadowOf(Looper.getMainLooper()).idle();
		// the messaging service says so through the new connection, which logs in and takes requests
		events.await("state 5");
		assertTrue(kmsg.loginBySection(alice.uname, null, alice.authCode, kid(0)));
		events.await("login ");
		assertTheProfileRequestIsAnswered();
	}

	@Test
	public void dataCollectionAddedIsSelectedBack() throws Exception {
		ConnectKMsgObject kmsg = ConnectKMsgObject.getInstance(null);
		logIn(kmsg, events, alice);
		// the messaging client's public calls, answered through its data-collection listener
		final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
		kmsg.addDataCollectionListener(new DataCollectionListener() {
			public boolean DataCollectionResultCome(String kid, int result, String note) { return answers.add("added " + result + " " + note); }
			public boolean DataCollectionClassificationCome(String kid, int result, String text) { return answers.add("classes " + result); }
			public boolean DataCollectionDataCome(String kid, int result, String text) { return answers.add("data " + result + " " + text); }
		});
		String form = "{\"TableName\":\"PG_B_XNZRJBQK\",\"name\":\"张三\"}";
		kmsg.SendDataCollectionRequest_Add(kid(0), false, 0, form);
		assertEquals("added 0 1", answers.poll(20, TimeUnit.SECONDS));
		kmsg.SendDataCollectionRequest_Select(kid(0), false, 0,
				DataCollectionUtil.CreateGetTableJson(String.valueOf(alice.imId), "2015", "PG_B_XNZRJBQK", "", "", "", "", 0, 10));
		String data = answers.poll(20, TimeUnit.SECONDS);
		assertTrue(String.valueOf(data), data != null && data.startsWith("data 0 "));
		assertEquals(List.of(form), JSON.parseArray(data.substring(7), String.class));
	}
}
