package com.message.ui.contacts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorbelor.pm.HostJobs;

import org.junit.Before;

import server.Store;

/**
 * What the contacts jobs share: zhangsan logged in through the login screen (AppHost: stubs/server and
 * the app's services in-process), the other account's side done in the server's store, and screens
 * opened with the extras their callers give.
 */
public abstract class ContactsJobs extends HostJobs {
	protected Store store;
	protected Store.Account me, lisi, sunqi;

	@Before
	public void logInAsZhangsan() throws Exception {
		store = host.server().store;
		synchronized (store) {
			me = store.accountByName("zhangsan");
			lisi = store.accountByName("lisi");
			sunqi = store.accountByName("sunqi");
		}
		host.logIn(me.uname, "123456");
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
