package com.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.pelnodor.BaseApplication;

import java.util.Map;

import org.junit.Test;

/**
 * One-to-one chat: a text with an expression goes out, its states (stored, read) show, the answer shows
 * with its expression as a picture and is reported read; the location card carries the located position.
 */
public class ChatOneToOneTest extends TwoAccounts {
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
}
