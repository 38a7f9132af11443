package com.message.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.message.ui.utils.TextFontSizeUtil;
import com.pelnodor.BaseApplication;

import java.lang.reflect.Field;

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

	/** My center's settings screen, opened as the user does. */
	private Activity settings() {
		tap(home, R.id.main_tab_mycenter);
		return tap(home, R.id.userinfo_settings_layout);
	}

	/** Back from the screen in front, as the top bar's left button does. */
	private Activity back() {
		return tap(host.top(), R.id.leftButton);
	}

	private static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void notificationAndCommonSettingsAreKeptAcrossARestart() throws Exception {
		Activity settings = settings();
		Activity notification = tap(settings, R.id.setting_notification_layout);
		notification.findViewById(R.id.voice).performClick();
		notification.findViewById(R.id.autodetele).performClick();
		Activity common = tap(back(), R.id.setting_common_layout);
		common.findViewById(R.id.setting_handset_layout).performClick();
		Activity fontSize = tap(common, R.id.setting_fontsize_layout);
		fontSize.findViewById(R.id.setting_fontsize_big_layout).performClick();
		back();
		Activity background = tap(common, R.id.setting_chatbackground_layout);
		Activity wallpapers = tap(background, R.id.setting_chat_background_choose_wallpaper_layout);
		wallpapers(wallpapers).performItemClick(null, 2, 2);
		back();
		back();
		back();
		assertTrue(back() instanceof MainActivity);

		// a restart keeps only what was stored: the process's copy of the font size goes
		restart();
		settings = tap(home, R.id.userinfo_settings_layout);
		notification = tap(settings, R.id.setting_notification_layout);
		assertEquals(R.drawable.btn_close, image(notification, R.id.voice));
		assertEquals(R.drawable.btn_open, image(notification, R.id.vibrate));
		assertEquals(R.drawable.btn_open, image(notification, R.id.autodetele));
		assertEquals(Notification.DEFAULT_VIBRATE, BaseApplication.getInstance().getkMsgSetting().getNotifyDefaults());
		common = tap(back(), R.id.setting_common_layout);
		assertEquals(R.drawable.btn_open, image(common, R.id.handset));
		fontSize = tap(common, R.id.setting_fontsize_layout);
		assertEquals(R.drawable.btn_select, image(fontSize, R.id.big));
		assertEquals(R.drawable.btn_unselect, image(fontSize, R.id.middle));
		back();
		wallpapers = tap(tap(common, R.id.setting_chatbackground_layout), R.id.setting_chat_background_choose_wallpaper_layout);
		GridView grid = wallpapers(wallpapers);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.chatbackground_select).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.chatbackground_select).getVisibility());
	}

	private static GridView wallpapers(Activity screen) {
		return ((PullToRefreshGridView) screen.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/**
	 * What a new process forgets: the singletons' copies of stored settings (the screens are
	 * opened anew).
	 */
	private static void restart() throws ReflectiveOperationException {
		Field font = TextFontSizeUtil.class.getDeclaredField("instance");
		font.setAccessible(true);
		font.set(null, null);
	}
}
