/*
 * Tests the supply-and-demand list and the excellent display against the server's seed data,
 * including praise and its withdrawal. Lists fill after a request answers, so each check polls
 * with waitFor and compares the titles list as a string, which also checks order. Item clicks are
 * turned into started intents, and those intents are then used to build the detail screens, whose
 * fields are checked.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.PearlInfo;
import com.dorbelor.pm.model.SupplyDemandInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Supply and demand and the excellent display with its praise, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayAndSupplyTest extends ScreenJobs {

	/**
	 * Items that are not PearlInfo are cast to SupplyDemandInfo, so any other item type throws;
	 * one helper serves both screens.
	 */
	private static List<String> titles(ListAdapter a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			out.add(o instanceof PearlInfo ? ((PearlInfo) o).name : ((SupplyDemandInfo) o).title);
		}
		return out;
	}

	@Test
	public void supplyAndDemandByTabAndFilters() throws Exception {
		final SupplyDemandInfoActivity screen = Robolectric.buildActivity(SupplyDemandInfoActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.supply_demand_list);
		waitFor("supply", () -> titles(list.getAdapter()).toString().equals("[周末可服务义工十名, 可借用活动场地]"));

		((Spinner) screen.findViewById(R.id.type)).setSelection(1); // 义工资源
		waitFor("supply of volunteers", () -> titles(list.getAdapter()).toString().equals("[周末可服务义工十名]"));

		// Switching to the 求 tab keeps the type filter at position 1, so only volunteer demand is
		// listed.
		screen.findViewById(R.id.tabbar_right).performClick(); // 求, the filter stays
		waitFor("demand of volunteers", () -> titles(list.getAdapter()).toString().equals("[需要陪读义工]"));

		((Spinner) screen.findViewById(R.id.area)).setSelection(7); // 大沥
		waitFor("none there", () -> list.getAdapter().getCount() == 0);
		((Spinner) screen.findViewById(R.id.type)).setSelection(2); // 其他资源
		waitFor("other demand there", () -> titles(list.getAdapter()).toString().equals("[需要旧书捐赠]"));

		// Position 0 is the first entry here, since this list has no header rows, unlike the
		// pull-to-refresh lists below.
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		SupplyDemandDetailActivity detail = Robolectric.buildActivity(SupplyDemandDetailActivity.class, next).setup().get();
		assertEquals("需要旧书捐赠", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
		assertEquals("13800000011", ((TextView) detail.findViewById(R.id.detail_phone)).getText().toString());
		assertEquals("【等待配对】", ((TextView) detail.findViewById(R.id.pair_status)).getText().toString());
	}

	/**
	 * Tab pages are added to content as each tab is first opened, so a tab's index is a child
	 * index only after earlier tabs were opened; the waits check getChildCount for that reason.
	 */
	private static PullToRefreshListView tab(ExcellentDisplayActivity screen, int tab) {
		ViewGroup content = (ViewGroup) screen.findViewById(R.id.content);
		return (PullToRefreshListView) content.getChildAt(tab).findViewById(R.id.excellent_pull_refresh_listview);
	}

	private static ListView pearls(ExcellentDisplayActivity screen, int tab) {
		return tab(screen, tab).getRefreshableView();
	}

	private static ListAdapter rows(ListView list) {
		// The pull-to-refresh list wraps its adapter to add headers; unwrapping gives counts and
		// positions without them.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void excellentPersonsTeamsAndProjects() throws Exception {
		visitor();
		final ExcellentDisplayActivity screen = Robolectric.buildActivity(ExcellentDisplayActivity.class).setup().get();
		waitFor("persons", () -> rows(pearls(screen, 0)).getCount() == 2);
		assertEquals("优秀团队", ((RadioButton) screen.findViewById(R.id.tabbar_center)).getText().toString());
		assertEquals("[张三：十年社区服务, 李四：环保先锋]", titles(rows(pearls(screen, 0))).toString());

		screen.findViewById(R.id.tabbar_center).performClick();
		waitFor("teams", () -> ((ViewGroup) screen.findViewById(R.id.content)).getChildCount() == 2
				&& rows(pearls(screen, 1)).getCount() == 1);
		assertEquals("[夏西社区义工队]", titles(rows(pearls(screen, 1))).toString());
		screen.findViewById(R.id.tabbar_right).performClick();
		waitFor("projects", () -> ((ViewGroup) screen.findViewById(R.id.content)).getChildCount() == 3
				&& rows(pearls(screen, 2)).getCount() == 1);
		assertEquals("[长者陪伴计划]", titles(rows(pearls(screen, 2))).toString());

		ListView projects = pearls(screen, 2);
		// Item positions include the headers, so the first project sits at getHeaderViewsCount().
		shadowOf(projects).performItemClick(projects.getHeaderViewsCount());
		Intent next = shadowOf(screen).getNextStartedActivity();
		ExcellentDetailActivity detail = Robolectric.buildActivity(ExcellentDetailActivity.class, next).setup().get();
		assertEquals("长者陪伴计划", ((TextView) detail.findViewById(R.id.topbar_title)).getText().toString());
		assertEquals("http://portal.example/volunteer/per?id=4",
				shadowOf((WebView) detail.findViewById(R.id.detail)).getLastLoadedUrl());
	}

	@Test
	public void praiseAndWithdrawIt() throws Exception {
		login("zhangsan");
		final ExcellentDisplayActivity screen = Robolectric.buildActivity(ExcellentDisplayActivity.class).setup().get();
		final ListView list = pearls(screen, 0);
		waitFor("persons", () -> rows(list).getCount() == 2);
		// Index 1 is 李四, by the order checked in the persons test; flag false means not yet
		// praised.
		final PearlInfo lisi = (PearlInfo) rows(list).getItem(1);
		assertFalse(lisi.flag);

		// getChildAt counts from the first visible child, so headers plus 1 is 李四's row while the
		// list is at its top.
		final View heart = list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.excellent_praise);
		heart.performClick();
		waitFor("praised", () -> lisi.flag);
		assertEquals(1, lisi.praisenum);
		// The store keeps the praising vnums on the pearl, here 10001 for zhangsan.
		assertEquals("[10001]", server.store.pearls.get(1).get("praises").toString());

		list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.excellent_praise).performClick();
		waitFor("withdrawn", () -> !lisi.flag);
		assertEquals(0, lisi.praisenum);
		assertEquals("[]", server.store.pearls.get(1).get("praises").toString());

		// from the detail screen, a visitor is sent to the login
		visitor();
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		ExcellentDetailActivity detail = Robolectric.buildActivity(ExcellentDetailActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.excellent_detail_praise).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[]", server.store.pearls.get(1).get("praises").toString());
	}

	@Test
	public void pullingDownReloadsThePearlsWithoutDoubling() throws Exception {
		visitor();
		final ExcellentDisplayActivity screen = Robolectric.buildActivity(ExcellentDisplayActivity.class).setup().get();
		final ListView list = pearls(screen, 0);
		waitFor("persons", () -> rows(list).getCount() == 2);
		// The name is changed in the store directly and put back in finally, so the seeded name is
		// restored even when the test fails.
		server.store.pearls.get(1).put("name", "李四：环保先锋队长");
		try {
			pull(tab(screen, 0), true);
			waitFor("reloaded", () -> titles(rows(list)).contains("李四：环保先锋队长"));
			// Still 2 rows after the reload, so a pull replaces the rows instead of appending
			// them.
			assertEquals(2, rows(list).getCount());
		} finally {
			server.store.pearls.get(1).put("name", "李四：环保先锋");
		}
	}
}
