/*
 * Checks the union-business screens against the in-process server. Helpers find a screen's
 * pull-to-refresh list, unwrap its header adapter and click rows past the headers. The tests cover
 * paged category lists, the nearby tab ordered by distance, name search, shop detail and rating.
 * Where a test changes server settings, shops or system properties, it restores them in a finally
 * block, because the server and the properties are shared by every test in the class.
 */
package com.dorbelor.pm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ShopInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.message.ui.MediaZoom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Union businesses: shops by category and paged, nearby shops, search by name, a shop's
 * detail and rating it, from the union-business screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionBusinessTest extends ScreenJobs {

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_listview)).getRefreshableView();
	}

	/**
	 * The list may or may not be wrapped for header views, so rows are counted on the inner
	 * adapter when it is.
	 */
	private static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			out.add(((ShopInfo) rows(list).getItem(i)).name);
		}
		return out;
	}

	/**
	 * Row positions given to performItemClick include header views, so the data row is offset by
	 * their count.
	 */
	private static void click(ListView list, int row) {
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + row);
	}

	/** Opens a category from the all-businesses tab and returns the shop list it starts. */
	private static ShopListActivity category(UnionBusinessActivity home, int row) {
		click(list(home.findViewById(R.id.content)), row);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ShopListActivity.class, next).setup().get();
	}

	@Test
	public void browseShopsOfTwoCategoriesPageByPage() throws Exception {
		// With a page size of 1 and a second shop copied from the first, the first category pages
		// as 1 row, then 2.
		server.store.settings.put("pageSize", 1L);
		Map<String, Object> second = new LinkedHashMap<String, Object>(server.store.shops.get(0));
		second.put("id", 6L);
		second.put("name", "桂城文具店");
		server.store.shops.add(second);
		try {
			UnionBusinessActivity home = Robolectric.buildActivity(UnionBusinessActivity.class).setup().get();
			// The all-businesses tab lists 5 categories. Its empty view stays hidden when there
			// are rows.
			assertEquals(5, rows(list(home.findViewById(R.id.content))).getCount());
			assertEquals(View.GONE, home.findViewById(R.id.content).findViewById(R.id.empty).getVisibility());

			final ShopListActivity food = category(home, 0);
			assertEquals("餐饮美食", ((TextView) food.findViewById(R.id.topbar_title)).getText().toString());
			final ListView shops = list(food.getWindow().getDecorView());
			waitFor("page 1", () -> rows(shops).getCount() == 1);
			// Pulling down loads the next page, here taking the list from 1 row to 2.
			pull(food.findViewById(R.id.pull_refresh_listview), true);
			waitFor("page 2", () -> rows(shops).getCount() == 2);
			assertEquals("[桂城书店, 桂城文具店]", names(shops).toString());
			pull(food.findViewById(R.id.pull_refresh_listview), true);
			// A third pull finds no further page. It shows this toast at once and keeps the 2
			// rows.
			assertEquals("没有更多数据！", ShadowToast.getTextOfLatestToast());
			assertEquals(2, rows(shops).getCount());

			ShopListActivity shopping = category(home, 1);
			final ListView shops2 = list(shopping.getWindow().getDecorView());
			waitFor("type 102", () -> rows(shops2).getCount() == 1);
			assertEquals("[灯湖茶餐厅]", names(shops2).toString());
		} finally {
			server.store.shops.remove(second);
			server.store.settings.put("pageSize", 5L);
		}
	}

	@Test
	public void nearbyShopsComeNearestFirst() throws Exception {
		// the stand-in device stands at 盐步单车行
		System.setProperty("baidu.location.lat", "23.09");
		System.setProperty("baidu.location.lng", "113.18");
		try {
			UnionBusinessActivity home = Robolectric.buildActivity(UnionBusinessActivity.class).setup().get();
			home.findViewById(R.id.tabbar_right).performClick();
			final ViewGroup content = (ViewGroup) home.findViewById(R.id.content);
			// The nearby page is added to the content only after the tab is clicked, as its second
			// child.
			waitFor("nearby tab", () -> content.getChildCount() == 2);
			final ListView near = list(content.getChildAt(1));
			waitFor("nearby shops", () -> rows(near).getCount() == 5);
			assertEquals("盐步单车行", names(near).get(0));
			assertEquals("河东花店", names(near).get(1));
			// the nearby list is parsed by HttpDataPaser, which reads the score too (ratings 80, 60)
			assertEquals(70, ((ShopInfo) rows(near).getItem(names(near).indexOf("桂城书店"))).score);
			// Starting below zero lets the first distance pass. Each later distance must not be
			// smaller than the one before.
			double last = -1;
			for (int i = 0; i < 5; i++) {
				double d = Double.parseDouble(((ShopInfo) rows(near).getItem(i)).distance);
				assertTrue(d >= last);
				last = d;
			}
		} finally {
			System.clearProperty("baidu.location.lat");
			System.clearProperty("baidu.location.lng");
		}
	}

	@Test
	public void searchShopsByName() throws Exception {
		UnionBusinessActivity home = Robolectric.buildActivity(UnionBusinessActivity.class).setup().get();
		home.findViewById(R.id.tabbar_searchButton).performClick();
		waitFor("search shown", () -> home.findViewById(R.id.search_edittext) != null);
		// the search sits over the screen, in the window's content
		final View search = (View) home.findViewById(R.id.search_edittext).getParent().getParent();
		EditText name = (EditText) search.findViewById(R.id.search_edittext);
		final ListView found = list(search);

		search.findViewById(R.id.search_button).performClick();
		// An empty search is refused with a toast and sends no request, so no wait is needed.
		assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());

		name.setText("店");
		search.findViewById(R.id.search_button).performClick();
		waitFor("results", () -> rows(found).getCount() == 2);
		assertEquals("[桂城书店, 河东花店]", names(found).toString());

		name.setText("没有这家");
		search.findViewById(R.id.search_button).performClick();
		// With no match the empty view shows and the list holds 0 rows.
		waitFor("no result", () -> search.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(found).getCount());

		name.setText("茶");
		search.findViewById(R.id.search_button).performClick();
		waitFor("one result", () -> rows(found).getCount() == 1);
		click(found, 0);
		// The search lives in home's window, so the detail intent is started from home. It carries
		// the whole ShopInfo as a serializable extra.
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("灯湖茶餐厅", ((ShopInfo) detail.getSerializableExtra("shopinfo")).name);

		search.findViewById(R.id.search_cancel).performClick();
		// Cancelling removes the search layer, so its edit text can no longer be found.
		waitFor("search closed", () -> home.findViewById(R.id.search_edittext) == null);
	}

	/**
	 * Returns the first shop of the first category as the server lists it, for building the detail
	 * and rating screens.
	 */
	private static ShopInfo firstShop() throws Exception {
		UnionBusinessActivity home = Robolectric.buildActivity(UnionBusinessActivity.class).setup().get();
		final ListView shops = list(category(home, 0).getWindow().getDecorView());
		waitFor("shops", () -> rows(shops).getCount() > 0);
		return (ShopInfo) rows(shops).getItem(0);
	}

	@Test
	public void shopDetailShowsTheShopItsStarsAndItsMap() throws Exception {
		ShopInfo shop = firstShop();
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent().putExtra("shopinfo", shop)).setup().get();
		assertEquals("桂城书店", ((TextView) detail.findViewById(R.id.topbar_title)).getText().toString());
		assertEquals("桂城南海大道10号", ((TextView) detail.findViewById(R.id.shop_address_text)).getText().toString());
		assertEquals("0757-80000001", ((TextView) detail.findViewById(R.id.shop_phone_text)).getText().toString());
		// ratings 80 and 60: score 70, 3 whole stars
		assertEquals(3f, ((RatingBar) detail.findViewById(R.id.shop_ratingbar)).getRating(), 0);

		detail.findViewById(R.id.shop_address_layout).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaZoom.class.getName(), map.getComponent().getClassName());
		// The address opens MediaZoom as a map, message type 5, with the shop's coordinates.
		assertEquals(5, map.getIntExtra("msg_type", 0));
		assertEquals(23.032, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.145, map.getDoubleExtra("lng", 0), 1e-9);
	}

	@Test
	public void rateAShopButNotWithZeroStars() throws Exception {
		ShopInfo shop = firstShop();
		ShopWriteScoreActivity rate = Robolectric.buildActivity(ShopWriteScoreActivity.class,
				new Intent().putExtra("ShopWriteScore", shop)).setup().get();
		RatingBar stars = (RatingBar) rate.findViewById(R.id.shopwritescore_ratingbar);

		// With no stars set, submitting is refused and the server's ratings list is unchanged.
		rate.findViewById(R.id.rightButton).performClick();
		assertEquals("请先评分，再提交！", ShadowToast.getTextOfLatestToast());
		assertEquals("[80, 60]", server.store.shops.get(0).get("ratings").toString());

		stars.setRating(5);
		// Five stars are sent as a rating of 100, appended to the shop's list. The screen finishes
		// on success.
		rate.findViewById(R.id.rightButton).performClick();
		waitFor("rated", rate::isFinishing);
		assertEquals("评分成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("[80, 60, 100]", server.store.shops.get(0).get("ratings").toString());
	}
}
