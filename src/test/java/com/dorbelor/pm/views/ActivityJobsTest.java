/*
 * Drives the volunteer-activity screens through Robolectric against a server started by Main.start
 * from a seed file. The server is restarted before every test, so each test begins from the same
 * store. Helpers unwrap the pull-to-refresh lists to their data rows, read texts and visibility,
 * and take the intents a screen started. openDetail clears any cached detail and waits until the
 * title shows the activity's name. Tests log in as a seed user or a visitor through ScreenJobs,
 * often change fields of server.store directly, then open a screen so that what it shows follows
 * from that state.
 */
package com.dorbelor.pm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.activity.ScreenJobs;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.views.home.ActDetailActivity;
import com.dorbelor.pm.views.home.ActDetail_ShowAll_Activity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.Main;
import server.Store;

/**
 * Volunteer activities: the activities tab, the list with paging,
 * search and likes, the detail by role and state, sign-up, comments, my lists, against the
 * replacement server. Each test sets up in the server's store the state it relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest extends ScreenJobs {

	/** Each test starts from the seed data. */
	@Before
	public void freshServer() throws Exception {
		// server is inherited from ScreenJobs; stopping it first frees port 80 for the fresh
		// instance.
		server.stop();
		server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
	}

	private static Store.Activity act(int actid) {
		// Activities are keyed by actid; an unknown id gives null, and the caller then fails on
		// it.
		return server.store.activities.get(actid);
	}

	private static ListView list(Activity screen, int id) {
		// The id must name a PullToRefreshListView; the rows live in the ListView it wraps.
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	private static ListAdapter rows(ListView list) {
		// ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
		// so the cast relies on such a wrapper being present. Unwrapping gives indices that count
		// only data rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			ActInfo a = (ActInfo) rows(list).getItem(i);
			// Section rows (mType 3) come out as their tag in brackets, so a sectioned list
			// compares as one sequence, e.g. [正在进行] before the activities under it.
			out.add(a.mType == 3 ? "[" + a.tagName + "]" : a.actname);
		}
		return out;
	}

	/** The row as the list draws it. */
	private static View row(ListView list, int i) {
		// With no view to recycle, getView builds a fresh row from the current item, so repeated
		// calls see updated data.
		return rows(list).getView(i, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Searching from the decor view also finds ids in the title bar.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static boolean shown(Activity screen, int id) {
		// Both INVISIBLE and GONE count as not shown; an id missing from the screen throws.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent started(Activity from) {
		// Each call takes the next started intent off the shadow's queue, so consecutive calls
		// read successive starts; when none is left it gives null.
		return shadowOf(from).getNextStartedActivity();
	}

	/** ActDetailActivity as a list opens it, once funid 7 has answered (the title takes the name). */
	private static ActivityController<ActDetailActivity> openDetail(int actid) throws Exception {
		// no detail cached from an earlier opening, so the screen shows the server's answer
		BaseApplication.getDataBaseUtils().deleteAll(ActDetailInfo.class);
		Intent intent = new Intent().setClassName("com.dorbelor.pm", ActDetailActivity.class.getName()).putExtra("actid", actid);
		// setup() runs create, start and resume before returning.
		final ActivityController<ActDetailActivity> c = Robolectric.buildActivity(ActDetailActivity.class, intent).setup();
		// The expected title is read from the store's own record of the activity.
		final String name = act(actid).text("actname");
		// The title taking the name is the sign that the server's answer has been shown.
		waitFor("detail of " + actid, () -> name.equals(text(c.get(), R.id.topbar_title)));
		return c;
	}

	private static String state(int actid) throws Exception {
		// Each call opens a new detail screen, so store changes made between calls are seen.
		return text(openDetail(actid).get(), R.id.titleText);
	}

	// ------------------------------------------------------------------ the activities tab

	@Test
	public void activitiesTabLeadsToTheListMyListsAndCreating() throws Exception {
		login("sunqi");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.main_tab_activities).performClick();
		// Lets the tab switch's posted work finish before the tab's views are clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		home.findViewById(R.id.activity_information).performClick();
		// Each click only queues an intent; started() then reads them back in click order.
		assertEquals(ActListActivity.class.getName(), started(home).getComponent().getClassName());
		home.findViewById(R.id.my_sign_up_activity).performClick();
		assertEquals(MyApplyActListActivity.class.getName(), started(home).getComponent().getClassName());
		home.findViewById(R.id.my_launch_activity).performClick();
		assertEquals(MyCreateActListActivity.class.getName(), started(home).getComponent().getClassName());
		// The create button sits under the same parent as the news entry.
		View tab = (View) home.findViewById(R.id.activity_information).getParent();
		assertEquals("发起活动", text(tab, R.id.rightButton));
	}

	@Test
	public void visitorSeesOnlyTheActivityNews() throws Exception {
		visitor();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.main_tab_activities).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(home, R.id.activity_information));
		assertFalse(shown(home, R.id.my_sign_up_activity));
		assertFalse(shown(home, R.id.my_launch_activity));
		assertFalse(shown(home, R.id.act_dynamic_activity));
	}

	// ------------------------------------------------------------------ the list, search and likes

	@Test
	public void listPagesThroughApprovedActivitiesAndSearchesByNameOrPinyin() throws Exception {
		login("sunqi");
		ActListActivity screen = Robolectric.buildActivity(ActListActivity.class).setup().get();
		ListView list = list(screen, R.id.list);
		// The first page holds five rows and a pull to the end loads three more; a further pull
		// finds nothing and shows the end toast.
		waitFor("first page", () -> rows(list).getCount() == 5);
		pull(screen.findViewById(R.id.list), true);
		waitFor("second page", () -> rows(list).getCount() == 8);
		assertEquals(Arrays.asList("社区义诊", "文明交通劝导", "爱心义卖", "马拉松补给站", "环保宣传", "图书馆整理", "敬老院探访", "社区清洁日"), names(list));
		pull(screen.findViewById(R.id.list), true);
		waitFor("end of list", () -> "没有更多数据！".equals(ShadowToast.getTextOfLatestToast()));
		// the list is let go, not held refreshing (which would swallow every touch)
		assertFalse(((PullToRefreshListView) screen.findViewById(R.id.list)).isRefreshing());

		screen.findViewById(R.id.contacts_search_btn).performClick();
		// the window tells which view has the focus (Robolectric leaves that to the host)
		shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
		EditText search = (EditText) screen.findViewById(R.id.contacts_search_edittext);
		search.setText("清洁");
		// These are asserted right after setText with no wait, so filtering runs on the text
		// change; 'SheQu' matches both 社区 names by pinyin.
		assertEquals(Arrays.asList("社区清洁日"), names(list));
		search.setText("SheQu");
		assertEquals(Arrays.asList("社区义诊", "社区清洁日"), names(list));
		screen.findViewById(R.id.cancelButton).performClick();
		// Cancelling the search restores all eight rows.
		assertEquals(8, rows(list).getCount());

		// a row opens the detail of its activity
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 7);
		Intent detail = started(screen);
		assertEquals(ActDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("actid", 0));
	}

	@Test
	public void heartLikesAndUnlikesForVolunteersOnly() throws Exception {
		login("sunqi");
		ActListActivity screen = Robolectric.buildActivity(ActListActivity.class).setup().get();
		ListView list = list(screen, R.id.list);
		waitFor("first page", () -> rows(list).getCount() == 5);
		// 社区义诊 (actid 9), nobody likes it yet
		assertEquals("0", text(row(list, 0), R.id.praiseNumber));
		row(list, 0).findViewById(R.id.praiseImage).performClick();
		// A like goes through the server, so the test waits for the redrawn row to show the new
		// count before checking the store.
		waitFor("liked", () -> "1".equals(text(row(list, 0), R.id.praiseNumber)));
		// 10005 is the vnum of the account logged in above.
		assertTrue(act(9).likes.contains("10005"));
		row(list, 0).findViewById(R.id.praiseImage).performClick();
		waitFor("unliked", () -> "0".equals(text(row(list, 0), R.id.praiseNumber)));
		assertFalse(act(9).likes.contains("10005"));

		visitor();
		// The refusal toast is checked at once, so it appears without waiting on the server.
		row(list, 0).findViewById(R.id.praiseImage).performClick();
		assertEquals("游客身份不能点赞！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void heartShowsPressedOnlyOnTheActivitiesILike() throws Exception {
		// The like is put in the store before the list loads, so the first page already carries
		// it.
		act(9).likes.add("10005");
		login("sunqi");
		ActListActivity screen = Robolectric.buildActivity(ActListActivity.class).setup().get();
		ListView list = list(screen, R.id.list);
		waitFor("first page", () -> rows(list).getCount() == 5);
		// 社区义诊 (actid 9) liked by sunqi, the next one not
		assertEquals(R.drawable.good_show_pressed, shadowOf(((ImageView) row(list, 0).findViewById(R.id.praiseImage)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.good_show_normal, shadowOf(((ImageView) row(list, 1).findViewById(R.id.praiseImage)).getDrawable()).getCreatedFromResId());
	}

	// ------------------------------------------------------------------ the detail and sign-up

	@Test
	public void volunteerSeesTheOpenActivityAndItsFullDetails() throws Exception {
		login("sunqi");
		ActDetailActivity detail = openDetail(1).get();
		// The state line carries the needed, applied and approved counts, taken from the activity
		// and its applications.
		assertEquals("接受报名(需要:10,已报名:1,已通过:1)", text(detail, R.id.titleText));
		assertTrue(shown(detail, R.id.apply_layout));
		assertEquals("夏西社区广场", text(detail, R.id.simple_act_place_text));

		detail.findViewById(R.id.btn_detail).performClick();
		Intent all = started(detail);
		assertEquals(ActDetail_ShowAll_Activity.class.getName(), all.getComponent().getClassName());
		// The started intent is replayed by hand to build the page it would open.
		Activity page = Robolectric.buildActivity(ActDetail_ShowAll_Activity.class, all).setup().get();
		assertEquals("不限", text(page, R.id.act_sex_text));
		assertEquals("志愿公益类", text(page, R.id.act_type_text));

		// share: the share panel gets the activity's text; the stand-in shares nothing
		detail.findViewById(R.id.rightButton).performClick();
		assertEquals("分享服务不可用，未分享", ShadowToast.getTextOfLatestToast());
		// The share text reaches the log under the UMSocialService tag; its first entry must name
		// the activity.
		assertTrue(ShadowLog.getLogsForTag("UMSocialService").get(0).msg.contains("[义工之家]发起了\"社区清洁日\"活动"));
	}

	@Test
	public void creatorSeesTheManagingButtons() throws Exception {
		login("zhangsan");
		ActDetailActivity detail = openDetail(1).get();
		// The creator's line shows a pending count instead of the applied one, and managing rows
		// replace sign-up.
		assertEquals("活动未开始(需要:10,已通过:1,待审核:0)", text(detail, R.id.titleText));
		assertEquals("修改活动信息", text(detail, R.id.btn_detail));
		assertTrue(shown(detail, R.id.showMemberList_layout));
		assertTrue(shown(detail, R.id.startAct_layout));
		assertEquals("启动活动", text(detail, R.id.startAct_Button));
		assertFalse(shown(detail, R.id.apply_layout));
	}

	@Test
	public void signUpAfterConfirmingMakesAPendingApplication() throws Exception {
		login("sunqi");
		ActDetailActivity detail = openDetail(7).get();
		detail.findViewById(R.id.apply_Button).performClick();
		// Sign-up first asks for confirmation in an AlertDialog, and its positive button sends the
		// request.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("signed up", () -> "报名成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Titles in this file pair check 1 with waiting for review, 2 with approved and -1 with
		// refused.
		assertEquals("等待审核报名(需要:5,已报名:1,已通过:0)", text(detail, R.id.titleText));
		assertEquals(1, act(7).applies.get("10005").check);
	}

	@Test
	public void visitorSigningUpIsSentToTheLogin() throws Exception {
		visitor();
		ActDetailActivity detail = openDetail(1).get();
		detail.findViewById(R.id.apply_Button).performClick();
		Intent login = started(detail);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login is started with userinfo_isOnceLogin set, and no application appears under the
		// id "0".
		assertTrue(login.getBooleanExtra("userinfo_isOnceLogin", false));
		assertFalse(act(1).applies.containsKey("0"));
	}

	// ------------------------------------------------------------------ rating and comments

	@Test
	public void creatorRatesTheFinishedActivityOnce() throws Exception {
		login("zhangsan");
		ActDetailActivity detail = openDetail(6).get();
		assertTrue(detail.findViewById(R.id.evaluateButton).isEnabled());
		detail.findViewById(R.id.evaluateButton).performClick();
		Intent send = started(detail);
		CommentSendActivity screen = Robolectric.buildActivity(CommentSendActivity.class, send).setup().get();

		// Sending with no star chosen is refused by the screen with a toast.
		screen.findViewById(R.id.rightButton).performClick();
		assertEquals("写一下评分嘛！", ShadowToast.getTextOfLatestToast());

		android.view.ViewGroup stars = (android.view.ViewGroup) screen.findViewById(R.id.score_layout);
		// The fourth star, index 3, gives the score 4 checked below.
		stars.getChildAt(3).performClick();
		((EditText) screen.findViewById(R.id.comment_edit)).setText("组织有序");
		assertEquals("136", text(screen, R.id.textCount));
		screen.findViewById(R.id.rightButton).performClick();
		waitFor("comment saved", () -> "评论成功啦！".equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is the last in the activity's list.
		Store.Comment mine = act(6).comments.get(act(6).comments.size() - 1);
		assertEquals("10001", mine.vnum);
		assertEquals(4, mine.score);
		assertEquals("组织有序", mine.comment);

		// Pressing send again on the same screen gives the already-commented toast at once,
		// without waiting.
		screen.findViewById(R.id.rightButton).performClick();
		assertEquals("已经评论过了!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backFromRatingComesToTheSameDetail() throws Exception {
		server.stop(); // AppHost runs its own, with the messaging server the login needs
		// The host is closed by try-with-resources; its screens come from a full login and
		// navigation, not from activities built one by one.
		try (AppHost host = AppHost.start()) {
			Activity home = host.logIn("zhangsan", "123456");
			home.findViewById(R.id.main_tab_activities).performClick();
			host.settle();
			home.findViewById(R.id.activity_information).performClick();
			host.settle();
			ListView list = list(host.top(), R.id.list);
			host.waitFor("the list", 10000, () -> rows(list).getCount() == 5);
			// 爱心义卖 (actid 6), zhangsan's, ended
			shadowOf(list).performItemClick(list.getHeaderViewsCount() + 2);
			host.settle();
			Activity detail = host.top();
			host.waitFor("the detail", 10000, () -> "爱心义卖".equals(text(detail, R.id.topbar_title)));
			// The stack depth is kept to show that going back returns to this same detail instead
			// of opening a new one.
			int depth = host.depth();

			detail.findViewById(R.id.evaluateButton).performClick();
			host.settle();
			Activity send = host.top();
			((android.view.ViewGroup) send.findViewById(R.id.score_layout)).getChildAt(3).performClick();
			((EditText) send.findViewById(R.id.comment_edit)).setText("组织有序");
			send.findViewById(R.id.rightButton).performClick();
			host.waitFor("comment saved", 10000, () -> "评论成功啦！".equals(ShadowToast.getTextOfLatestToast()));
			send.findViewById(R.id.leftButton).performClick();
			host.settle();
			// the same detail, told of the new score, and its comments open
			assertSame(detail, host.top());
			assertEquals(depth, host.depth());
			// After rating, the detail disables its rating button.
			assertFalse(detail.findViewById(R.id.evaluateButton).isEnabled());
			detail.findViewById(R.id.showEvaluateButton).performClick();
			host.settle();
			// The average passed on is (5 + 4) / 2 = 4.5: the seed's one comment on actid 6 scores
			// 5, as the 3.5 with an added 2 in a later test also shows.
			assertEquals(4.5, host.top().getIntent().getDoubleExtra("score", 0), 0.001);
			ListView comments = list(host.top(), R.id.comment_list);
			host.waitFor("the comments", 10000, () -> rows(comments).getCount() == 2);
		}
	}

	@Test
	public void secondCommentIsRefusedByTheServer() throws Exception {
		login("lisi");
		// The intent is built by hand. lisi already has a comment on actid 6 in the seed, so the
		// server refuses this one and its message is toasted.
		Intent send = new Intent().putExtra("actid", 6).putExtra("sourceActivity", "ActDetailActivity");
		CommentSendActivity screen = Robolectric.buildActivity(CommentSendActivity.class, send).setup().get();
		((EditText) screen.findViewById(R.id.comment_edit)).setText("再评一次");
		screen.findViewById(R.id.rightButton).performClick();
		waitFor("refusal", () -> "您已评价过该活动".equals(ShadowToast.getTextOfLatestToast()));
		// Counting the comments of vnum 10002 shows that the refused one was not stored.
		int mine = 0;
		for (Store.Comment k : act(6).comments) {
			if (k.vnum.equals("10002")) {
				mine++;
			}
		}
		assertEquals(1, mine);
	}

	@Test
	public void commentsShowTheAverageAndEachComment() throws Exception {
		login("lisi");
		// Adding a 2 beside the seed's 5 makes the average (5 + 2) / 2 = 3.5.
		server.store.comment(act(6), "10005", 2, "还行");
		ActDetailActivity detail = openDetail(6).get();
		assertFalse(detail.findViewById(R.id.evaluateButton).isEnabled());
		detail.findViewById(R.id.showEvaluateButton).performClick();
		Intent get = started(detail);
		assertEquals(3.5, get.getDoubleExtra("score", 0), 0.001);
		CommentGetActivity screen = Robolectric.buildActivity(CommentGetActivity.class, get).setup().get();
		int[] stars = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
		// 3.5 draws as three full stars, one half star and one empty star.
		int[] want = { R.drawable.star_check, R.drawable.star_check, R.drawable.star_check, R.drawable.star_half_check, R.drawable.star_uncheck };
		for (int i = 0; i < 5; i++) {
			assertEquals("star " + i, want[i], shadowOf(((ImageView) screen.findViewById(stars[i])).getDrawable()).getCreatedFromResId());
		}
		ListView list = list(screen, R.id.comment_list);
		waitFor("comments", () -> rows(list).getCount() == 2);
		// The comment added last is listed first.
		View first = rows(list).getView(0, null, list);
		assertEquals("还行", text(first, R.id.comment));
		assertEquals("孙七", text(first, R.id.name));
		assertEquals("李四", text(rows(list).getView(1, null, list), R.id.name));
	}

	@Test
	public void commentsPageOnPullAndTheListIsLetGo() throws Exception {
		login("lisi");
		// Six added comments plus the seed's one make seven: a page of five, then two on the pull.
		for (int i = 1; i <= 6; i++) {
			server.store.comment(act(6), "10005", 3, "第" + i + "条");
		}
		// The score comes through the intent, so any value can be given here.
		Intent get = new Intent().putExtra("actid", 6).putExtra("score", 3.3);
		CommentGetActivity screen = Robolectric.buildActivity(CommentGetActivity.class, get).setup().get();
		PullToRefreshListView page = (PullToRefreshListView) screen.findViewById(R.id.comment_list);
		waitFor("first page", () -> rows(page.getRefreshableView()).getCount() == 5);
		pull(page, true);
		waitFor("second page", () -> rows(page.getRefreshableView()).getCount() == 7);
		// After each load, the list must be let go of its refreshing state.
		assertFalse(page.isRefreshing());
		pull(page, true);
		waitFor("end", () -> "没有更多数据！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isRefreshing());
	}

	// ------------------------------------------------------------------ my lists

	@Test
	public void mySignedUpActivitiesInThreeSections() throws Exception {
		login("lisi");
		MyApplyActListActivity screen = Robolectric.buildActivity(MyApplyActListActivity.class).setup().get();
		ListView list = list(screen, R.id.my_activity_list);
		// Waits until the ended section and its rows have arrived, not just the first rows.
		waitFor("my activities", () -> names(list).contains("[已完成]") && names(list).size() > 3);
		// Section tags sit between the rows; row 3 is 社区清洁日 and row 6 is 爱心义卖.
		assertEquals(Arrays.asList("[正在进行]", "马拉松补给站", "[未开始]", "社区清洁日", "敬老院探访", "[已完成]", "爱心义卖"), names(list));
		assertEquals("通过", text(row(list, 3), R.id.pass));
		assertEquals("已评价", text(row(list, 6), R.id.pass));
		// Data row 1 is 马拉松补给站, actid 5.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		assertEquals(5, started(screen).getIntExtra("actid", 0));
	}

	@Test
	public void myCreatedActivitiesApprovedFirst() throws Exception {
		login("lisi");
		MyCreateActListActivity screen = Robolectric.buildActivity(MyCreateActListActivity.class).setup().get();
		ListView list = list(screen, R.id.my_activity_list);
		waitFor("my created activities", () -> rows(list).getCount() == 2);
		// The approved activity comes before the unreviewed one; row 1 opens actid 8.
		assertEquals(Arrays.asList("社区义诊", "亲子阅读会"), names(list));
		assertEquals("通过", text(row(list, 0), R.id.pass));
		assertEquals("未审核", text(row(list, 1), R.id.pass));
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		assertEquals(8, started(screen).getIntExtra("actid", 0));
		screen.findViewById(R.id.rightButton).performClick();
		assertEquals(DraftsListActivity.class.getName(), started(screen).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ the detail's role and state rules

	@Test
	public void creatorStatesFollowAuditAndProgress() throws Exception {
		login("zhangsan");
		// vstatus is set in the store before each opening, because each openDetail fetches the
		// detail again: -1 gives refused, 1 unreviewed, 2 approved.
		act(3).vstatus = -1;
		ActDetailActivity detail = openDetail(3).get();
		assertEquals("活动审核不通过", text(detail, R.id.titleText));
		assertTrue(shown(detail, R.id.tel_layout));
		assertFalse(shown(detail, R.id.btn_layout));

		act(3).vstatus = 1;
		detail = openDetail(3).get();
		assertEquals("活动未审核", text(detail, R.id.titleText));
		detail.findViewById(R.id.btn_detail).performClick();
		assertEquals(CreateActivity.class.getName(), started(detail).getComponent().getClassName());

		act(3).vstatus = 2;
		// With actstatus 1, the counts switch to signed in and signed out.
		act(3).actstatus = 1;
		detail = openDetail(3).get();
		assertEquals("活动进行中(需要:6,已签到:0,已签退:0)", text(detail, R.id.titleText));
		assertTrue(shown(detail, R.id.locationCheckOutTableRow));
		assertTrue(shown(detail, R.id.scan_layout));
		assertEquals("结束活动", text(detail, R.id.startAct_Button));

		act(3).actstatus = 2;
		detail = openDetail(3).get();
		assertEquals("活动已结束(需要:6,已签到:0,已签退:0)", text(detail, R.id.titleText));
		assertTrue(shown(detail, R.id.evaluate_layout));
	}

	@Test
	public void applicantStatesFollowReviewRoleAndAttendance() throws Exception {
		login("lisi");
		Store.Apply ap = act(2).applies.get("10002");
		// Every state(2) call opens a fresh detail, so each change to ap shows in the next title.
		assertEquals("活动未开始(需要:1,已报名:1,已通过:1)", state(2));
		ap.check = 1;
		assertEquals("等待审核报名(需要:1,已报名:1,已通过:0)", state(2));
		ap.check = -1;
		assertEquals("报名不通过(需要:1,已报名:1,已通过:0)", state(2));

		ap.check = 2;
		act(2).actstatus = 1;
		ActDetailActivity detail = openDetail(2).get();
		assertEquals("活动进行中(需要:1,已报名:1,已通过:1)", text(detail, R.id.titleText));
		assertEquals("活动签到", text(detail, R.id.checkin_Button));
		assertFalse(shown(detail, R.id.scan_layout));
		// Once signed in (vactstatus 1), the button turns to signing out.
		ap.vactstatus = 1;
		assertEquals("活动签退", text(openDetail(2).get(), R.id.checkin_Button));

		// With role 2, the title counts attendance and the scan row shows, but only while
		// vactstatus is 1 in this test.
		ap.role = 2;
		detail = openDetail(2).get();
		assertEquals("活动进行中(需要:1,已签到:1,已签退:0)", text(detail, R.id.titleText));
		assertTrue(shown(detail, R.id.scan_layout));
		ap.vactstatus = 0;
		assertFalse(shown(openDetail(2).get(), R.id.scan_layout));

		// vactstatus 2 swaps the check-in row for the rating row.
		ap.vactstatus = 2;
		detail = openDetail(2).get();
		assertTrue(shown(detail, R.id.evaluate_layout));
		assertFalse(shown(detail, R.id.checkin_layout));
	}

	@Test
	public void onlookerStatesFollowTheRegistrationWindowAndProgress() throws Exception {
		login("sunqi");
		// For actids 3 to 6, the title follows the registration window and the activity's
		// progress.
		assertEquals("未开始报名", state(3));
		assertEquals("报名截止", state(4));
		assertEquals("活动进行中", state(5));
		ActDetailActivity detail = openDetail(6).get();
		assertEquals("活动已结束", text(detail, R.id.titleText));
		assertFalse(shown(detail, R.id.btn_layout));
	}
}
