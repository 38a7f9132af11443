/*
 * Puts a signed-in member on an activity with a captain position and opens its detail screen. The
 * sign-out button leads to SignOutActivity. Moving the device position through system properties
 * first keeps the member outside the range, then brings them within it. The member's vactstatus in
 * the store shows whether the sign-out reached the server.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.views.ActJobs;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Store;

/** A signed-in member signs out by location once within 200 m of the captain. */
@RunWith(RobolectricTestRunner.class)
public class SignOutActivityTest extends ActJobs {
	/**
	 * The position properties are process-wide, so they are cleared after each test before other
	 * tests run.
	 */
	@After
	public void clearLocation() {
		System.clearProperty("baidu.location.lat");
		System.clearProperty("baidu.location.lng");
	}

	/**
	 * Both coordinates go in as decimal strings. The test changes them between screen checks to
	 * move the member.
	 */
	private static void stand(double lat, double lng) {
		System.setProperty("baidu.location.lat", String.valueOf(lat));
		System.setProperty("baidu.location.lng", String.valueOf(lng));
	}

	@Test
	public void signsOutOnlyWithinTheAllowedDistance() throws Exception {
		Store.Activity act = activity("沙滩清洁", "5", 1);
		Store.Apply lisi = member(act, "10002", true);
		// Server threads read the activity, so its flag and captain position are set under the
		// store's lock.
		synchronized (store()) {
			act.flag = 0;
			act.latitude = 23.0339;
			act.longitude = 113.1472;
		}
		login("lisi");
		ActDetailActivity detail = Robolectric.buildActivity(ActDetailActivity.class, new Intent().putExtra("actid", act.actid)).setup().get();
		TextView button = (TextView) detail.findViewById(R.id.checkin_Button);
		// The button reads the sign-out text only after the detail has loaded for a signed-in
		// member.
		waitFor("detail", () -> "活动签退".equals(button.getText().toString()));
		button.performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(SignOutActivity.class.getName(), map.getComponent().getClassName());

		// 0.01 degree of latitude is about 1.1 km, well beyond the 200 m limit, so the outside
		// panel shows and the status stays 1.
		stand(23.0439, 113.1472); // about 1.1 km north of the captain
		SignOutActivity screen = Robolectric.buildActivity(SignOutActivity.class, map).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.outsideLinearLayout).getVisibility());
		synchronized (store()) {
			assertEquals(1, lisi.vactstatus);
		}

		// 0.0004 degree of latitude is about 45 m, inside the limit.
		stand(23.0343, 113.1472); // about 45 m
		// Advancing the main looper's clock by 5 s lets the screen's delayed work run again and
		// read the new position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitForToast("位置签退成功!");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.commentLinearLayout).getVisibility());
		synchronized (store()) {
			// A successful sign-out moves the member's status from 1 to 2 in the store.
			assertEquals(2, lisi.vactstatus);
		}
	}
}
