package com.message.ui.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open screens: each BaseActivity pushes itself when created and pops itself when
 * destroyed; exit finishes every screen still open (logout, forced offline).
 */
public class ActivityStackUtils {
	private static ActivityStackUtils instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityStackUtils() {
	}

	public static synchronized ActivityStackUtils getScreenManager() {
		if (instance == null) {
			instance = new ActivityStackUtils();
		}
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	public synchronized void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * Finishes the screens from the top down and empties the stack.
	 */
	public synchronized void exit() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
