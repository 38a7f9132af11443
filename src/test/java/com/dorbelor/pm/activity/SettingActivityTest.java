package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging out from the volunteer settings (my center, settings) through the real classes, with
 * stubs/server and the app's services (AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingActivityTest {
	private AppHost host;

	@Before
	public void startHost() throws Exception {
		host = AppHost.start();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	@Test
	public void logoutClosesEverythingAndReturnsToTheLogin() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("client_first_open", false).commit();
		Activity login = host.launchLauncher();
		((EditText) login.findViewById(R.id.login_account_edittext)).setText("lisi");
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);

		Activity home = host.top();
		home.findViewById(R.id.main_tab_mycenter).performClick();
		host.settle();
		home.findViewById(R.id.userinfo_settings_layout).performClick();
		host.settle();
		Activity settings = host.top();
		assertTrue(settings instanceof SettingActivity);
		settings.findViewById(R.id.setting_logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.positiveButton).performClick();
		host.waitFor("the login", 10000, () -> host.top() instanceof LoginActivity && host.depth() == 1);

		assertTrue(home.isDestroyed());
		assertTrue(settings.isDestroyed());
		assertNotEquals(5, BaseApplication.getInstance().getConnectKMsgObject().GetKMsgCurrentState());
		assertEquals("", BaseApplication.getInstance().getSessionKey());
	}
}
