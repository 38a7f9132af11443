package com.message.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.message.service.Contact;

import org.junit.Test;

/**
 * A message to a chat that is not open is notified; the notification opens the chat, which clears it.
 */
public class ChatNotificationTest extends TwoAccounts {
	@Test
	public void aMessageToAClosedChatIsNotifiedAndTheNotificationOpensIt() throws Exception {
		bringTheFriendsIn();
		lisiSends(0, 1, "晚上一起吃饭f001");
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("the notification", 20000, () -> shadowOf(nm).getNotification((int) friend.imId) != null);
		// then a message in a group lisi made with zhangsan: a second chat, a second notification
		lisi.send("SMSG", "seq", 5, "cmd", 130, "src", kid(friend.imId), "body", "周末义工群");
		String group = await("RESULT", "code", "22").get("text");
		lisi.send("SMSG", "seq", 6, "cmd", 133, "src", kid(friend.imId), "group", group, "body", String.valueOf(me.imId));
		assertEquals("1", await("RESULT", "code", "25").get("ok"));
		lisiSends(Integer.parseInt(group), 1, "欢迎");
		host.waitFor("the group's notification", 20000, () -> shadowOf(nm).getNotification(Integer.parseInt(group)) != null);

		// the older notification still opens lisi's chat, not the group's
		Notification n = shadowOf(nm).getNotification((int) friend.imId);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), tap.getComponent().getClassName());
		Contact c = tap.getParcelableExtra("contact");
		assertEquals(0, c.getGroupId());
		assertEquals(kid(friend.imId), c.getKID());

		host.top().startActivity(tap);
		host.waitFor("the chat", 10000, () -> host.top() instanceof Chat && list(host.top()).getAdapter() != null);
		Chat chat = (Chat) host.top();
		waitForRows(chat, 1);
		assertEquals(tap.getStringExtra("userName"), ((TextView) chat.findViewById(R.id.topbar_title)).getText().toString());
		// an open chat has no notification
		host.waitFor("the notification gone", 10000, () -> shadowOf(nm).getNotification((int) friend.imId) == null);
	}
}
