/*
 * Sends one text in the chat with lisi, opens the chat's details screen, and confirms the clear
 * option in its dialog. It then checks that the chat is finishing and that storage holds no
 * messages between the logged-in user and lisi.
 */
package com.message.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.dorbelor.pm.R;
import com.pelnodor.BaseApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clearing a chat's history from its details screen removes its messages and closes the chat.
 */
public class ClearChatHistoryTest extends TwoAccounts {

	@Test
	public void clearingTheHistoryClosesTheChat() throws Exception {
		Chat chat = openWithLisi();
		((EditText) chat.findViewById(R.id.chat_input)).setText("要清掉的话");
		chat.findViewById(R.id.chat_send).performClick();
		// Waiting for the delivery means there is a message to clear, so the empty check at the
		// end is meaningful.
		await("DELIVER", "type", "1");
		chat.findViewById(R.id.rightButton).performClick();
		host.waitFor("the chat's details", 10000, () -> host.top() instanceof EditGroupActivity);
		host.top().findViewById(R.id.chat_message_clearchatrecord_layout).performClick();
		// Clearing happens only after the dialog's positive button is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.settle();
		assertTrue(chat.isFinishing());
		String myKid = BaseApplication.getInstance().getUserKid();
		assertTrue(BaseApplication.getInstance().getChatMessageStorage().loadMessages(myKid, kid(friend.imId), 0).isEmpty());
	}
}
