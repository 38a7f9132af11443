/*
 * Exercises the detail screen's management actions against the test server's store: editing an
 * approved activity in place, starting and ending it, QR sign-in and sign-out, and the location
 * sign-out switch with its periodic coordinate upload. Each test opens ActDetailActivity through
 * open(), which waits for the activity's data to load before any button is clicked. System
 * properties feed CaptureActivity its picture and the location code its coordinates, and the
 * @After method clears them. The controller is kept so every detail screen is destroyed before
 * another one opens and again after the test.
 */
package com.dorbelor.pm.views.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.QRCodeActivity;
import com.dorbelor.pm.views.ActJobs;
import com.message.ui.utils.UploadCaptainCoordinatesUtil;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import server.Store;

/**
 * The creator's and a member's actions on the detail screen that lead to the
 * screens (edit in place, start and end, QR sign-in and sign-out, location sign-out).
 */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest extends ActJobs {
	/**
	 * Kept so that open() and closeDetail() can pause, stop and destroy the screen they opened.
	 */
	private ActivityController<ActDetailActivity> controller;
	private ActDetailActivity detail;

	@After
	public void closeDetail() {
		// These properties are global to the JVM, and leaving them set would feed a later test's
		// scan or location.
		System.clearProperty("zxing.capture.image");
		System.clearProperty("baidu.location.lat");
		System.clearProperty("baidu.location.lng");
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Opens the detail of the activity (as a list row does) and waits for the server's answer. */
	private void open(Store.Activity act) throws Exception {
		// Tests that reopen, such as the member-then-captain QR test, destroy the previous screen
		// before building the next.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(ActDetailActivity.class, new Intent().putExtra("actid", act.actid)).setup();
		detail = controller.get();
		// Matching actid ensures that the loaded data belongs to this activity and not to a screen
		// opened earlier.
		waitFor("detail", () -> detail.actinfo != null && detail.actinfo.getActid() == act.actid);
	}

	private void click(int id) {
		detail.findViewById(id).performClick();
	}

	/**
	 * Reads actstatus inside the store's lock.
	 */
	private static int actstatus(Store.Activity act) {
		synchronized (store()) {
			return act.actstatus;
		}
	}

	@Test
	public void editsApprovedActivityInPlace() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("义务植树", "10", 0);
		open(act);
		click(R.id.btn_detail);
		EditText place = (EditText) detail.findViewById(R.id.act_place_text);
		EditText need = (EditText) detail.findViewById(R.id.act_need_num_text);
		TextView start = (TextView) detail.findViewById(R.id.act_begin_time_text);
		TextView end = (TextView) detail.findViewById(R.id.act_end_time_text);

		// An empty place is the first rejection.
		place.setText("");
		click(R.id.submit_Button);
		assertEquals("活动地点为空！", toast());

		place.setText("西樵山");
		// The end is moved before the start, and the rejection names the time order.
		pick(end, days(3, 8));
		click(R.id.submit_Button);
		assertEquals("活动结束时间不能早于活动开始时间！", toast());

		pick(start, days(4, 8));
		pick(end, days(4, 11));
		// A head count that is not made of digits is rejected after the times pass.
		need.setText("十");
		click(R.id.submit_Button);
		assertEquals("人数必须是整数!", toast());

		need.setText("12");
		click(R.id.submit_Button);
		waitForToast("活动修改成功!");
		synchronized (store()) {
			assertEquals("西樵山", act.text("actplace"));
			assertEquals("12", act.text("neednum"));
			// The stored end time is the field's text with slashes turned into dashes and ":00"
			// seconds appended.
			assertEquals(FIELD.format(days(4, 11)).replace('/', '-') + ":00", act.text("actendtime"));
		}
	}

	@Test
	public void startsActivity() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("河涌巡查", "5", 0);
		open(act);
		// The same button starts an activity. Its third argument to activity() here is 0, and the
		// stored status becomes 1 once confirmed.
		click(R.id.startAct_Button);
		confirm();
		waitForToast("成功启动啦，赶紧召唤您的小伙伴签到吧!");
		assertEquals(1, actstatus(act));
	}

	@Test
	public void endsActivity() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("河涌巡查", "5", 1);
		open(act);
		// Given status 1, the same button ends the activity and sets status 2.
		click(R.id.startAct_Button);
		confirm();
		waitForToast("活动成功结束啦!");
		assertEquals(2, actstatus(act));
	}

	/** The captain scans the code with the camera stand-in and the detail screen gets its answer. */
	private void scan(int button, File picture) {
		click(button);
		IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		// Set before CaptureActivity is built, so the scan reads this picture file.
		System.setProperty("zxing.capture.image", picture.getPath());
		Activity camera = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
		// Hands the scanner's result code and intent to the detail screen as the answer to its own
		// request.
		shadowOf(detail).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsVolunteerCodeAndCaptainScansItInAndOut() throws Exception {
		Store.Activity act = activity("交通劝导", "5", 1);
		Store.Apply lisi = member(act, "10002", false);

		login("lisi");
		open(act);
		// For a member of a running activity, this button shows the sign-in label.
		assertEquals("活动签到", ((TextView) detail.findViewById(R.id.checkin_Button)).getText().toString());
		click(R.id.checkin_Button);
		Intent show = shadowOf(detail).getNextStartedActivity();
		QRCodeActivity code = Robolectric.buildActivity(QRCodeActivity.class, show).setup().get();
		assertEquals("李四", ((TextView) code.findViewById(R.id.nameTextView)).getText().toString());
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		File picture = File.createTempFile("qrcode", ".png");
		picture.deleteOnExit();
		try (OutputStream out = new FileOutputStream(picture)) {
			qr.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		login("zhangsan");
		open(act);
		scan(R.id.scanCheckin_Button, picture);
		waitForToast("签到成功!");
		synchronized (store()) {
			// Scanning in sets the member's vactstatus to 1, and scanning out below sets it to 2.
			assertEquals(1, lisi.vactstatus);
		}
		scan(R.id.scanCheckout_Button, picture);
		waitForToast("签退成功!");
		synchronized (store()) {
			assertEquals(2, lisi.vactstatus);
		}
	}

	@Test
	public void locationSignOutSwitchUploadsCaptainPosition() throws Exception {
		login("zhangsan");
		Store.Activity act = activity("龙舟赛", "5", 1);
		// The coordinates are set before the screen opens, so the switch's upload reports them.
		System.setProperty("baidu.location.lat", "23.0401");
		System.setProperty("baidu.location.lng", "113.1062");
		open(act);
		click(R.id.locationCheckOutTableRow);
		waitForToast("更改成功!");
		waitFor("captain position", () -> {
			synchronized (store()) {
				return act.latitude != null;
			}
		});
		synchronized (store()) {
			// The first toggle sets flag 0 and uploads the captain's position. The second toggle
			// sets it back to 1.
			assertEquals(0, act.flag);
			assertEquals(23.0401, act.latitude, 1e-4);
			assertEquals(113.1062, act.longitude, 1e-4);
		}

		click(R.id.locationCheckOutTableRow);
		waitFor("switched off", () -> detail.actinfo.getFlag() == 1);
		synchronized (store()) {
			assertEquals(1, act.flag);
		}
	}

	@Test
	public void captainPositionGoesToEachActivityUntilTheLastIsStopped() throws Exception {
		login("zhangsan");
		Store.Activity first = activity("甲", "5", 1), second = activity("乙", "5", 1);
		System.setProperty("baidu.location.lat", "23.05");
		System.setProperty("baidu.location.lng", "113.15");
		// One uploader instance serves both activities, and each startLocation adds an activity to
		// it.
		UploadCaptainCoordinatesUtil uploader = UploadCaptainCoordinatesUtil.getInstance(RuntimeEnvironment.getApplication());
		uploader.startLocation(first.actid);
		uploader.startLocation(second.actid);
		waitFor("both uploaded", () -> {
			synchronized (store()) {
				return first.latitude != null && second.latitude != null;
			}
		});

		uploader.stopLocation(first.actid);
		System.setProperty("baidu.location.lat", "23.06");
		// Advancing the main looper by 30 seconds lets the next timed upload come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("second moved", () -> {
			synchronized (store()) {
				// 23.055 is halfway between the old latitude (23.05) and the new one (23.06), so
				// passing it shows that the second activity got the new position.
				return second.latitude > 23.055;
			}
		});
		synchronized (store()) {
			// The stopped first activity keeps its old latitude.
			assertEquals(23.05, first.latitude, 1e-4);
		}

		uploader.stopLocation(second.actid);
		System.setProperty("baidu.location.lat", "23.07");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The sleep and extra idle give any upload still in flight time to land before the check.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (store()) {
			// With both activities stopped, the latitude stays at 23.06 and never becomes 23.07.
			assertEquals(23.06, second.latitude, 1e-4);
		}
	}
}
