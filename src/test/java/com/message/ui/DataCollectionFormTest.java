/*
 * Drives NewTypeActivity2 in two ways. The first test opens it from the current top activity and
 * fills in the teacher id, the name and two work-time fields. It checks that a non-integer
 * this-year time is refused with a toast, and that the corrected form is then stored as one
 * message to the collector account, with a server id, state 50, type 13 and a JSON body. The
 * second test builds the activity with Robolectric so the service connection has not arrived when
 * confirm is clicked. It checks that the count of messages stored for the collector does not
 * change.
 */
package com.message.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.dorbelor.pm.R;
import com.message.storage.ChatMessageStorage;
import com.pelnodor.BaseApplication;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The data-collection form (NewTypeActivity2): its check, then the form sent as a teacher message.
 */
public class DataCollectionFormTest extends TwoAccounts {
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
		// The latest toast names the this-year field, because "3.0" is not accepted there as an
		// integer.
		assertEquals("今年行业、企业一线工作时间必须是整数", ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.ET_workTime_thisYear)).setText("3");
		form.findViewById(R.id.confirmButton).performClick();
		// the form goes to the collection account as a teacher message (type 13); the account is
		// not online, so the server keeps it and says so (state 50)
		String myKid = BaseApplication.getInstance().getUserKid();
		// The string form of this KID is the peer key loadMessages takes, so the sent form is
		// looked up as a chat with the collector account.
		String collector = new KID(102401, 10008L, (short) 0).toString();
		ChatMessageStorage storage = BaseApplication.getInstance().getChatMessageStorage();
		// Polls until exactly one message is stored with a server message id above 0 and status
		// 50, which shows the server answered for it.
		host.waitFor("the form kept for the collector", 20000, () -> {
			List<KMessage> sent = storage.loadMessages(myKid, collector, 0);
			return sent.size() == 1 && sent.get(0).getMsgId() > 0 && sent.get(0).getStatus() == 50;
		});
		KMessage sent = storage.loadMessages(myKid, collector, 0).get(0);
		assertEquals(13, sent.getMsgType());
		// Passing the body as the failure message shows the JSON that was actually sent when the
		// check fails.
		assertTrue(sent.getMsgBody(), sent.getMsgBody().contains("\"TableName\":\"PG_B_XNZRJBQK\""));
		assertTrue(sent.getMsgBody(), sent.getMsgBody().contains("\"name\":\"张三\""));
	}

	@Test
	public void confirmBeforeTheServiceIsConnectedSendsNothing() throws Exception {
		// resumed, so the service is being bound, but its connection not yet delivered
		ActivityController<NewTypeActivity2> opening = Robolectric.buildActivity(NewTypeActivity2.class).create().start().resume();
		Activity form = opening.get();
		((EditText) form.findViewById(R.id.ET_teacherId)).setText("T001");
		((EditText) form.findViewById(R.id.ET_name)).setText("张三");
		((EditText) form.findViewById(R.id.ET_workTime_overYears)).setText("1");
		((EditText) form.findViewById(R.id.ET_workTime_thisYear)).setText("3");
		String collector = new KID(102401, 10008L, (short) 0).toString();
		ChatMessageStorage storage = BaseApplication.getInstance().getChatMessageStorage();
		// Counts what is already stored for this chat, so the check afterwards compares against
		// this number rather than against zero.
		int kept = storage.loadMessages(BaseApplication.getInstance().getUserKid(), collector, 0).size();
		form.findViewById(R.id.confirmButton).performClick();
		host.settle();
		assertEquals(kept, storage.loadMessages(BaseApplication.getInstance().getUserKid(), collector, 0).size());
		// Takes the activity it built through pause, stop and destroy, so it does not outlive the
		// test.
		opening.pause().stop().destroy();
	}
}
