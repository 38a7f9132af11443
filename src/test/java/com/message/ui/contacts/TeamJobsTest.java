/*
 * Walks the team screens from the home screen and checks labels, counts and member ids. The first
 * test goes through my team's tree and its search (empty text, no match, one match), backs out
 * three screens to home, then opens the working group from the contacts tab and goes on to its
 * group chat. The second filters the working group's members by "李" and opens lisi's profile. row
 * and label read a tree row's view by list position, and enter sends Enter to a search box and
 * settles.
 */
package com.message.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.MyTeamActivity;
import com.dorbelor.pm.activity.TeamSearchActivity;
import com.dorbelor.pm.activity.WorkingGroupActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.message.ui.Chat;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.models.GroupItem;
import com.message.ui.models.UserSimpleInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The team jobs from the home screen: my team (services tab) shows the organisation's top and
 * opens it a level; the top's search refuses an empty text, says when no member matches and lists
 * the members found; the working group on the contacts tab lists its members and opens its group
 * chat.
 */
public class TeamJobsTest extends ContactsJobs {
	@Test
	public void myTeamSearchAndWorkingGroup() throws Exception {
		Activity home = host.top();
		home.findViewById(R.id.main_tab_services).performClick();
		host.settle();
		home.findViewById(R.id.services_my_team).performClick();
		waitFor("my team", () -> host.top() instanceof MyTeamActivity);
		ListView tree = (ListView) host.top().findViewById(R.id.activity_myteam_tree);
		// The tree starts with one row, the organisation's top; clicking it expands the tree to
		// three rows, with the first child's label at position 1.
		waitFor("the organisation's top", () -> tree.getAdapter() != null && tree.getAdapter().getCount() == 1);
		assertEquals("南海区义工联合会(5人)", label(tree, 0));
		// The shown row's view is passed along with its position, so the click reaches the
		// listener with the row it belongs to.
		tree.performItemClick(row(tree, 0), 0, 0);
		host.settle();
		assertEquals(3, tree.getAdapter().getCount());
		assertEquals("桂城(4人)", label(tree, 1));

		row(tree, 0).findViewById(R.id.id_treenode_search).performClick();
		waitFor("the department search", () -> host.top() instanceof TeamSearchActivity);
		EditText text = (EditText) host.top().findViewById(R.id.team_search_edittext);
		text.requestFocus();
		// the tap gave the box focus; Robolectric's Activity.getCurrentFocus answers only what it is told
		shadowOf(host.top()).setCurrentFocus(text);
		// Enter on an empty box must answer with a toast and open no screen.
		enter(text);
		assertEquals("请输入搜索内容！！！", ShadowToast.getTextOfLatestToast());
		// The earlier dialog is kept so that waitFor can tell when a new one appears for the
		// unmatched text.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		text.setText("不在此");
		enter(text);
		waitFor("no member found", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		Dialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该团队中没有找到此成员", ((TextView) none.findViewById(R.id.message)).getText().toString());
		none.findViewById(R.id.positiveButton).performClick();
		text.setText("李");
		enter(text);
		waitFor("the members found", () -> host.top() instanceof ContactsNewFriendsActivity);
		ListView found = ((PullToRefreshListView) host.top().findViewById(R.id.contacts_newfriends_pull_refresh_listview)).getRefreshableView();
		// Header and footer rows are subtracted from the count, so 1 means exactly one member was
		// found, and its first data row must be lisi.
		assertEquals(1, found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount());
		assertEquals(lisi.imId, ((UserSimpleInfo) found.getItemAtPosition(found.getHeaderViewsCount())).getId());

		// Three back taps leave the results, the search and my team in turn, returning to the home
		// screen.
		for (int i = 0; i < 3; i++) {
			host.top().findViewById(R.id.leftButton).performClick();
			host.settle();
		}
		check("back home", host.top() == home);
		home.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();
		StickyListHeadersListView contacts = (StickyListHeadersListView) home.findViewById(R.id.friend_list);
		// The working group is the contacts list's first item; waitFor polls until the list has
		// loaded it.
		waitFor("the working group", () -> contacts.getAdapter().getItem(0) instanceof GroupItem);
		GroupItem group = (GroupItem) contacts.getAdapter().getItem(0);
		assertEquals("夏西社区义工队", group.getGroupName());
		contacts.getWrappedList().performItemClick(contacts.getWrappedList().getChildAt(0), 0, 0);
		waitFor("the working group's screen", () -> host.top() instanceof WorkingGroupActivity);
		StickyListHeadersListView members = (StickyListHeadersListView) host.top().findViewById(R.id.friend_list);
		// Exactly three members are awaited; their ids are compared as a set, so the order of the
		// rows is not checked.
		waitFor("its members", () -> members.getAdapter().getCount() == 3);
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; i < 3; i++) {
			ids.add(((UserSimpleInfo) members.getAdapter().getItem(i)).getId());
		}
		assertEquals(new HashSet<Long>(Arrays.asList(me.imId, lisi.imId, sunqi.imId)), ids);
		host.top().findViewById(R.id.contacts_goto_groupchat_layout).performClick();
		waitFor("the group chat", () -> host.top() instanceof Chat);
		// The chat must be opened with the working group's id as its groupId extra.
		assertEquals(group.getGroupId(), host.top().getIntent().getIntExtra("groupId", 0));
	}

	@Test
	public void aMemberFoundInTheWorkingGroupOpensOnTap() throws Exception {
		Activity home = host.top();
		home.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();
		StickyListHeadersListView contacts = (StickyListHeadersListView) home.findViewById(R.id.friend_list);
		waitFor("the working group", () -> contacts.getAdapter().getItem(0) instanceof GroupItem);
		contacts.getWrappedList().performItemClick(contacts.getWrappedList().getChildAt(0), 0, 0);
		waitFor("the working group's screen", () -> host.top() instanceof WorkingGroupActivity);
		Activity group = host.top();
		StickyListHeadersListView members = (StickyListHeadersListView) group.findViewById(R.id.friend_list);
		waitFor("its members", () -> members.getAdapter().getCount() == 3);
		// a search takes the group-chat header off the list: the one member found is its first row
		((EditText) group.findViewById(R.id.contacts_search_edittext)).setText("李");
		host.settle();
		// With the filter applied, the adapter holds only the one match, so row 0 is lisi.
		assertEquals(1, members.getAdapter().getCount());
		ListView rows = members.getWrappedList();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		waitFor("the member's screen", () -> host.top() instanceof FriendInfoActivity);
		assertEquals(lisi.imId, ((UserSimpleInfo) host.top().getIntent().getSerializableExtra("friendinfo_key")).getId());
	}

	/** The row the list shows at the position. */
	private static View row(ListView list, int position) {
		// getChildAt counts from the first visible row: position 1 with the first visible row at 0
		// is child 1; a row scrolled out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String label(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.id_treenode_label)).getText().toString();
	}

	private void enter(EditText text) {
		// A full key press, down then up, is dispatched, and the box's handler runs on it before
		// settle lets its results show.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.settle();
	}
}
