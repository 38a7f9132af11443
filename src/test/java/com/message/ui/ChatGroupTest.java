package com.message.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbelor.pm.R;

import java.util.Map;

import org.junit.Test;

/**
 * Group chat: a text to a group lisi made and added zhangsan to, its state once lisi has it, and lisi's
 * answer with its sender shown.
 */
public class ChatGroupTest extends TwoAccounts {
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
		// lisi's phone stores it (30): the own row says sent, its spinner gone
		lisi.send("SMSG", "seq", 7, "cmd", 116, "src", kid(friend.imId), "msgid", got.get("id"), "status", 30);
		host.waitFor("sent", 10000, () -> "已发送".equals(((TextView) row(chat, 0).findViewById(R.id.status)).getText().toString())
				&& row(chat, 0).findViewById(R.id.loadingBar).getVisibility() == View.GONE);
		lisiSends(Integer.parseInt(group), 1, "欢迎");
		waitForRows(chat, 2);
		View row = row(chat, 1);
		assertEquals("欢迎", ((TextView) row.findViewById(R.id.textmsg_formclient_row_msg)).getText().toString());
		// in a group the sender's name is shown
		assertEquals(View.VISIBLE, row.findViewById(R.id.contact_name).getVisibility());
	}
}
