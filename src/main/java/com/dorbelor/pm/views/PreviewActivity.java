/*
 * Shows a swipeable guide of three text pages and leads on to the login screen. The ViewPager
 * builds one centered TextView per entry of PAGES. The page listener shows the start button only
 * on the last page. Pressing it opens LoginActivity and finishes this screen.
 */
package com.dorbelor.pm.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;

/**
 * First-launch guide. LoginActivity opens it once (it clears "client_first_open" first) and
 * finishes; the button on the last page goes back to LoginActivity.
 */
public class PreviewActivity extends Activity {
	private static final String[] PAGES = {
			"志愿活动\n\n浏览、报名活动，扫码签到签退，记录服务时长",
			"即时通讯\n\n好友、群聊，活动动态与通知",
			"积分兑换\n\n用服务积分兑换联盟商家的优惠券" };

	private ViewPager mViewPager;
	private Button mStartButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_layout);
		mViewPager = (ViewPager) findViewById(R.id.preview_viewpager);
		mStartButton = (Button) findViewById(R.id.preview_start);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's view is also its key object, which is why instantiateItem returns
				// the TextView itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(PreviewActivity.this);
				page.setText(PAGES[position]);
				page.setGravity(Gravity.CENTER);
				page.setTextSize(20);
				page.setTextColor(getResources().getColor(R.color.text_primary));
				// The pager gives no view to reuse, so each page is built again when it scrolls
				// back into range.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes pages the pager no longer keeps near the current one.
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages, only position 2 shows the button; swiping back hides it again.
				mStartButton.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		// The pager opens on the first page without firing onPageSelected, so the button is hidden
		// here.
		mStartButton.setVisibility(View.INVISIBLE);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PreviewActivity.this, LoginActivity.class));
				// Finishing means Back from the login screen does not return to the guide.
				finish();
				BaseApplication.getInstance().pushInActivity(PreviewActivity.this);
			}
		});
	}
}
