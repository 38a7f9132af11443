package com.message.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Store;

/**
 * My center, the settings, the profile and the update check (issue 13) through the real screens,
 * logged in as lisi, with stubs/server and the app's services (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsJobsTest {
	private AppHost host;
	private Activity home;

	@Before
	public void logIn() throws Exception {
		host = AppHost.start();
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("client_first_open", false).commit();
		Activity login = host.launchLauncher();
		((EditText) login.findViewById(R.id.login_account_edittext)).setText("lisi");
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
		home = host.top();
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	private Store store() {
		return host.server().store;
	}

	private Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.settle();
		return host.top();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void myCenterShowsTheFiguresOfTheServersRecords() throws Exception {
		tap(home, R.id.main_tab_mycenter);
		Store.Volunteer me = store().volunteer("10002");
		String hours = Math.round(store().hours(me) * 10) / 10.0f + "小时";
		host.waitFor("the statistics", 10000, () -> hours.equals(text(home, R.id.userinfo_servicetime_text)));
		assertEquals("李四", text(home, R.id.userinfo_name_text));
		assertEquals((float) store().points(me) + "分", text(home, R.id.userinfo_score_text));
		assertEquals(store().stars(me), ((RatingBar) home.findViewById(R.id.userinfo_ratingBar)).getRating(), 0);
		assertTrue(tap(home, R.id.userinfo_settings_layout) instanceof com.dorbelor.pm.activity.SettingActivity);
	}
}
