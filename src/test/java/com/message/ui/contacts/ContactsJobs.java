package com.message.ui.contacts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.message.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Store;

/**
 * What the contacts jobs share: zhangsan logged in through the login screen (AppHost: stubs/server and
 * the app's services in-process), the other account's side done in the server's store, and screens
 * opened with the extras their callers give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class ContactsJobs {
	protected AppHost host;
	protected Store store;
	protected Store.Account me, lisi, sunqi;

	@Before
	public void logIn() throws Exception {
		host = AppHost.start();
		store = host.server().store;
		synchronized (store) {
			me = store.accountByName("zhangsan");
			lisi = store.accountByName("lisi");
			sunqi = store.accountByName("sunqi");
		}
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("client_first_open", false).commit();
		Activity login = host.launchLauncher();
		((EditText) login.findViewById(R.id.login_account_edittext)).setText(me.uname);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
	}

	@After
	public void close() throws Exception {
		host.close();
	}

	/** Starts a screen from the top one, as its callers do, and waits until it is on top. */
	protected <T extends Activity> T open(Class<T> screen, Intent extras) throws InterruptedException {
		Activity from = host.top();
		from.startActivity(new Intent(from, screen).putExtras(extras));
		host.waitFor(screen.getSimpleName(), 10000, () -> screen.isInstance(host.top()));
		return screen.cast(host.top());
	}

	protected void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		host.waitFor(what, 20000, done);
	}

	protected static void check(String what, boolean ok) {
		assertTrue(what, ok);
	}
}
