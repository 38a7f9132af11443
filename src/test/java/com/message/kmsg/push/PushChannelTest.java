package com.message.kmsg.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import cn.zenlatra.kmsg.service.KMessage;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.HostJobs;
import com.message.kmsg.ChatThroughServiceTest;
import com.message.service.KMsgService;

import server.Store;

/**
 * The push channel as its caller drives it: PushConnectObject, started with the app's key, binds the
 * client service by class (declared in the manifest, so AppHost creates it), which binds BaseService
 * and has the app verified by the messaging server (stubs/server): connected. A message for the user
 * logged in on that connection comes as a pushed message to the caller's PushMessageListener.
 */
public class PushChannelTest extends HostJobs {
	@Test
	public void pushedMessageReachesTheListener() throws Exception {
		Store.Account me, lisi;
		synchronized (host.server().store) {
			me = host.server().store.accountByName("zhangsan");
			lisi = host.server().store.accountByName("lisi");
		}
		LinkedBlockingQueue<KMessage> received = new LinkedBlockingQueue<KMessage>();
		PushConnectObject push = PushConnectObject.getInstance(AppHost.app());
		push.SetPushMsgListener(received::add);
		assertTrue(push.StartPush(ChatThroughServiceTest.KEY, 1386313557, ChatThroughServiceTest.APP));
		host.waitFor("the push channel connected", 20000, () -> push.GetKMsgCurrentState() == 4);

		// the user logs in on the service the channel bound (as the channel's own testConnectToServer reaches it)
		KMsgService.getRunningService().getBind().login(null, me.uname, me.authCode, ChatThroughServiceTest.kid(0), 1);
		try (ChatThroughServiceTest.Peer peer = new ChatThroughServiceTest.Peer(8001, lisi.uname, lisi.authCode)) {
			peer.send("SEND", "ref", 1, "src", ChatThroughServiceTest.kid(lisi.imId), "des", ChatThroughServiceTest.kid(me.imId),
					"type", 1, "body", "推送到了吗", "ui", 1);
			host.waitFor("the pushed message", 20000, () -> !received.isEmpty());
		}
		KMessage msg = received.take();
		assertEquals(ChatThroughServiceTest.kid(lisi.imId), msg.getSrcKid());
		assertEquals("推送到了吗", msg.getMsgBody());
	}
}
