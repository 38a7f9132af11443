package com.dorbelor.pm.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import server.Main;

/**
 * What the screen tests share: the replacement server (stubs/server) in-process with its seed data,
 * waiting for a screen's answer, the volunteer login as LoginLogic keeps it, the visitor as the
 * login screen's visitor button sets it, and a finger pulling a pull-to-refresh list.
 */
public abstract class ScreenJobs {
	protected static Main server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
		assertTrue("timed out: " + what, done.getAsBoolean());
	}

	/** The volunteer half of LoginLogic.Login: funid 3, then GlobalValue as it sets it. */
	protected static void login(String name) throws InterruptedException {
		final JSONObject[] reply = new JSONObject[1];
		android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		new HttpAdapter(screen, new IConnectListener() {
			@Override public void onStart(THttpRequest request) {}
			@Override public void onFinish(THttpRequest request, IResponse response) {
				reply[0] = (JSONObject) response.getResponse();
			}
			@Override public void onException(THttpRequest request, int code) {}
		}).reqLogin(name, "123456", false);
		waitFor("login " + name, () -> reply[0] != null);
		GlobalValue.sRegistVtinfo = HttpDataPaser.paserLoginVtinfo(reply[0]);
		GlobalValue.sIsVisitor = false;
	}

	/** As LoginActivity's visitor button leaves it. */
	protected static void visitor() {
		GlobalValue.sRegistVtinfo = new RqRegistVtinfo();
		GlobalValue.sIsVisitor = true;
		GlobalValue.sIsBlacklist = false;
		GlobalValue.sRegistVtinfo.vnum = "0";
	}

	/** A finger drags the list down from its top (up = from its bottom) far enough to refresh. */
	protected static void pull(View list, boolean down) {
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = down ? 10 : list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			float dy = i * 40 * (down ? 1 : -1);
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 800 * (down ? 1 : -1), 0));
	}
}
