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
import com.lidroid.xutils.db.sqlite.Selector;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import org.junit.Test;

/**
 * A message to a chat that is not open is notified; the notification opens the chat, which clears it.
 */
public class ChatNotificationTest extends TwoAccounts {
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
}
