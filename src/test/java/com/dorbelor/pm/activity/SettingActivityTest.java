/*
 * Logs in through the host, opens settings from my center and confirms logout in the dialog. It
 * then checks that the activity stack is down to the login screen alone, that both earlier screens
 * are destroyed, that the messaging connection has left its logged-in state 5 and that the session
 * key is empty.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;
import com.pelnodor.BaseApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging out from the volunteer settings (my center, settings) through the real classes, with
 * stubs/server and the app's services (AppHost).
 */
public class SettingActivityTest extends HostJobs {
	@Test
	public void logoutClosesEverythingAndReturnsToTheLogin() throws Exception {
		Activity home = host.logIn("lisi", "123456");
		home.findViewById(R.id.main_tab_mycenter).performClick();
		host.settle();
		home.findViewById(R.id.userinfo_settings_layout).performClick();
		host.settle();
		Activity settings = host.top();
		assertTrue(settings instanceof SettingActivity);
		settings.findViewById(R.id.setting_logout).performClick();
		// The logout click shows a confirmation dialog at once, and logout happens only through
		// its positive button.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.positiveButton).performClick();
		// A depth of 1 shows that logout closed every screen above the login rather than just
		// pushing a new one.
		host.waitFor("the login", 10000, () -> host.top() instanceof LoginActivity && host.depth() == 1);

		assertTrue(home.isDestroyed());
		assertTrue(settings.isDestroyed());
		assertNotEquals(5, BaseApplication.getInstance().getConnectKMsgObject().GetKMsgCurrentState());
		assertEquals("", BaseApplication.getInstance().getSessionKey());
	}
}
