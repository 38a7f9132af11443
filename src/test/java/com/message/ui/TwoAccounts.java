package com.message.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;
import com.lidroid.xutils.db.sqlite.Selector;
import com.message.kmsg.ChatThroughServiceTest;
import com.message.kmsg.ChatThroughServiceTest.Peer;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import server.MessagingServer;
import server.Store;

/**
 * The chat jobs with two accounts, one job a test class (each in its own JVM: the messaging
 * library and the client's stores are process-wide): zhangsan uses the app (AppHost: stubs/server,
 * the app's services, logged in through LoginActivity); lisi's phone is played in the messaging
 * server's own protocol (ChatThroughServiceTest.Peer).
 */
public abstract class TwoAccounts extends HostJobs {
	protected Store store;
	protected Store.Account me, friend;
	protected Peer lisi;

	@Before
	public void logInAsZhangsan() throws Exception {
		store = host.server().store;
		synchronized (store) {
			me = store.accountByName("zhangsan");
			friend = store.accountByName("lisi");
		}
		host.logIn(me.uname, "123456");
		lisi = new Peer(8001, friend.uname, friend.authCode);
	}

	@After
	public void close() throws Exception {
		if (lisi != null) lisi.close();
	}

	static String kid(long uid) {
		return ChatThroughServiceTest.kid(uid);
	}

	/** The next line of lisi's phone with this verb and field value; other lines are passed over. */
	Map<String, String> await(String verb, String key, String value) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			host.settle();
			String line = lisi.lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(verb + " ")) {
				Map<String, String> m = MessagingServer.parse(line);
				if (value.equals(m.get(key))) return m;
			}
		}
		throw new AssertionError("lisi got no " + verb + " with " + key + "=" + value);
	}

	/** lisi's phone sends a message to zhangsan (group 0) or to a group. */
	void lisiSends(int group, int type, String body) throws Exception {
		lisi.send("SEND", "ref", 1, "src", kid(friend.imId), "des", group > 0 ? null : kid(me.imId), "group", group,
				"type", type, "body", body, "ui", 1);
	}

	/** The contacts tab brings the friends (lisi) into the local store. */
	void bringTheFriendsIn() throws InterruptedException {
		host.top().findViewById(R.id.main_tab_contacts).performClick();
		host.waitFor("the friends", 20000, () -> {
			try {
				return BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid", "=", friend.imId)) != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	Chat open(Intent extras) throws InterruptedException {
		Activity from = host.top();
		from.startActivity(new Intent(from, Chat.class).putExtras(extras));
		host.waitFor("the chat", 10000, () -> host.top() instanceof Chat && list(host.top()).getAdapter() != null);
		return (Chat) host.top();
	}

	Chat openWithLisi() throws InterruptedException {
		return open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(friend.imId)).putExtra("userName", "李四"));
	}

	static ListView list(Activity chat) {
		return (ListView) chat.findViewById(R.id.chat_list);
	}

	/** Row i as the list shows it (the adapter keeps one view per message). */
	static View row(Chat chat, int i) {
		ListView list = list(chat);
		return list.getAdapter().getView(i, null, list);
	}

	void waitForRows(Chat chat, int n) throws InterruptedException {
		host.waitFor(n + " rows", 20000, () -> list(chat).getAdapter().getCount() == n);
	}

	static int pictures(TextView text) {
		Spanned s = (Spanned) text.getText();
		return s.getSpans(0, s.length(), ImageSpan.class).length;
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}
}
