package com.message.ui.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.dorbelor.pm.R;
import com.lidroid.xutils.db.sqlite.Selector;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.SettingDetailMoreActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The friend jobs through the screens: an empty search is refused and a search by name lists the
 * stranger; a friend's profile opens his settings page (its title bar's right button), where
 * favourite and blacklist reach the server; the blacklist page takes him off the blacklist (and
 * leaves him a favourite), the settings page undoes the favourite, then the friend is deleted.
 */
public class FriendJobsTest extends ContactsJobs {
	@Test
	public void searchByNameThenFavouriteBlacklistUndoAndDelete() throws Exception {
		UserInfoDetailsActivity add = open(UserInfoDetailsActivity.class, new Intent().putExtra("userinfo_index", 8));
		EditText search = (EditText) add.findViewById(R.id.userinfo_addfriends_search_edittext);
		add.findViewById(R.id.rightButton).performClick();
		host.settle();
		check("an empty search opens no list", host.top() == add);
		search.setText(sunqi.uname);
		add.findViewById(R.id.rightButton).performClick();
		waitFor("the search result", () -> host.top() instanceof ContactsNewFriendsActivity);
		check("sunqi is listed", host.top().findViewById(R.id.contacts_newfriends_empty).getVisibility() != android.view.View.VISIBLE);

		UserSimpleInfo friend = new UserSimpleInfo();
		friend.setId(lisi.imId);
		friend.setName("李四");
		friend.setIsCollection(1);
		friend.setIsFriend(1);
		Bundle b = new Bundle();
		b.putSerializable("friendinfo_key", friend);
		FriendInfoActivity profile = open(FriendInfoActivity.class, new Intent().putExtras(b));
		profile.findViewById(R.id.rightButton).performClick();
		waitFor("his settings", () -> host.top() instanceof SettingDetailMoreActivity);
		SettingDetailMoreActivity settings = (SettingDetailMoreActivity) host.top();
		settings.findViewById(R.id.contacts_collection_friend).performClick();
		waitFor("favourite kept", () -> { synchronized (store) { return me.collections.has(lisi.imId); } });
		answered();
		settings.findViewById(R.id.contacts_join_blacklist).performClick();
		host.settle();
		confirm();
		waitFor("blacklisted", () -> { synchronized (store) { return me.blacklist.contains(lisi.imId); } });

		// the blacklist page (privacy settings' row) takes him off: long press, delete, confirm
		UserInfoDetailsActivity blacklist = open(UserInfoDetailsActivity.class, new Intent().putExtra("userinfo_index", 11));
		ListView rows = ((StickyListHeadersListView) blacklist.findViewById(R.id.friend_list)).getWrappedList();
		waitFor("lisi listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contacts_delete_friend).performClick();
		host.settle();
		confirm();
		waitFor("blacklist undone", () -> { synchronized (store) { return !me.blacklist.contains(lisi.imId) && me.collections.has(lisi.imId); } });
		blacklist.finish();
		waitFor("back on his settings", () -> host.top() == settings);
		settings.findViewById(R.id.contacts_collection_friend).performClick();
		waitFor("favourite undone", () -> { synchronized (store) { return !me.collections.has(lisi.imId); } });
		settings.findViewById(R.id.contacts_delete).performClick();
		host.settle();
		confirm();
		waitFor("friend deleted", () -> { synchronized (store) { return !me.friends.has(lisi.imId); } });
	}

	@Test
	public void blacklistPageListsOnlyItsRows() throws Exception {
		// one contact on the page (isCollection 0) and one not on it
		UserSimpleInfo listed = new UserSimpleInfo();
		listed.setId(lisi.imId);
		listed.setName("李四");
		listed.setIsCollection(0);
		UserSimpleInfo other = new UserSimpleInfo();
		other.setId(sunqi.imId);
		other.setName("孙七");
		other.setIsCollection(1);
		BaseApplication.getDataBaseUtils().saveBindingId(listed);
		BaseApplication.getDataBaseUtils().saveBindingId(other);
		try {
			long onPage = BaseApplication.getDataBaseUtils().count(Selector.from(UserSimpleInfo.class).where("isCollection", "=", 0));
			UserInfoDetailsActivity blacklist = open(UserInfoDetailsActivity.class, new Intent().putExtra("userinfo_index", 11));
			ListView rows = ((StickyListHeadersListView) blacklist.findViewById(R.id.friend_list)).getWrappedList();
			host.settle();
			assertEquals(onPage, rows.getAdapter().getCount());
		} finally {
			// the app's store outlives this test in the class's JVM
			BaseApplication.getDataBaseUtils().delete(listed);
			BaseApplication.getDataBaseUtils().delete(other);
		}
	}

	/** The app has taken the server's answer (its loading dialog is gone), as a user waits before tapping again. */
	private void answered() throws InterruptedException {
		waitFor("the app's answer", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** Confirms the CustomAlertDialog on top: its own layout's button, not AlertDialog's. */
	private void confirm() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveButton).performClick();
	}
}
