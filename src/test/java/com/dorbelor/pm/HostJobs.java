package com.dorbelor.pm;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.message.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * What the job tests on AppHost share: the app with stubs/server and its services, started before
 * each test and closed after it, and the login as a returning user does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class HostJobs {
	protected AppHost host;

	@Before
	public void startHost() throws Exception {
		host = AppHost.start();
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	/** Past the first launch (the guide is PreviewActivity's job): the login screen. */
	protected Activity launchPastTheGuide() {
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("client_first_open", false).commit();
		return host.launchLauncher();
	}

	/** Types the account and password into the login screen and taps login. */
	protected static Activity logIn(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account_edittext)).setText(account);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in past the guide and waits for the home screen, which it answers. */
	protected Activity logIn(String account, String password) throws InterruptedException {
		logIn(launchPastTheGuide(), account, password);
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
		return host.top();
	}
}
