/*
 * Drives two friend requests end to end through the screens and two Peer phones logged in to the
 * messaging server. Sunqi is found by name on the add-friend page and asked from his profile; his
 * phone waits for the type 14 DELIVER and answers with a type 15 message tied to it. Wangwu's
 * phone then sends its own type 14 request, which is confirmed from "新的朋友" on the contacts tab,
 * and his phone must get the type 15 answer. Each friendship is awaited in the server's store
 * under its lock, and letterOf finally reads the section letter each new friend is listed under.
 */
package com.message.ui.contacts;

import static com.message.kmsg.ChatThroughServiceTest.kid;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorbelor.pm.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.message.data.ReturnMessageJson;
import com.message.kmsg.ChatThroughServiceTest.Peer;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.MainActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.adapter.ContactAdapter;
import com.message.ui.models.UserSimpleInfo;

import java.util.Map;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.MessagingServer;
import server.Store;

/**
 * Friend requests both ways, through the data channel's account on the messaging server: zhangsan
 * asks sunqi, whose phone accepts; wangwu's phone asks zhangsan, who accepts under "新的朋友". Both
 * are then listed in the contacts tab under their letters.
 */
public class FriendRequestJobTest extends ContactsJobs {
	@Test
	public void requestAcceptedOnTheOtherPhoneAndAcceptedHereListedUnderTheirLetters() throws Exception {
		// Wangwu's account is looked up and its status changed while holding the store's lock, as
		// every store access in this test is, before his phone logs in.
		Store.Account wangwu;
		synchronized (store) {
			wangwu = store.accountByName("wangwu");
			store.setStatus(wangwu, 2);
		}
		// Try-with-resources closes both phones when the test ends, whether it passes or fails.
		try (Peer sunqiPhone = new Peer(8001, sunqi.uname, sunqi.authCode);
				Peer wangwuPhone = new Peer(8001, wangwu.uname, wangwu.authCode)) {
			UserInfoDetailsActivity add = open(UserInfoDetailsActivity.class, new Intent().putExtra("userinfo_index", 8));
			((EditText) add.findViewById(R.id.userinfo_addfriends_search_edittext)).setText(sunqi.uname);
			add.findViewById(R.id.rightButton).performClick();
			waitFor("the search result", () -> host.top() instanceof ContactsNewFriendsActivity);
			ListView found = ((PullToRefreshListView) host.top().findViewById(R.id.contacts_newfriends_pull_refresh_listview)).getRefreshableView();
			// The first found row sits after the pull-to-refresh list's header rows, so its
			// position is the header count (1 with a single header).
			found.performItemClick(null, found.getHeaderViewsCount(), 0);
			waitFor("sunqi's profile", () -> host.top() instanceof FriendInfoActivity);
			host.top().findViewById(R.id.btn_friendinfo_request).performClick();

			// Blocks until sunqi's phone receives a delivered message; its fields come back as a
			// map of strings.
			Map<String, String> got = sunqiPhone.await("DELIVER");
			check("sunqi got the request", "14".equals(got.get("type")));
			JSONObject asked = JSON.parseObject(got.get("body"));
			// The reply carries the request's id as msgid and the operationId read from the
			// request body, so the server can match the answer to the request it belongs to.
			sunqiPhone.send("SEND", "ref", 1, "src", kid(sunqi.imId), "des", kid(MessagingServer.DATA_UID), "type", 15, "msgid", got.get("id"),
					"body", ReturnMessageJson.CreateReturnMsgResult(asked.getLongValue("operationId"), "1", me.imId, sunqi.imId, 1));
			waitFor("friends with sunqi", () -> { synchronized (store) { return me.friends.has(sunqi.imId); } });

			// Wangwu's request is built as a client would send it: the adduser_name command, an
			// introduction text and his session key, wrapped with two answer buttons whose values
			// are "1" and "2".
			org.json.JSONObject ask = new org.json.JSONObject().put("cmd", "adduser_name").put("authInfo", "我是王五").put("sessionKey", wangwu.sessionKey);
			wangwuPhone.send("SEND", "ref", 2, "src", kid(wangwu.imId), "des", kid(MessagingServer.DATA_UID), "type", 14,
					"body", ReturnMessageJson.CreateReturnMsg(ask, 1, new String[] {"接受", "拒绝"}, new String[] {"1", "2"}, wangwu.imId, me.imId));
			// Finishes the top activity and settles after each one, so host.top() reflects the
			// updated stack before the next check, until MainActivity is on top.
			while (!(host.top() instanceof MainActivity)) {
				host.top().finish();
				host.settle();
			}
			waitFor("the new-friend badge", () -> MainActivity.isNewNotice);
			host.top().findViewById(R.id.main_tab_contacts).performClick();
			host.settle();
			StickyListHeadersListView contacts = (StickyListHeadersListView) host.top().findViewById(R.id.friend_list);
			ContactAdapter list = (ContactAdapter) contacts.getAdapter();
			int newFriends = 0;
			while (!"新的朋友".equals(list.getItem(newFriends))) newFriends++;
			contacts.getWrappedList().performItemClick(null, newFriends, 0);
			waitFor("the new friends", () -> host.top() instanceof ContactsNewFriendsActivity);
			ListView requests = ((PullToRefreshListView) host.top().findViewById(R.id.contacts_newfriends_pull_refresh_listview)).getRefreshableView();
			waitFor("wangwu's request", () -> requests.getAdapter().getCount() > requests.getHeaderViewsCount());
			// The first request row's view is built straight from the adapter, so its confirm
			// button can be clicked without the row being laid out on screen.
			requests.getAdapter().getView(requests.getHeaderViewsCount(), null, requests).findViewById(R.id.newfriends_confirm).performClick();
			check("wangwu got the answer", "15".equals(wangwuPhone.await("DELIVER").get("type")));
			waitFor("friends with wangwu", () -> { synchronized (store) { return me.friends.has(wangwu.imId); } });

			// Closing the new-friends screen returns to the contacts tab, whose list must then
			// show both new friends.
			host.top().finish();
			host.settle();
			waitFor("both listed", () -> letterOf(list, "孙七") != null && letterOf(list, "王五") != null);
			check("孙七 under S", "S".equals(letterOf(list, "孙七")));
			check("王五 under W", "W".equals(letterOf(list, "王五")));
		}
	}

	/** The header letter of the friend row with this name, or null when none is listed. */
	private static String letterOf(ContactAdapter list, String name) {
		// Checks rows in order and stops at the first UserSimpleInfo with that exact name,
		// building that position's header view with no view to reuse and no parent, then reading
		// its text1 label.
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItem(i);
			if (row instanceof UserSimpleInfo && name.equals(((UserSimpleInfo) row).getName())) {
				return ((TextView) list.getHeaderView(i, null, null).findViewById(R.id.text1)).getText().toString();
			}
		}
		return null;
	}
}
