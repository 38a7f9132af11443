/*
 * Checks that a visitor who scans a user's code is sent to log in. It enters as a visitor, opens
 * the contacts tab and scans a type 1 code using ScanJobsTest's scan and code helpers. Then it
 * confirms the prompt, waits for LoginActivity and asserts that the stack is three activities
 * deep.
 */
package com.message.ui.contacts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;
import com.message.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** A visitor (no messaging login) who scans a user's code is asked to log in and sent to the login screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest extends HostJobs {
	@After
	public void close() throws Exception {
		// scan sets this property to the picture's path; clearing it keeps the picture from
		// reaching later tests.
		System.clearProperty("zxing.capture.image");
	}

	@Test
	public void aVisitorScanningAUsersCodeIsSentToLogIn() throws Exception {
		host.launchPastTheGuide().findViewById(R.id.btn_visitor).performClick();
		host.waitFor("the home screen", 10000, () -> host.top() instanceof MainActivity);
		Activity home = host.top();
		home.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();
		ScanJobsTest.scan(home, ScanJobsTest.code(1, "10005"));
		host.waitFor("the prompt", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveButton).performClick();
		host.waitFor("the login screen", 10000, () -> host.top() instanceof LoginActivity);
		// Three activities deep, with LoginActivity on top, means the scan result screen was
		// closed, as the assertion message says.
		assertTrue("the result screen is closed, the home screen under the login", host.depth() == 3);
	}
}
