/*
 * Drives the points-exchange and my-coupon screens under Robolectric against the in-process server
 * that ScreenJobs starts, then checks both the app's global login record and the server's store.
 * The ticket helper opens the exchange list, waits for the server's rows, clicks the named ticket
 * and builds the detail screen from the intent that click started. The exchange tests rely on
 * ScreenJobs.login or visitor having set GlobalValue first, because that global state decides what
 * the exchange button does.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ScoreBean;
import com.dorbelor.pm.utils.GlobalValue;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Points exchange and my coupons: the ticket list, a ticket's exchange, and the coupon
 * tabs, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsExchangeTest extends ScreenJobs {

	/** The exchange list's tickets, then the detail screen the given one opens. */
	private static TicketDetailActivity ticket(String name) throws Exception {
		CreditsExchangeActivity exchange = Robolectric.buildActivity(CreditsExchangeActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) exchange.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so rows are
		// counted on the wrapped adapter. Waiting is required because the server answers on other
		// threads and the list starts empty.
		waitFor("tickets", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			ScoreBean t = (ScoreBean) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i);
			if (t.name.equals(name)) {
				// performItemClick counts header views, so the row index is shifted by them. If no
				// name matches, nothing is started, next is null and the assertion below fails
				// with a NullPointerException.
				shadowOf(list).performItemClick(list.getHeaderViewsCount() + i);
			}
		}
		Intent next = shadowOf(exchange).getNextStartedActivity();
		assertEquals(TicketDetailActivity.class.getName(), next.getComponent().getClassName());
		// Building the detail screen from the started intent itself carries the chosen ticket's
		// extras into it.
		return Robolectric.buildActivity(TicketDetailActivity.class, next).setup().get();
	}

	@Test
	public void exchangePointsForATicket() throws Exception {
		login("zhangsan");
		assertEquals(120, GlobalValue.sRegistVtinfo.jf, 0);
		TicketDetailActivity detail = ticket("桂城书店十元券");
		detail.findViewById(R.id.exchange).performClick();
		waitFor("exchanged", () -> "兑换成功，请到我的券查看".equals(ShadowToast.getTextOfLatestToast()));
		// The exchange takes the balance from 120 to 70, 50 points. It is checked in the app's
		// global copy and in the server's account record.
		assertEquals(70, GlobalValue.sRegistVtinfo.jf, 0);
		assertEquals(70, server.store.points(server.store.accountByName("zhangsan").vol));
		assertEquals(3L, ((Number) server.store.tickets.get(0).get("usednum")).longValue());
	}

	@Test
	public void notEnoughPointsAndVisitorsAreRefused() throws Exception {
		login("lisi");
		int before = server.store.points(server.store.accountByName("lisi").vol);
		assertTrue(before < 500);
		ticket("单车保养券").findViewById(R.id.exchange).performClick();
		waitFor("refused", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
		// A refused exchange must leave the server-side balance unchanged.
		assertEquals(before, server.store.points(server.store.accountByName("lisi").vol));

		// The visitor state replaces the login record, so the next exchange is refused without
		// waiting on the server; the toast is read at once.
		visitor();
		Object used = server.store.tickets.get(0).get("usednum");
		ticket("桂城书店十元券").findViewById(R.id.exchange).performClick();
		assertEquals("您还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(used, server.store.tickets.get(0).get("usednum"));
	}

	@Test
	public void myCouponTabsShowMyTicketPages() throws Exception {
		login("zhangsan");
		MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
		ViewGroup content = (ViewGroup) coupons.findViewById(R.id.content);
		assertEquals(GlobalValue.sRegistVtinfo.ticket_url_1,
				shadowOf((WebView) content.getChildAt(0).findViewById(R.id.mycoupon_webview)).getLastLoadedUrl());
		// Both tabs are clicked before the looper is idled, so their pages are added as the
		// content's second and third children in click order.
		coupons.findViewById(R.id.tabbar_center).performClick();
		coupons.findViewById(R.id.tabbar_right).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(GlobalValue.sRegistVtinfo.ticket_url_2,
				shadowOf((WebView) content.getChildAt(1).findViewById(R.id.mycoupon_webview)).getLastLoadedUrl());
		assertEquals(GlobalValue.sRegistVtinfo.ticket_url_3,
				shadowOf((WebView) content.getChildAt(2).findViewById(R.id.mycoupon_webview)).getLastLoadedUrl());
	}
}
