package com.message.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;
import com.lidroid.xutils.db.sqlite.Selector;
import com.message.kmsg.ChatThroughServiceTest;
import com.message.kmsg.ChatThroughServiceTest.Peer;
import com.message.storage.ChatMessageStorage;
import com.message.ui.activity.MainActivity;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.FileUtil;
import com.pelnodor.BaseApplication;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import server.MessagingServer;
import server.Store;

/**
 * The chat jobs with two accounts: zhangsan uses the app (AppHost: stubs/server, the app's
 * services, logged in through LoginActivity); lisi's phone is played in the messaging server's own
 * protocol (ChatThroughServiceTest.Peer) and uploads files over HTTP as the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatJobsTest {
	private AppHost host;
	private Store store;
	private Store.Account me, friend;
	private Peer lisi;

	@Before
	public void logIn() throws Exception {
		host = AppHost.start();
		store = host.server().store;
		synchronized (store) {
			me = store.accountByName("zhangsan");
			friend = store.accountByName("lisi");
		}
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("client_first_open", false).commit();
		Activity login = host.launchLauncher();
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.login_account_edittext)).setText(me.uname);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
		lisi = new Peer(8001, friend.uname, friend.authCode);
	}

	@After
	public void close() throws Exception {
		if (lisi != null) lisi.close();
		host.close();
	}

	private static String kid(long uid) {
		return ChatThroughServiceTest.kid(uid);
	}

	/** The next line of lisi's phone with this verb and field value; other lines are passed over. */
	private Map<String, String> await(String verb, String key, String value) throws InterruptedException {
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
	private void lisiSends(int group, int type, String body) throws Exception {
		lisi.send("SEND", "ref", 1, "src", kid(friend.imId), "des", group > 0 ? null : kid(me.imId), "group", group,
				"type", type, "body", body, "ui", 1);
	}

	private Chat open(Intent extras) throws InterruptedException {
		Activity from = host.top();
		from.startActivity(new Intent(from, Chat.class).putExtras(extras));
		host.waitFor("the chat", 10000, () -> host.top() instanceof Chat && list(host.top()).getAdapter() != null);
		return (Chat) host.top();
	}

	private Chat openWithLisi() throws InterruptedException {
		return open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(friend.imId)).putExtra("userName", "李四"));
	}

	private static ListView list(Activity chat) {
		return (ListView) chat.findViewById(R.id.chat_list);
	}

	/** Row i as the list shows it (the adapter keeps one view per message). */
	private static View row(Chat chat, int i) {
		ListView list = list(chat);
		return list.getAdapter().getView(i, null, list);
	}

	private void waitForRows(Chat chat, int n) throws InterruptedException {
		host.waitFor(n + " rows", 20000, () -> list(chat).getAdapter().getCount() == n);
	}

	private static int pictures(TextView text) {
		Spanned s = (Spanned) text.getText();
		return s.getSpans(0, s.length(), ImageSpan.class).length;
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}

	@Test
	public void textsExpressionsStatesAndLocationOneToOne() throws Exception {
		Chat chat = openWithLisi();
		((EditText) chat.findViewById(R.id.chat_input)).setText("你好f005");
		chat.findViewById(R.id.chat_send).performClick();
		Map<String, String> sent = await("DELIVER", "type", "1");
		assertEquals("你好f005", sent.get("body"));
		assertEquals(kid(me.imId), sent.get("src"));
		View row = row(chat, 0);
		assertEquals(1, pictures((TextView) row.findViewById(R.id.textmsg_formclient_row_msg)));
		// a time of today is shown as HH:mm (the message time is in microseconds on the wire)
		assertTrue(((TextView) row.findViewById(R.id.textmsg_formclient_row_date)).getText().toString().matches("\\d\\d:\\d\\d"));

		// lisi's phone stores it (30), then it is read (40)
		lisi.send("SMSG", "seq", 3, "cmd", 116, "src", kid(friend.imId), "msgid", sent.get("id"), "status", 30);
		host.waitFor("sent", 10000, () -> "已发送".equals(((TextView) row(chat, 0).findViewById(R.id.status)).getText().toString()));
		lisi.send("SMSG", "seq", 4, "cmd", 116, "src", kid(friend.imId), "msgid", sent.get("id"), "status", 40);
		host.waitFor("read", 10000, () -> "已读".equals(((TextView) row(chat, 0).findViewById(R.id.status)).getText().toString()));

		// lisi answers with an expression: shown as a picture, and lisi hears it was read
		lisiSends(0, 1, "f012");
		waitForRows(chat, 2);
		assertEquals(1, pictures((TextView) row(chat, 1).findViewById(R.id.textmsg_formclient_row_msg)));
		await("STATE", "state", "40");

		// the location card carries the position the location service found
		chat.findViewById(R.id.chat_more).performClick();
		chat.findViewById(R.id.chat_location).performClick();
		String lat = BaseApplication.getInstance().getSharedPreferences().getString("location_lat", null);
		String lng = BaseApplication.getInstance().getSharedPreferences().getString("location_lng", null);
		assertNotNull(lat);
		assertEquals(lat + "," + lng, await("DELIVER", "type", "5").get("body"));
	}

	@Test
	public void textsInAGroup() throws Exception {
		lisi.send("SMSG", "seq", 5, "cmd", 130, "src", kid(friend.imId), "body", "周末义工群");
		String group = await("RESULT", "code", "22").get("text");
		lisi.send("SMSG", "seq", 6, "cmd", 133, "src", kid(friend.imId), "group", group, "body", String.valueOf(me.imId));
		assertEquals("1", await("RESULT", "code", "25").get("ok"));

		Chat chat = open(new Intent().putExtra("groupId", Integer.parseInt(group)).putExtra("userName", "周末义工群"));
		((EditText) chat.findViewById(R.id.chat_input)).setText("大家好");
		chat.findViewById(R.id.chat_send).performClick();
		Map<String, String> got = await("DELIVER", "group", group);
		assertEquals("大家好", got.get("body"));
		lisiSends(Integer.parseInt(group), 1, "欢迎");
		waitForRows(chat, 2);
		View row = row(chat, 1);
		assertEquals("欢迎", ((TextView) row.findViewById(R.id.textmsg_formclient_row_msg)).getText().toString());
		// in a group the sender's name is shown
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_name).getVisibility());
	}

	/** Picks a file in the chat's "+" panel (the gallery's answer is a file Uri). */
	private void pick(Chat chat, int button, File file) {
		chat.findViewById(R.id.chat_more).performClick();
		chat.findViewById(button).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private byte[] uploaded(Map<String, String> delivered, byte[] content) throws Exception {
		assertEquals("http://media.example/upload/attach/" + md5(content), delivered.get("url"));
		synchronized (store) {
			return store.files.get("attach/" + md5(content));
		}
	}

	/** lisi's phone uploads a file as SendMediaMessageUtil does (cmd 114, then the POST) and sends it. */
	private void lisiSendsFile(int type, byte[] content, int seq) throws Exception {
		lisi.send("SMSG", "seq", seq, "cmd", 114, "src", kid(friend.imId), "des", kid(me.imId), "type", type, "body",
				md5(content), "size", content.length, "ui", seq);
		Map<String, String> leave = await("UPLOAD", "seq", String.valueOf(seq));
		assertEquals("1", leave.get("ver"));
		HttpPost post = new HttpPost("http://" + leave.get("url"));
		MultipartEntity form = new MultipartEntity();
		form.addPart("ver", new StringBody("1"));
		form.addPart("verify", new StringBody(leave.get("verify")));
		form.addPart("attach", new ByteArrayBody(content, "file"));
		post.setEntity(form);
		String url = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		lisiSends(0, type, url);
	}

	@Test
	public void picturesVideoAndVoiceGoUpAndComeDown() throws Exception {
		Chat chat = openWithLisi();
		File dir = AppHost.app().getCacheDir();
		// a picture from a file: uploaded, then sent with its URL and a thumbnail
		File png = new File(dir, "photo.png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		byte[] picture = Files.readAllBytes(png.toPath());
		pick(chat, R.id.chat_picture, png);
		row(chat, 0);
		Map<String, String> got = await("DELIVER", "type", "2");
		assertArrayEquals(picture, uploaded(got, picture));
		assertTrue(got.get("ext").length() > 0);

		// a video file likewise
		File mp4 = new File(dir, "clip.mp4");
		byte[] video = "....ftypmp42 a short clip".getBytes("UTF-8");
		Files.write(mp4.toPath(), video);
		pick(chat, R.id.chat_video, mp4);
		row(chat, 1);
		assertArrayEquals(video, uploaded(await("DELIVER", "type", "4"), video));

		// voice held on the button: what the microphone recorded goes up
		chat.findViewById(R.id.chat_mode).performClick();
		View voiceButton = chat.findViewById(R.id.chat_voice);
		voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] voice = "#!AMR\n zhangsan says hello".getBytes("UTF-8");
		ShadowMediaRecorder recorder = shadowOf(recorderOf(chat));
		Files.write(new File(recorder.getOutputPath()).toPath(), voice);
		Thread.sleep(1100);
		voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		row(chat, 2);
		assertArrayEquals(voice, uploaded(await("DELIVER", "type", "3"), voice));

		// lisi's voice is fetched when shown and kept under its MD5, which it is checked against
		byte[] lisiVoice = "#!AMR\n lisi answers".getBytes("UTF-8");
		lisiSendsFile(3, lisiVoice, 20);
		waitForRows(chat, 4);
		row(chat, 3);
		File voiceFile = new File(FileUtil.GetAudioPath(), md5(lisiVoice) + ".amr");
		host.waitFor("the voice file", 20000, voiceFile::exists);
		assertArrayEquals(lisiVoice, Files.readAllBytes(voiceFile.toPath()));

		// lisi's video is fetched when tapped, checked, then played
		byte[] lisiVideo = "....ftypmp42 lisi's clip".getBytes("UTF-8");
		lisiSendsFile(4, lisiVideo, 21);
		waitForRows(chat, 5);
		row(chat, 4).findViewById(R.id.msg_bg).performClick();
		host.waitFor("the player", 20000, () -> host.top() instanceof PlayVideoActivity);
		String path = host.top().getIntent().getStringExtra("path");
		assertEquals(new File(FileUtil.GetVideoPath(), md5(lisiVideo) + ".mp4").getPath(), new File(path).getPath());
		assertArrayEquals(lisiVideo, Files.readAllBytes(new File(path).toPath()));
	}

	private static android.media.MediaRecorder recorderOf(Chat chat) throws Exception {
		java.lang.reflect.Field f = Chat.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		return (android.media.MediaRecorder) f.get(chat);
	}

	@Test
	public void conversationListCountsMarksPinsAndDeletes() throws Exception {
		MainActivity home = (MainActivity) host.top();
		ListView conversations = (ListView) home.findViewById(R.id.message_list);
		String myKid = BaseApplication.getInstance().getUserKid();
		ChatMessageStorage storage = BaseApplication.getInstance().getChatMessageStorage();
		lisiSends(0, 1, "在吗");
		lisiSends(0, 1, "明天见");
		host.waitFor("two unread", 20000, () -> conversations.getAdapter().getCount() == 1
				&& "2".equals(unread(conversations).getText().toString()) && unread(conversations).getVisibility() == View.VISIBLE);
		View row = conversations.getAdapter().getView(0, null, conversations);
		// mark read
		row.findViewById(R.id.chat_message_unread).performClick();
		assertEquals(View.GONE, unread(conversations).getVisibility());
		// pin
		row.findViewById(R.id.chat_message_top_chat).performClick();
		assertTrue(storage.isMessageTop(myKid, kid(friend.imId), 0));
		// opening the chat reads them: back on the list the count is gone
		lisiSends(0, 1, "在不在");
		host.waitFor("three unread", 20000, () -> "3".equals(unread(conversations).getText().toString()));
		conversations.performItemClick(row, 0, 0);
		host.waitFor("the chat", 10000, () -> host.top() instanceof Chat && list(host.top()).getAdapter() != null);
		waitForRows((Chat) host.top(), 3);
		host.top().finish();
		host.waitFor("the list again", 10000, () -> host.top() == home && unread(conversations).getVisibility() == View.GONE);
		// delete
		conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.chat_message_delete).performClick();
		assertEquals(0, conversations.getAdapter().getCount());
		assertTrue(storage.loadLastMessages(myKid).isEmpty());
	}

	private static TextView unread(ListView conversations) {
		return (TextView) conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.unreadmsg);
	}

	@Test
	public void clearingTheHistoryClosesTheChat() throws Exception {
		Chat chat = openWithLisi();
		((EditText) chat.findViewById(R.id.chat_input)).setText("要清掉的话");
		chat.findViewById(R.id.chat_send).performClick();
		await("DELIVER", "type", "1");
		chat.findViewById(R.id.rightButton).performClick();
		host.waitFor("the chat's details", 10000, () -> host.top() instanceof EditGroupActivity);
		host.top().findViewById(R.id.chat_message_clearchatrecord_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.settle();
		assertTrue(chat.isFinishing());
		String myKid = BaseApplication.getInstance().getUserKid();
		assertTrue(BaseApplication.getInstance().getChatMessageStorage().loadMessages(myKid, kid(friend.imId), 0).isEmpty());
	}

	/** A notice as the messaging server delivers it from a notice account, stored as the chat manager stores it. */
	private static void noticeFrom(long account, String json) {
		String myKid = BaseApplication.getInstance().getUserKid();
		KMessage notice = new KMessage(1, 0, kid(account), myKid, json, "", "", 0, 0, account, System.currentTimeMillis() * 1000);
		BaseApplication.getInstance().getChatMessageStorage().saveMessage(notice, false, "", 30);
	}

	@Test
	public void noticeRowsOpenTheScreensTheyName() throws Exception {
		noticeFrom(20201643L, "{\"type\":1,\"actid\":1,\"title\":\"活动动态\",\"content\":\"社区清洁日已通过审核\"}");
		Chat chat = open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(20201643L)).putExtra("userName", "活动动态"));
		View row = row(chat, 0);
		assertEquals("社区清洁日已通过审核", ((TextView) row.findViewById(R.id.textmsg_formclient_row_msg)).getText().toString());
		row.findViewById(R.id.msg_bg).performClick();
		host.waitFor("the activity", 10000, () -> host.top() instanceof ActDetailActivity);
		assertEquals(1, host.top().getIntent().getIntExtra("actid", 0));

		noticeFrom(20201641L, "{\"type\":1,\"title\":\"通知\",\"content\":\"你获得一张优惠券\"}");
		chat = open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(20201641L)).putExtra("userName", "通知"));
		row(chat, 0).findViewById(R.id.msg_bg).performClick();
		host.waitFor("my coupons", 10000, () -> host.top() instanceof MyCouponActivity);
	}

	@Test
	public void aMessageToAClosedChatIsNotifiedAndTheNotificationOpensIt() throws Exception {
		// the contacts tab brings the friends (lisi) into the local store
		host.top().findViewById(R.id.main_tab_contacts).performClick();
		host.waitFor("the friends", 20000, () -> {
			try {
				return BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid", "=", friend.imId)) != null;
			} catch (Exception e) {
				return false;
			}
		});
		lisiSends(0, 1, "晚上一起吃饭f001");
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("the notification", 20000, () -> shadowOf(nm).getNotification((int) friend.imId) != null);
		Notification n = shadowOf(nm).getNotification((int) friend.imId);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), tap.getComponent().getClassName());

		host.top().startActivity(tap);
		host.waitFor("the chat", 10000, () -> host.top() instanceof Chat && list(host.top()).getAdapter() != null);
		Chat chat = (Chat) host.top();
		waitForRows(chat, 1);
		assertEquals(tap.getStringExtra("userName"), ((TextView) chat.findViewById(R.id.topbar_title)).getText().toString());
		// an open chat has no notification
		host.waitFor("the notification gone", 10000, () -> shadowOf(nm).getNotification((int) friend.imId) == null);
	}

	@Test
	public void aDataCollectionFormGoesOutAsAMessage() throws Exception {
		Activity from = host.top();
		from.startActivity(new Intent(from, NewTypeActivity2.class));
		host.settle();
		Activity form = host.top();
		assertTrue(form instanceof NewTypeActivity2);
		((EditText) form.findViewById(R.id.ET_teacherId)).setText("T001");
		((EditText) form.findViewById(R.id.ET_name)).setText("张三");
		((EditText) form.findViewById(R.id.ET_workTime_overYears)).setText("1.5");
		((EditText) form.findViewById(R.id.ET_workTime_thisYear)).setText("3.0");
		form.findViewById(R.id.confirmButton).performClick();
		assertEquals("今年行业、企业一线工作时间必须是整数", ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.ET_workTime_thisYear)).setText("3");
		form.findViewById(R.id.confirmButton).performClick();
		// the form goes to the collection account as a teacher message (type 13); the account is
		// not online, so the server keeps it and says so (state 50)
		String myKid = BaseApplication.getInstance().getUserKid();
		String collector = new KID(102401, 10008L, (short) 0).toString();
		ChatMessageStorage storage = BaseApplication.getInstance().getChatMessageStorage();
		host.waitFor("the form kept for the collector", 20000, () -> {
			List<KMessage> sent = storage.loadMessages(myKid, collector, 0);
			return sent.size() == 1 && sent.get(0).getMsgId() > 0 && sent.get(0).getStatus() == 50;
		});
		KMessage sent = storage.loadMessages(myKid, collector, 0).get(0);
		assertEquals(13, sent.getMsgType());
		assertTrue(sent.getMsgBody(), sent.getMsgBody().contains("\"TableName\":\"PG_B_XNZRJBQK\""));
		assertTrue(sent.getMsgBody(), sent.getMsgBody().contains("\"name\":\"张三\""));
	}
}
