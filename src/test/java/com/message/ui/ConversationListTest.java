package com.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.message.storage.ChatMessageStorage;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import org.junit.Test;

/**
 * The conversation list: unread counts, mark read (lasting until a new message), pin, reading by
 * opening the chat, delete.
 */
public class ConversationListTest extends TwoAccounts {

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
		// the mark lasts: a new message counts from it (the list is rebuilt from storage at each message)
		lisiSends(0, 1, "在不在");
		host.waitFor("one unread since the mark", 20000, () -> "1".equals(unread(conversations).getText().toString())
				&& unread(conversations).getVisibility() == View.VISIBLE);
		// opening the chat reads them: back on the list the count is gone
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
}
