package com.dorbelor.pm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.message.kmsg.ConnectKMsgObject;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * What the system does for the app under Robolectric, and no more: the replacement server
 * (stubs/server) on 127.0.0.1, the app's own services created when they are bound (Robolectric's
 * real bound services: the declared service that the PackageManager resolves for the intent is
 * built with Robolectric.buildService, created once, and its onBind binder handed to the caller),
 * the activity stack with its lifecycle and results, the tasks and services ActivityManager
 * reports, the media player's file lengths, and the clock running as real time passes.
 */
public final class AppHost implements AutoCloseable {
	private final server.Main replacement;
	private final List<Entry> stack = new ArrayList<Entry>();
	private long lastTick = System.currentTimeMillis();

	/** One activity on the stack and the request that started it. */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent request;
		final int requestCode;
		/** started: onStart has run; resumed: onResume and no onPause since; stopped: onStop and no onRestart since */
		boolean started, resumed, stopped;

		Entry(ActivityController<? extends Activity> controller, Activity caller, Intent request, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.request = request;
			this.requestCode = requestCode;
		}
	}

	private AppHost(server.Main replacement) {
		this.replacement = replacement;
	}

	/** Starts the replacement server (volunteer API, files and messaging on 8001). */
	public static AppHost start() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		// the media framework: Robolectric's player knows no file's length unless told; every file
		// the app plays (recorded voice, fetched voice, video) lasts two seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		return new AppHost(server.Main.start(Paths.get("stubs/server/seed.json"), 80, 8001));
	}

	public server.Main server() {
		return replacement;
	}

	@Override
	public void close() throws Exception {
		while (!stack.isEmpty()) {
			Entry e = stack.remove(stack.size() - 1);
			if (e.resumed) {
				e.controller.pause();
			}
			if (e.started && !e.stopped) {
				e.controller.stop();
			}
			e.controller.destroy();
		}
		// the process ends: the services that are up (the messaging services with libkmsg's
		// connection) are unbound and destroyed, so a next test's login starts from none
		for (Object record : servicesUp().values()) {
			Method destroy = record.getClass().getDeclaredMethod("unbindAndDestroy");
			destroy.setAccessible(true);
			destroy.invoke(record);
		}
		// and what it kept in static fields: the messaging connection object, the user id and the
		// database opened for that id
		Field connection = ConnectKMsgObject.class.getDeclaredField("mDefaultKMsgObject");
		connection.setAccessible(true);
		connection.set(null, null);
		BaseApplication.getInstance().ClearUserData();
		BaseApplication.closeDataBase();
		replacement.stop();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the manifest's MAIN/LAUNCHER activity, as the home screen would. */
	public Activity launchLauncher() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(null, launch, -1);
		settle();
		return top();
	}

	/** Past the first launch (the guide is PreviewActivity's job): the login screen. */
	public Activity launchPastTheGuide() {
		BaseApplication.getInstance().getSharedPreferences().edit().putBoolean("client_first_open", false).commit();
		return launchLauncher();
	}

	/** Types the account and password into the login screen and taps login. */
	public static Activity logIn(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account_edittext)).setText(account);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in past the guide and waits for the home screen, which it answers. */
	public Activity logIn(String account, String password) throws InterruptedException {
		logIn(launchPastTheGuide(), account, password);
		waitFor("the home screen", 30000, () -> top() instanceof MainActivity);
		return top();
	}

	/** How many activities the app has open. */
	public int depth() {
		return stack.size();
	}

	/** The activity in front, or null when the app has none left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Runs what is due on the main thread (the clock advanced by the real time passed) and carries
	 * out what the app asked of the system meanwhile: activities started, finished, results.
	 */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
			lastTick = now;
			boolean changed = startRequested();
			changed |= finishDone();
			if (!changed) {
				break;
			}
		}
		updateTasks();
	}

	/** Settles until the condition holds, failing after the timeout. */
	public void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; in front: " + top());
			}
			Thread.sleep(20);
		}
	}

	/** Lets the given time pass on the clock, running what falls due. */
	public void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	private boolean startRequested() {
		Activity caller = top();
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		if (caller != null) {
			IntentForResult next;
			while ((next = shadowOf(caller).getNextStartedActivityForResult()) != null) {
				started.add(next);
			}
			while (shadowOf(caller).getNextStartedActivity() != null) {
				// the same starts, kept in a second list
			}
		}
		Collections.reverse(started);
		for (IntentForResult s : started) {
			launch(caller, s.intent, s.requestCode);
		}
		return !started.isEmpty();
	}

	private void launch(Activity caller, Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// an implicit intent (settings, gallery, browser ...): no activity of the app
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("the app started a missing activity " + component.getClassName());
		}
		Entry front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (front != null && front.controller.get().getClass() == cls && singleTop(intent, component)) {
			front.controller.newIntent(intent);
			return;
		}
		if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (e.controller.get().getClass() != cls || e.controller.get().isFinishing()) {
					continue;
				}
				// singleTask: the activities above it are finished (finishDone destroys them and
				// brings it back to the front), and it gets the intent
				for (Entry above : stack.subList(i + 1, stack.size())) {
					above.controller.get().finish();
				}
				if (e != front && front.resumed) {
					front.controller.pause();
					front.resumed = false;
				}
				e.controller.newIntent(intent);
				return;
			}
		}
		if (front != null && front.resumed) {
			front.controller.pause();
			front.resumed = false;
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		Entry entry = new Entry(controller, caller, intent, requestCode);
		stack.add(entry);
		// an activity that finishes in onCreate is destroyed without being started
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			entry.started = true;
			entry.resumed = true;
		}
		if (front != null && front.started && !front.stopped && !front.controller.get().isFinishing()) {
			front.controller.stop();
			front.stopped = true;
		}
	}

	private static boolean singleTop(Intent intent, ComponentName component) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			return true;
		}
		return launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP;
	}

	/** The manifest's launchMode of the activity (standard when it is not declared). */
	private static int launchMode(ComponentName component) {
		try {
			return app().getPackageManager().getActivityInfo(component, 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	/** Destroys the finished activities, hands their results back and resumes the one in front. */
	private boolean finishDone() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			if (!a.isFinishing()) {
				continue;
			}
			boolean wasFront = i == stack.size() - 1;
			stack.remove(i);
			changed = true;
			if (e.resumed) {
				e.controller.pause();
			}
			if (e.started && !e.stopped) {
				e.controller.stop();
			}
			e.controller.destroy();
			if (e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing()) {
				shadowOf(e.caller).receiveResult(e.request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			if (wasFront && !stack.isEmpty()) {
				Entry front = stack.get(stack.size() - 1);
				if (!front.controller.get().isFinishing() && front.stopped) {
					front.controller.restart().resume().topActivityResumed(true);
					front.stopped = false;
					front.resumed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * ActivityManager.getRunningTasks: one task whose top is the activity in front;
	 * getRunningServices: the app's services that are up (created and not yet destroyed).
	 */
	private void updateTasks() {
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		Activity top = top();
		if (top != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top.getComponentName();
			task.baseActivity = stack.get(0).controller.get().getComponentName();
			task.numActivities = stack.size();
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (ComponentName component : servicesUp().keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = component;
			info.process = app().getPackageName();
			services.add(info);
		}
		shadowOf(am).setServices(services);
	}

	/**
	 * The services Robolectric's real bound services keep (its records, one per service that is
	 * up); Robolectric offers no public way to read them.
	 */
	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> servicesUp() {
		try {
			Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field bound = instrumentation.getClass().getDeclaredField("realBoundServices");
			bound.setAccessible(true);
			Object real = bound.get(instrumentation);
			Field records = real.getClass().getDeclaredField("records");
			records.setAccessible(true);
			synchronized (real) {
				return new HashMap<ComponentName, Object>((Map<ComponentName, Object>) records.get(real));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
