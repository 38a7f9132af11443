package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.PreviewActivity;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start through the real classes, with stubs/server and the app's services
 * (AppHost): the first-run guide and the login to both servers; visitor mode and its tabs.
 */
public class LoginActivityTest extends HostJobs {
	@Test
	public void firstLaunchShowsTheGuideThenTheLoginWhichGoesHome() throws Exception {
		Activity guide = host.launchLauncher();
		assertTrue(guide instanceof PreviewActivity);
		ViewPager pager = guide.findViewById(R.id.preview_viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		guide.findViewById(R.id.preview_start).performClick();
		host.settle();
		Activity login = host.top();
		assertTrue(login instanceof LoginActivity);

		AppHost.logIn(login, "zhangsan", "123456");
		host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);

		assertFalse(GlobalValue.sIsVisitor);
		assertEquals("10001", GlobalValue.sRegistVtinfo.vnum);
		// 5: logged in to the messaging server
		assertEquals(5, BaseApplication.getInstance().getConnectKMsgObject().GetKMsgCurrentState());
	}

	@Test
	public void visitorGoesHomeWithoutAnAccount() throws Exception {
		Activity login = host.launchPastTheGuide();
		login.findViewById(R.id.btn_visitor).performClick();
		host.settle();

		Activity home = host.top();
		assertTrue(home instanceof MainActivity);
		assertTrue(GlobalValue.sIsVisitor);
		home.findViewById(R.id.main_tab_activities).performClick();
		host.settle();
		// visitors see only the activity news on the activities tab
		assertEquals(View.VISIBLE, home.findViewById(R.id.activity_information).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.act_dynamic_activity).getVisibility());
		// the messaging "me" tab waits for no profile and shows only the settings and about rows
		home.findViewById(R.id.main_tab_setting).performClick();
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, home.findViewById(R.id.user_info_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.setting_layout).getVisibility());
	}
}
