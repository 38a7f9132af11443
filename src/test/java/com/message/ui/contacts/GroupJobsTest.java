/*
 * Drives the group-chat screens from the home screen, checking every change in the server's store
 * under its lock and every screen change with waitFor. Before each test, friendAndGroup makes
 * sunqi zhangsan's friend, creates lisi's group with zhangsan in it, and records the group ids
 * that already exist, so the group the test creates is the only id outside seeded. openPicker and
 * settings each start from home() and bring up the picker or a group's EditGroupActivity. Rows are
 * found by position using a Predicate from isUser or isGroup, and tap clicks the matching row and
 * settles.
 */
package com.message.ui.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.message.ui.Chat;
import com.message.ui.CreateGroupActivity;
import com.message.ui.EditGroupActivity;
import com.message.ui.activity.CreateChatActivity;
import com.message.ui.activity.GroupChatActivity;
import com.message.ui.activity.MainActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.adapter.EditGroupAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import cn.zenlatra.kmsg.data.KID;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.Store;

/**
 * The group-chat jobs through the screens: one friend picked opens a one-to-one chat, none is
 * refused, two start a group chat; "my group chats" lists it; in its settings it is renamed, sunqi
 * removed and added again, and it is deleted; a group lisi made is left. Each step is checked on
 * the server. The picker also lists the working groups, each leading to its members.
 */
public class GroupJobsTest extends ContactsJobs {
	/**
	 * Group ids present before the test runs; the group created by the test is found as the one
	 * whose id is not in this set.
	 */
	private Set<Integer> seeded;
	private Store.Group lisis;

	/** sunqi accepted as zhangsan's friend, and lisi's group with zhangsan in it, as the server keeps them. */
	@Before
	public void friendAndGroup() {
		synchronized (store) {
			// The friendship and lisi's group are written into the store directly, so they already
			// exist when the app first asks the server.
			store.befriend(me, sunqi);
			lisis = store.addGroup("李四的群", lisi.imId, 1);
			store.join(lisis, me);
			seeded = new HashSet<>(store.groups.keySet());
		}
	}

	@Test
	public void createListRenameRemoveAddDeleteAndLeaveGroups() throws Exception {
		// The test begins with MainActivity on top; later screens are opened from it and returned
		// to through home().
		MainActivity home = (MainActivity) host.top();
		home.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();
		StickyListHeadersListView contacts = (StickyListHeadersListView) home.findViewById(R.id.friend_list);
		waitFor("sunqi among the contacts", () -> position(contacts.getWrappedList(), isUser(sunqi)) >= 0);

		CreateChatActivity picker = openPicker(home);
		picker.findViewById(R.id.rightButton).performClick();
		// Confirming with nobody picked must show this toast and leave the picker on top.
		check("nobody picked is refused", "请先选择好友！！！".equals(ShadowToast.getTextOfLatestToast()) && host.top() == picker);
		// the working groups (a twoCode) are listed too: one leads to its members to pick from
		int team;
		synchronized (store) {
			// The first group with a non-empty twoCode counts as the working group; get() throws
			// if the store has none.
			team = store.groups.values().stream().filter(g -> !g.twoCode.isEmpty()).findFirst().get().groupId;
		}
		waitFor("the working group listed", () -> position(friends(host.top()), isGroup(team)) >= 0);
		tap(friends(picker), isGroup(team));
		// Tapping the working group opens CreateGroupActivity with its members, sunqi among them;
		// finishing it returns to the picker.
		waitFor("its members", () -> host.top() instanceof CreateGroupActivity && position(friends(host.top()), isUser(sunqi)) >= 0);
		host.top().finish();
		host.settle();
		tap(friends(picker), isUser(lisi));
		picker.findViewById(R.id.rightButton).performClick();
		waitFor("the chat with lisi", () -> host.top() instanceof Chat);
		// A single pick opens Chat with groupId 0 and a kid whose user id is lisi's.
		check("one friend: a one-to-one chat", host.top().getIntent().getIntExtra("groupId", -1) == 0
				&& new KID(host.top().getIntent().getStringExtra("kid")).getUserId() == lisi.imId);

		picker = openPicker(home);
		tap(friends(picker), isUser(lisi));
		tap(friends(picker), isUser(sunqi));
		// Confirming waits until the app holds zhangsan's own UserInfo.
		waitFor("the own profile", () -> BaseApplication.getInstance().getUserInfo() != null);
		picker.findViewById(R.id.rightButton).performClick();
		waitFor("the group chat", () -> host.top() instanceof Chat);
		Store.Group group;
		synchronized (store) {
			// orElse(null) lets the following check fail with its message instead of throwing when
			// no new group exists.
			group = store.groups.values().stream().filter(g -> !seeded.contains(g.groupId)).findFirst().orElse(null);
			// Three present members means zhangsan plus the two friends picked.
			check("the group has the three of us", group != null && group.members.present.size() == 3
					&& group.members.has(lisi.imId) && group.members.has(sunqi.imId));
		}

		EditGroupActivity settings = settings(home, group.groupId);
		GridView members = (GridView) settings.findViewById(R.id.edit_group_gridView);
		waitFor("the members shown", () -> position(members, isUser(sunqi)) >= 0);
		settings.findViewById(R.id.chat_group_name_layout).performClick();
		waitFor("the name page", () -> host.top() instanceof UserInfoDetailsActivity);
		((EditText) host.top().findViewById(R.id.edit_groupname)).setText("周末义工群");
		host.top().findViewById(R.id.rightButton).performClick();
		waitFor("renamed on the server", () -> { synchronized (store) { return "周末义工群".equals(group.name); } });
		waitFor("back in the settings", () -> host.top() == settings);

		// after the members' cells: "+", then "-" (delete mode)
		EditGroupAdapter cells = (EditGroupAdapter) members.getAdapter();
		// With 3 member cells and 2 system cells, getCount() is 5, so 5 - 2 = 3 is "+" and 4 is
		// "-"; tapping "-" switches the grid to delete mode, where tapping sunqi removes him.
		members.performItemClick(null, cells.getCount() - cells.getSystemServiceCount() + 1, 0);
		tap(members, isUser(sunqi));
		waitFor("sunqi removed on the server", () -> { synchronized (store) { return !group.members.has(sunqi.imId); } });
		waitFor("sunqi gone from the grid", () -> position(members, isUser(sunqi)) < 0);
		// Tapping "+" (index getCount() - getSystemServiceCount()) opens the picker; confirming
		// sunqi there adds him on the server and returns to the chat.
		members.performItemClick(null, cells.getCount() - cells.getSystemServiceCount(), 0);
		waitFor("the picker", () -> host.top() instanceof CreateChatActivity);
		tap(friends(host.top()), isUser(sunqi));
		host.top().findViewById(R.id.rightButton).performClick();
		waitFor("sunqi added on the server", () -> { synchronized (store) { return group.members.has(sunqi.imId); } });
		waitFor("the chat", () -> host.top() instanceof Chat);

		host.top().findViewById(R.id.rightButton).performClick();
		waitFor("its settings", () -> host.top() instanceof EditGroupActivity);
		// The settings screen is kept so that waitFor can see a different activity come to the top
		// once the group is deleted.
		Activity last = host.top();
		last.findViewById(R.id.chat_group_delete_logout_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveButton).performClick();
		waitFor("the group deleted on the server", () -> { synchronized (store) { return !store.groups.containsKey(group.groupId); } });
		waitFor("the settings closed", () -> host.top() != last);

		settings(home, lisis.groupId).findViewById(R.id.chat_group_delete_logout_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveButton).performClick();
		// Leaving lisi's group must remove only zhangsan's membership; the group itself stays in
		// the store.
		waitFor("zhangsan left lisi's group", () -> { synchronized (store) { return !lisis.members.has(me.imId) && store.groups.containsKey(lisis.groupId); } });
	}

	/** Back to the home screen, then the group's settings from "my group chats" and its chat. */
	private EditGroupActivity settings(MainActivity home, int groupId) throws InterruptedException {
		// Starting from MainActivity means the contacts list's "我的群聊" row is reachable from any
		// screen the test is on.
		home();
		ListView contacts = ((StickyListHeadersListView) home.findViewById(R.id.friend_list)).getWrappedList();
		// The "我的群聊" row is a plain String item, so it is matched with equals.
		contacts.performItemClick(null, position(contacts, "我的群聊"::equals), 0);
		waitFor("my group chats", () -> host.top() instanceof GroupChatActivity);
		ListView mine = ((PullToRefreshListView) host.top().findViewById(R.id.groupchat_pull_refresh_listview)).getRefreshableView();
		waitFor("the group listed", () -> position(mine, isGroup(groupId)) >= 0);
		tap(mine, isGroup(groupId));
		waitFor("its chat", () -> host.top() instanceof Chat);
		host.top().findViewById(R.id.rightButton).performClick();
		waitFor("its settings", () -> host.top() instanceof EditGroupActivity);
		return (EditGroupActivity) host.top();
	}

	private CreateChatActivity openPicker(MainActivity home) throws InterruptedException {
		home();
		// The "+" button of the fragment shown in R.id.content opens a popup, read back from the
		// latest PopupWindow, whose multi-person chat item opens the picker.
		home.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.rightButton).performClick();
		shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.chat_more_people_chat).performClick();
		waitFor("the picker", () -> host.top() instanceof CreateChatActivity);
		CreateChatActivity picker = (CreateChatActivity) host.top();
		// The picker is returned only once both friends are listed, so later taps find their rows.
		waitFor("lisi and sunqi to pick", () -> position(friends(picker), isUser(sunqi)) >= 0 && position(friends(picker), isUser(lisi)) >= 0);
		return picker;
	}

	private void home() {
		// Settles before each check, so a finished activity has left the stack before host.top()
		// is read again.
		for (host.settle(); !(host.top() instanceof MainActivity); host.settle()) {
			host.top().finish();
		}
	}

	/**
	 * The picker's sticky-header list exposes a plain ListView, and it is used to find and click
	 * rows; CreateGroupActivity shows the same list id.
	 */
	private static ListView friends(Activity picker) {
		return ((StickyListHeadersListView) picker.findViewById(R.id.select_friends_list)).getWrappedList();
	}

	private static Predicate<Object> isUser(Store.Account a) {
		// Rows are matched by getTxid against the account's imId.
		return o -> o instanceof UserSimpleInfo && ((UserSimpleInfo) o).getTxid() == a.imId;
	}

	private static Predicate<Object> isGroup(int groupId) {
		return o -> o instanceof GroupItem && ((GroupItem) o).getGroupId() == groupId;
	}

	/** The list position (header rows counted) of the first item that matches, or -1. */
	private static int position(AdapterView<?> list, Predicate<Object> match) {
		// The adapter is checked on every pass, so a list that has no adapter yet gives -1 and a
		// waitFor keeps polling instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (match.test(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private void tap(AdapterView<?> list, Predicate<Object> match) {
		int at = position(list, match);
		// Fails with a message when no row matches, rather than clicking position -1.
		check("a row to tap", at >= 0);
		list.performItemClick(null, at, list.getAdapter().getItemId(at));
		host.settle();
	}
}
