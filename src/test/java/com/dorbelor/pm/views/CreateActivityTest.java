/*
 * Drives the activity-creation form under Robolectric and checks both what the user sees and what
 * lands in the store. Each test logs in, builds CreateActivity, fills fields and picks times, then
 * clicks commit and reads the toast or, after confirming, the stored record. The form reports one
 * failure per commit, so the tests supply fields step by step to reach each check in turn. Drafts
 * go out through the title bar's right button and come back as a DraftsListActivity row, and
 * editing arrives from ActDetailActivity's detail button.
 */
package com.dorbelor.pm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.views.component.image.SelectPicActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.Store;

/** A volunteer fills the form of a new activity, or keeps it as a draft and comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest extends ActJobs {
	/**
	 * Reassigned by open, so after a draft is reopened or an edit is started, every helper below
	 * acts on the new form.
	 */
	private CreateActivity form;

	private void open(Intent intent) {
		// setup() runs the lifecycle through resume, so the views exist and the intent's extras
		// have been read before the test touches them.
		form = Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
	}

	private void type(int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	private TextView field(int id) {
		return (TextView) form.findViewById(id);
	}

	private void commit() {
		form.findViewById(R.id.commit).performClick();
	}

	/**
	 * Finds the stored activity by its name. It returns the first match, or null if none exists.
	 * Calling equals on the non-null argument keeps a record with no name from failing.
	 */
	private static Store.Activity created(String name) {
		// The loop reads store().activities while holding the store's lock, as the other store
		// reads in these tests do.
		synchronized (store()) {
			for (Store.Activity a : store().activities.values()) {
				if (name.equals(a.text("actname"))) return a;
			}
		}
		return null;
	}

	@Test
	public void createsActivityOnceEveryFieldIsFilledInOrder() throws Exception {
		login("zhangsan");
		open(new Intent());
		// An empty form fails on the first check, the description.
		commit();
		assertEquals("活动描述不能忘记写上哦！！", toast());

		type(R.id.act_describe_edit, "为社区长者义剪");
		type(R.id.act_name_edit, "长者义剪");
		commit();
		// Description and name now pass, so the next failure is the missing start time.
		assertEquals("活动开始时间不能忘记写上哦！", toast());

		LocalDateTime start = days(5, 9);
		pick(field(R.id.regstime_edit), days(1, 9));
		pick(field(R.id.regetime_edit), days(3, 18));
		pick(field(R.id.act_start_time_edit), start);
		// The end is deliberately two hours before the start. The next commit still fails on the
		// missing place, which shows the place is checked before the time order.
		pick(field(R.id.act_end_time_edit), start.minusHours(2));
		commit();
		assertEquals("活动地点不能忘记写上哦！！", toast());

		type(R.id.act_place_edit, "夏西社区");
		type(R.id.act_need_num_edit, "4");
		commit();
		// Only now, with place and head count filled in, is the end-before-start error reached.
		assertEquals("活动结束时间不能早于活动开始时间！", toast());

		pick(field(R.id.act_end_time_edit), start.plusHours(3));
		((Spinner) form.findViewById(R.id.act_type_spinner)).setSelection(2);
		uploadPicture();
		commit();
		// A valid commit asks for confirmation first. Only after confirm() does the publish go out
		// and the form finish.
		confirm();
		waitForToast("活动发布成功啦！");
		assertTrue(form.isFinishing());

		Store.Activity act = created("长者义剪");
		assertEquals("10001", act.belong);
		assertEquals("夏西社区", act.text("actplace"));
		assertEquals("4", act.text("neednum"));
		assertEquals("志愿公益类", act.text("acttype"));
		assertEquals("不限", act.text("sexlimit"));
		// The stored end time is LocalDateTime's ISO text with 'T' replaced by a space and ":00"
		// seconds added. When the seconds are zero, "…T12:00" is stored as "… 12:00:00".
		assertEquals(start.plusHours(3).toString().replace('T', ' ') + ":00", act.text("actendtime"));
		// A freshly published activity has vstatus 1, the same value the edit test sets to mean it
		// is still awaiting audit.
		assertEquals(1, act.vstatus);
		// The picture uploaded through the picker is stored under an "act/" path.
		assertTrue(act.text("actpic").startsWith("act/"));
	}

	/** The picture button: SelectPicActivity uploads a gallery picture and broadcasts its path back. */
	private void uploadPicture() throws Exception {
		form.findViewById(R.id.upload_img_btn).performClick();
		// The upload button starts SelectPicActivity. getNextStartedActivity takes that intent so
		// the picker can be built from it.
		Intent select = shadowOf(form).getNextStartedActivity();
		SelectPicActivity picker = Robolectric.buildActivity(SelectPicActivity.class, select).setup().get();
		picker.findViewById(R.id.btn_pick_photo).performClick();
		// The pick-photo button starts the gallery for a result. Feeding a file URI back below
		// stands in for the user's choice.
		ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		File picture = File.createTempFile("act", ".png");
		picture.deleteOnExit();
		// Gives the temp file non-empty content for the picker to upload.
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitForToast("上传成功");
	}

	@Test
	public void registrationMustCloseBeforeTheActivityStarts() throws Exception {
		login("zhangsan");
		open(new Intent());
		type(R.id.act_describe_edit, "d");
		type(R.id.act_name_edit, "n");
		type(R.id.act_place_edit, "p");
		type(R.id.act_need_num_edit, "2");
		pick(field(R.id.regstime_edit), days(4, 9));
		// The close of registration is set before its opening, which produces the first error
		// below.
		pick(field(R.id.regetime_edit), days(2, 9));
		pick(field(R.id.act_start_time_edit), days(3, 9));
		pick(field(R.id.act_end_time_edit), days(3, 12));
		commit();
		assertEquals("报名截止时间不能早于报名开始时间！", toast());

		pick(field(R.id.regstime_edit), days(1, 9));
		// Registration now closes after the activity starts, so the next ordering check fails.
		pick(field(R.id.regetime_edit), days(3, 10));
		commit();
		assertEquals("活动开始时间不能早于报名截止时间！", toast());
	}

	@Test
	public void savesDraftAndReopensIt() throws Exception {
		login("zhangsan");
		open(new Intent());
		type(R.id.act_describe_edit, "放学后陪孩子写作业");
		type(R.id.act_name_edit, "四点半课堂");
		type(R.id.act_place_edit, "桂城小学");
		((Spinner) form.findViewById(R.id.area_spinner)).setSelection(6);
		((Button) form.findViewById(R.id.rightButton)).performClick();
		assertTrue(form.isFinishing());

		DraftsListActivity drafts = Robolectric.buildActivity(DraftsListActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) drafts.findViewById(R.id.my_activity_list)).getRefreshableView();
		// Without measure and layout the ListView creates no child views, and getChildAt would
		// return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// PullToRefreshListView adds header views, so the first data row's index equals the header
		// count.
		int row = list.getHeaderViewsCount();
		assertEquals("四点半课堂", ((TextView) list.getChildAt(row).findViewById(R.id.actname)).getText().toString());
		assertEquals("草稿", ((TextView) list.getChildAt(row).findViewById(R.id.pass)).getText().toString());
		list.performItemClick(list.getChildAt(row), row, row);
		Intent reopen = shadowOf(drafts).getNextStartedActivity();

		open(reopen);
		assertEquals("四点半课堂", field(R.id.act_name_edit).getText().toString());
		assertEquals("桂城小学", field(R.id.act_place_edit).getText().toString());
		// The area spinner's selection of 6 survives the draft round trip.
		assertEquals("大沥", ((Spinner) form.findViewById(R.id.area_spinner)).getSelectedItem());

		// published from the draft: the draft is gone
		type(R.id.act_need_num_edit, "6");
		pick(field(R.id.regstime_edit), days(1, 9));
		pick(field(R.id.regetime_edit), days(2, 9));
		pick(field(R.id.act_start_time_edit), days(3, 9));
		pick(field(R.id.act_end_time_edit), days(3, 11));
		commit();
		confirm();
		waitForToast("活动发布成功啦！");
		assertEquals("大沥", created("四点半课堂").text("actarea"));
		drafts = Robolectric.buildActivity(DraftsListActivity.class).setup().get();
		list = ((PullToRefreshListView) drafts.findViewById(R.id.my_activity_list)).getRefreshableView();
		// On a ListView with headers, the adapter count includes the headers and footers. Equality
		// therefore means there are no data rows left, because publishing removed the draft.
		assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
	}

	@Test
	public void editsActivityStillWaitingForAudit() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("旧名字", "3", 0);
		synchronized (store()) {
			// The seeded activity is put into the awaiting-audit state, so the detail screen's
			// button leads to the full form.
			act.vstatus = 1;
		}
		ActDetailActivity detail = Robolectric.buildActivity(ActDetailActivity.class, new Intent().putExtra("actid", act.actid)).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.topbar_title);
		// The detail loads asynchronously, so the test waits until the title shows the stored
		// name.
		waitFor("detail", () -> "旧名字".equals(title.getText().toString()));
		detail.findViewById(R.id.btn_detail).performClick();

		open(shadowOf(detail).getNextStartedActivity());
		assertEquals("旧名字", field(R.id.act_name_edit).getText().toString());
		assertEquals(FIELD.format(days(3, 9)), field(R.id.act_start_time_edit).getText().toString());
		type(R.id.act_name_edit, "新名字");
		commit();
		confirm();
		waitForToast("活动修改成功！");
		// After a successful edit the form returns to the detail screen.
		assertEquals(ActDetailActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		synchronized (store()) {
			assertEquals("新名字", act.text("actname"));
			// Both the old and new names end with the same suffix. Exactly one match shows the
			// edit updated the record rather than adding a second one.
			assertEquals(1, store().activities.values().stream().filter(a -> a.text("actname").endsWith("名字")).count());
		}
	}

	@Test
	public void visitorSeesTheTipInsteadOfDrafts() throws Exception {
		login("zhangsan");
		open(new Intent());
		type(R.id.act_name_edit, "草稿");
		form.findViewById(R.id.rightButton).performClick();

		// The draft saved by zhangsan must not appear for a visitor. Instead the tip text is
		// visible and the list has no data rows.
		visitor();
		DraftsListActivity drafts = Robolectric.buildActivity(DraftsListActivity.class).setup().get();
		assertEquals(View.VISIBLE, drafts.findViewById(R.id.text).getVisibility());
		ListView list = ((PullToRefreshListView) drafts.findViewById(R.id.my_activity_list)).getRefreshableView();
		assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
	}
}
