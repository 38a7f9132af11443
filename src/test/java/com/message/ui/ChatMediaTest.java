package com.message.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.message.ui.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Files in a chat: a picture and a video picked from files and held voice are uploaded and sent;
 * lisi's voice is fetched when shown and lisi's video when tapped, each checked against its MD5, then played.
 */
public class ChatMediaTest extends TwoAccounts {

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
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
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
		host.waitFor("its length", 10000, () -> "2″".equals(((TextView) row(chat, 3).findViewById(R.id.audioTime)).getText().toString()));

		// it plays on while its row is shown again, and the idle players replaced meanwhile are released
		row(chat, 3).findViewById(R.id.msg_bg).performClick();
		host.settle();
		ShadowMediaPlayer playing = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
		row(chat, 3);
		row(chat, 3);
		assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
		int live = 0;
		for (ShadowMediaPlayer p : players) {
			if (p.getState() != ShadowMediaPlayer.State.END) live++;
		}
		assertEquals("the one playing and the shared one", 2, live);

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
}
