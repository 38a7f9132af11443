package com.message.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenlatra.kmsg.service.KMessage;

/**
 * The rules ChatManagerObject relies on when messages, their ids and their states come in more than
 * once or out of order.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStorageTest {
	static final String ME = "AUicAOkDAAAAAAAAAAA=", PEER = "AUicAOoDAAAAAAAAAAA=";

	@Test
	public void repeatsAndStaleStatesAreDroppedAndGroupsKeyedByGroup() {
		ChatMessageStorage storage = ChatMessageStorage.getInstance(RuntimeEnvironment.getApplication());

		// a message id seen again is a repeat, for the same user only
		assertTrue(storage.InserMsgIdCome(77, ME, PEER, 0, 0) > 0);
		assertEquals(0, storage.InserMsgIdCome(77, ME, PEER, 0, 0));
		assertTrue(storage.InserMsgIdCome(77, PEER, ME, 0, 0) > 0);

		// states of a sent message only rise: a repeated or older state stops there
		KMessage sent = new KMessage(1, 0, ME, PEER, "hi", "", "", 0, 0, 0, 1700000000000000L);
		int uiId = storage.saveMessage(sent, true, "", 0);
		storage.updateMsgId(uiId, 88, 1700000000500000L);
		assertTrue(storage.UpdateMsgState(88, uiId, 30) > 0);
		assertEquals(0, storage.UpdateMsgState(88, uiId, 30));
		assertEquals(0, storage.UpdateMsgState(88, uiId, 20));
		assertTrue(storage.UpdateMsgState(88, uiId, 40) > 0);
		KMessage stored = storage.loadMessageByServerMsgid(88);
		assertEquals(uiId, stored.getUIMsgId());
		assertEquals(ME, stored.getSrcKid());
		assertEquals(PEER, stored.getDesKid());
		assertEquals(PEER, storage.loadMessageKid(uiId));
		// kept in milliseconds, as BaseMessage reads it
		assertEquals(1700000000500L, stored.getMsgTime());

		// a group message belongs to the chat "_" + group id, whoever sent it
		KMessage group = new KMessage(1, 0, PEER, ME, "all", "", "", 0, 0, 90, 0);
		group.setGroupId(12);
		int groupUiId = storage.saveMessage(group, false, "", 30);
		assertEquals("_12", storage.loadMessageKid(groupUiId));
		storage.deleteMessage(ME, "_12", 12);
		assertEquals(null, storage.loadMessageKid(groupUiId));
		assertEquals(PEER, storage.loadMessageKid(uiId));
	}
}
