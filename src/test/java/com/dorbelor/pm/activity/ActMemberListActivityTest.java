/*
 * Tests that ActMemberListActivity writes review results and vice-captain roles back to the
 * server, and shows them. Each test seeds an activity and its applicants straight into the
 * server's Store, under the store's lock. It then opens the screen with the extras the detail
 * screen sends and waits for the members to load. After that it taps rows, the right button and
 * the review dialog's entries, and reads the resulting check and role values back from the Store.
 * Audit 2 opens the review mode and audit 3 opens the vice-captain choice, as the tests use them.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.views.ActJobs;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Main;
import server.Store;

/** The creator reviews applicants and picks vice captains in ActMemberListActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActMemberListActivityTest extends ActJobs {
	/**
	 * Both fields are replaced by each launch; list is the inner ListView of the pull-to-refresh
	 * wrapper, where the rows live.
	 */
	private ActMemberListActivity screen;
	private ListView list;

	/**
	 * The name matches the act_name extra that launch sends, so screen and store agree.
	 */
	private static Store.Activity activity(String neednum) {
		return activity("审核测试", neednum, 0);
	}

	/** Opens the member list as the detail screen's buttons do. */
	private void launch(Store.Activity act, int audit) {
		Intent intent = new Intent();
		intent.putExtra("act_id", act.actid);
		intent.putExtra("act_name", "审核测试");
		// neednum is read back from the stored activity, so the screen's limit is the one the
		// server holds.
		intent.putExtra("neednum", act.text("neednum"));
		intent.putExtra("audit", audit);
		// setup() runs create, start and resume, so the member fetch starts here; launch itself
		// never waits, which the unreachable-server test relies on.
		screen = Robolectric.buildActivity(ActMemberListActivity.class, intent).setup().get();
		list = ((PullToRefreshListView) screen.findViewById(R.id.listView1)).getRefreshableView();
	}

	private void open(Store.Activity act, int audit) throws Exception {
		launch(act, audit);
		// Waits until at least one member arrived, so an activity with no applicants would wait
		// until waitFor gives up.
		waitFor("members", () -> screen.listShow.size() > 0);
	}

	/** The row showing this volunteer's name. */
	private View row(String name) {
		// Idles the main looper first, so adapter changes posted by a finished fetch are applied
		// before the layout below.
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing lays the list out in the test, so a fixed tall size is forced to make it create
		// child views for rows beyond a normal screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// No row shows the name; callers then fail on the null when they click it.
		return null;
	}

	private void rightButton() {
		screen.findViewById(R.id.rightButton).performClick();
		// Runs the work the click posted (toast, dialog, mode change) before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an entry of the review dialog (通过, 不通过, 加入黑名单). */
	private static void choose(String entry) {
		// Uses the most recent dialog, so the review dialog must be the last one shown; each child
		// of items is taken to be a TextView.
		LinearLayout items = (LinearLayout) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (entry.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static int check(Store.Activity act, String vnum) {
		// Reads under the same lock the tests hold when writing the store; as the asserts show, 1
		// is unreviewed, 2 passed and -1 rejected.
		synchronized (store()) {
			return act.applies.get(vnum).check;
		}
	}

	/** A new activity needing neednum volunteers, applied for by these. */
	private static Store.Activity appliedBy(String neednum, String... vnums) {
		Store.Activity act = activity(neednum);
		synchronized (store()) {
			for (String vnum : vnums) {
				store().apply(act, vnum);
			}
		}
		return act;
	}

	@Test
	public void reviewsTwoApplicantsPassingOneAndRejectingTheOther() throws Exception {
		login("zhangsan");
		Store.Activity act = appliedBy("5", "10002", "10005");
		open(act, 2);
		// The first press turns on selection and relabels the button 审核; a second press with
		// nothing selected only toasts.
		rightButton();
		assertEquals("审核", ((TextView) screen.findViewById(R.id.rightButton)).getText().toString());

		rightButton();
		assertEquals("至少选择一个成员!", toast());

		row("李四").performClick();
		rightButton();
		choose("通过");
		waitForToast("审核成功!");
		assertEquals(2, check(act, "10002"));

		row("孙七").performClick();
		rightButton();
		choose("不通过");
		TextView tips = (TextView) screen.findViewById(R.id.tips);
		// The tips recount after each review: 5 needed, 李四 passed gives 1, and with 孙七 rejected
		// none is pending.
		waitFor("counts", () -> "需要:5,已通过:1,待审核:0".equals(tips.getText().toString()));
		assertEquals(-1, check(act, "10005"));
		assertEquals("不通过", ((TextView) row("孙七").findViewById(R.id.audit_status)).getText().toString());

		// back to the review list: an approved member opens the volunteer's card
		screen.findViewById(R.id.leftButton).performClick();
		// Back in the review list, tapping a passed member starts VolunteerDetailActivity; its
		// intent is built here to check the vnum and name it carries.
		row("李四").performClick();
		Intent card = shadowOf(screen).getNextStartedActivity();
		VolunteerDetailActivity detail = Robolectric.buildActivity(VolunteerDetailActivity.class, card).setup().get();
		assertEquals("10002", ((TextView) detail.findViewById(R.id.volunteer_vnum)).getText().toString());
		assertEquals("李四", ((TextView) detail.findViewById(R.id.volunteer_vname)).getText().toString());
	}

	@Test
	public void passingStopsAtTheNeededNumber() throws Exception {
		login("zhangsan");
		Store.Activity act = appliedBy("1", "10002", "10005");
		open(act, 2);
		rightButton();
		row("李四").performClick();
		row("孙七").performClick();
		rightButton();
		choose("通过");
		// Two selected against neednum 1 is refused before any request, so 李四 stays at 1.
		assertEquals("超出招募人数，请重新选择！", toast());
		assertEquals(1, check(act, "10002"));
	}

	@Test
	public void batchReviewAgainKeepsItsRowsCountsAllPassedAndMarksTheBlacklisted() throws Exception {
		login("zhangsan");
		Store.Activity act = appliedBy("2", "10003", "10005");
		member(act, "10002", false);
		open(act, 2);
		rightButton();
		// Review mode lists only the two unreviewed applicants and leaves out the member who
		// passed already.
		waitFor("unreviewed", () -> screen.listShow.size() == 2);
		screen.findViewById(R.id.leftButton).performClick();
		rightButton();
		// the one page is loaded already: a pull adds nothing
		PullToRefreshListView pulled = (PullToRefreshListView) screen.findViewById(R.id.listView1);
		pull(pulled, true);
		waitFor("pull answered", () -> !pulled.isRefreshing());
		assertEquals(2, screen.listShow.size());

		// one passed already, two more would exceed the two needed
		row("王五").performClick();
		row("孙七").performClick();
		// 1 passed plus 2 selected makes 3, over the 2 needed.
		rightButton();
		choose("通过");
		assertEquals("超出招募人数，请重新选择！", toast());
		assertEquals(1, check(act, "10003"));
		assertEquals(1, check(act, "10005"));

		// Cancelling keeps both rows selected; tapping 孙七 again deselects it, so the blacklist
		// below applies to 王五 alone.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.edit_cancel_btn).performClick();
		row("孙七").performClick();
		rightButton();
		choose("加入黑名单");
		waitForToast("审核成功!");
		// review management shows the blacklisted member as such, with no review button
		screen.findViewById(R.id.leftButton).performClick();
		assertEquals("黑名单", ((TextView) row("王五").findViewById(R.id.audit_status)).getText().toString());
		assertFalse(row("王五").findViewById(R.id.auditButton).isEnabled());
	}

	@Test
	public void aRowsReviewButtonReviewsThatMemberAlone() throws Exception {
		login("zhangsan");
		Store.Activity act = appliedBy("5", "10002", "10005");
		open(act, 2);
		// A row's own button reviews just that row: the first dialog is cancelled, the second
		// passes 孙七, and 李四 stays unreviewed.
		row("李四").findViewById(R.id.auditButton).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.edit_cancel_btn).performClick();
		row("孙七").findViewById(R.id.auditButton).performClick();
		choose("通过");
		waitForToast("审核成功!");
		assertEquals(2, check(act, "10005"));
		assertEquals(1, check(act, "10002"));
	}

	@Test
	public void aFilterMatchingNobodyWidensAgainAsItIsShortened() throws Exception {
		login("zhangsan");
		open(appliedBy("5", "10002", "10005"), 2);
		screen.findViewById(R.id.contacts_search_btn).performClick();
		EditText search = (EditText) screen.findViewById(R.id.contacts_search_edittext);
		// The filter applies as the text changes; shortening it back to 李四 finds the match again,
		// so filtering starts from the full member list each time.
		search.setText("李四x");
		assertEquals(0, screen.listShow.size());
		search.setText("李四");
		assertEquals(1, screen.listShow.size());
		assertEquals("李四", screen.listShow.get(0).vname);
	}

	@Test
	public void aMemberListThatCannotBeFetchedClosesTheLoadingDialog() throws Exception {
		login("zhangsan");
		Store.Activity act = appliedBy("5", "10002");
		// The server is stopped before launch so the member fetch fails; the finally block
		// restarts it from the seed file even if the wait fails.
		server.stop();
		try {
			launch(act, 2);
			waitFor("the loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
		}
	}

	@Test
	public void noMoreThanFifteenViceCaptains() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("30");
		synchronized (store()) {
			// Raised to 30 so all 16 seeded members come on one page.
			store().settings.put("pageSize", 30L);
			for (int i = 1; i <= 16; i++) {
				Store.Account a = store().addAccount("vice" + i, "123456", "");
				Map<String, Object> profile = new HashMap<String, Object>();
				profile.put("vname", "副" + i);
				Store.Apply ap = store().apply(act, store().setVolunteer(a, profile, null).vnum);
				ap.check = 2;
				// 14 start as vice captains (role 2) and 2 as plain members (role 1).
				ap.role = i <= 14 ? 2 : 1;
			}
		}
		open(act, 3);
		rightButton();
		assertEquals("至少选择一个成员！", toast());

		row("副15").performClick();
		row("副16").performClick();
		rightButton();
		// 14 plus 2 selected is 16, over 15; after 副16 is deselected, 14 plus 1 is 15 and is
		// accepted.
		assertEquals("副队长不能超过15个哦！", toast());

		row("副16").performClick();
		rightButton();
		waitForToast("指定成功，可以让您的\"小秘\"帮忙分担工作哦!");
		synchronized (store()) {
			assertEquals(2, act.applies.get(store().accountByName("vice15").vol.vnum).role);
			assertEquals(1, act.applies.get(store().accountByName("vice16").vol.vnum).role);
		}

		// With 15 vice captains now, one more would be 16 and is refused.
		row("副16").performClick();
		rightButton();
		assertEquals("副队长不能超过15个哦！", toast());
	}
}
