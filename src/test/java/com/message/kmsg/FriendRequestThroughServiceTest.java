package com.message.kmsg;

import static com.message.kmsg.ChatThroughServiceTest.APP;
import static com.message.kmsg.ChatThroughServiceTest.kid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.nio.file.Paths;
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
import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.message.data.ReturnMessageJson;
import com.message.kmsg.ChatThroughServiceTest.Events;
import com.message.kmsg.ChatThroughServiceTest.Peer;
import com.message.net.AgentRequestListener;
import com.message.service.Contact;
import com.message.service.KMsgService;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IKMsgFacade;
import com.message.storage.ChatMessageStorage;

import server.MessagingServer;
import server.Store;

/**
 * A friend request and its acceptance, then the data channel, as the app does them: the request is
 * an operation message (type 14) built as SystemChat.sendAddFriendMessage builds it, the other user's
 * device answers "1" (type 15) as SystemChat.sendMsgReturnResult does, and the requester then asks
 * over the data channel (agent request, as RequestHelper.requestDataChannel sends it) for that user,
 * who is now a friend.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestThroughServiceTest {
	MessagingServer server;
	Store.Account alice, bob;
	int port;
	ServiceController<BaseService> baseService;
	ServiceController<KMsgService> clientService;
	/** LoginEnd's login JSON (id, sessionKey) and data-channel user id (ruid), as BaseApplication keeps them. */
	volatile String loginJson;
	volatile long ruid;
	final Events events = new Events() {
		@Override
		public void LoginEnd(int type, String user, String kid, String auth, String loginType, long ruid) {
			loginJson = auth;
			FriendRequestThroughServiceTest.this.ruid = ruid;
			super.LoginEnd(type, user, kid, auth, loginType, ruid);
		}
	};

	@Before
	public void setUp() throws Exception {
		// two approved seed accounts that are not friends yet
		Store store = Store.load(Paths.get("stubs/server/seed.json"));
		alice = store.accountByName("zhangsan");
		bob = store.accountByName("sunqi");
		server = new MessagingServer(store);
		port = server.start(0);
		System.setProperty("kmsg.server", "127.0.0.1:" + port);

		baseService = Robolectric.buildService(BaseService.class).create();
		clientService = Robolectric.buildService(KMsgService.class).create();
		ChatThroughServiceTest.hostServices(baseService, clientService);
	}

	@After
	public void tearDown() throws Exception {
		clientService.destroy();
		baseService.destroy();
		server.stop();
	}

	@Test
	public void acceptedFriendRequestMakesAFriend() throws Exception {
		ConnectKMsgObject kmsg = ConnectKMsgObject.getInstance(null);
		assertTrue(ChatThroughServiceTest.logIn(kmsg, events, alice).startsWith("login 3 "));
		String sessionKey = JSON.parseObject(loginJson).getString("sessionKey");

		try (Peer peer = new Peer(port, bob.uname, bob.authCode)) {
			// SystemChat.sendAddFriendMessage: an operation message with the adduser_name request
			IKMsgFacade facade = IKMsgFacade.Stub.asInterface(clientService.get().onBind(null));
			IChatManager chatManager = facade.getChatManager();
			Contact contact = chatManager.getContact(kid(bob.imId), 0);
			org.json.JSONObject ask = new org.json.JSONObject();
			ask.put("cmd", "adduser_name");
			ask.put("authInfo", "我是张三");
			ask.put("sessionKey", sessionKey);
			KMessage request = KMessage.createKMsg(14);
			request.setDesKid(contact.getKID());
			request.setEnryptType(0);
			request.setMsgBody(ReturnMessageJson.CreateReturnMsg(ask, 1, new String[] {"接受", "拒绝"}, new String[] {"1", "2"},
					alice.imId, bob.imId));
			request.setSrcKid(chatManager.getUserKid());
			ChatMessageStorage storage = ChatMessageStorage.getInstance(RuntimeEnvironment.getApplication());
			request.setUIMsgId(storage.saveMessage(request, true, "", 0));
			IChat chat = chatManager.createChat(contact, events);
			chat.setOpen(true);
			chat.sendMessage(request);

			// the other device accepts: SystemChat.sendMsgReturnResult's answer, naming the request's message id
			Map<String, String> got = peer.await("DELIVER");
			assertEquals("14", got.get("type"));
			JSONObject asked = JSON.parseObject(got.get("body"));
			String answer = ReturnMessageJson.CreateReturnMsgResult(asked.getLongValue("operationId"), "1",
					asked.getLongValue("sendId"), asked.getLongValue("receiveId"), 1);
			peer.send("SEND", "ref", 1, "src", kid(bob.imId), "des", kid(alice.imId), "type", 15, "body", answer,
					"msgid", got.get("id"), "ui", 7);
			peer.await("ACK");

			// RequestHelper.getTxidUserInfo through requestDataChannel
			JSONObject query = new JSONObject();
			query.put("cmd", "getTxidUserInfo");
			query.put("id", alice.imId);
			query.put("sessionKey", sessionKey);
			query.put("txid", bob.imId);
			final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
			AgentRequestListener listener = new AgentRequestListener() {
				@Override
				public boolean AgentRequestResultCome(int appId4, String kid, int state, String result) {
					replies.add(state + " " + result);
					return false;
				}
			};
			listener.setUserTag(query.get("cmd"));
			kmsg.removeAllAgentRequestListener();
			kmsg.addAgentRequestListener(listener);
			kmsg.SendAgentRequest(new KID(APP, ruid, (short) 0).toString(), false, 0, query.toJSONString());

			String reply = replies.poll(20, TimeUnit.SECONDS);
			assertTrue(String.valueOf(reply), reply != null && reply.startsWith("0 "));
			JSONObject json = JSON.parseObject(reply.substring(2));
			assertEquals("0", json.getString("status"));
			JSONObject user = json.getJSONObject("usersimpleinfo");
			assertEquals(bob.imId, user.getLongValue("txid"));
			assertEquals(0, user.getIntValue("isFriend"));
		}
	}
}
