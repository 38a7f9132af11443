/*
 * Shows the user's coupons in three tabs (available, used, invalid) chosen from a radio group.
 * Each tab is a MyCouponFragment built from one of the three ticket URLs in
 * GlobalValue.sRegistVtinfo. A radio change maps to an index from 0 to 2, and setTabSelection
 * hides every existing tab fragment, then adds the chosen one on first use or shows it again. Each
 * tab's fragment is therefore created once and kept. The first tab is chosen on creation, and the
 * top-left button closes the screen.
 */
package com.dorbelor.pm.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.fragment.MyCouponFragment;
import com.dorbelor.pm.utils.GlobalValue;

public class MyCouponActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	// 标题栏
	private RadioGroup mTabbar_radiogroup;
	private RadioButton mTabbar_left, mTabbar_center, mTabbar_right;
	private FragmentManager fragmentManager;
	/**
	 * Created lazily by setTabSelection under the tags "available", "used" and "invalid". These
	 * same tags are used to find them again after the activity is recreated.
	 */
	private Fragment mAvailableFragment, mUsedFragment, mInvalidFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupon_layout);

		bindViews();
		fragmentManager = getSupportFragmentManager();
		// Re-finds the fragments the FragmentManager restored, so setTabSelection shows them
		// instead of adding duplicates.
		if (savedInstanceState != null) {
			mAvailableFragment = fragmentManager.findFragmentByTag("available");
			mUsedFragment = fragmentManager.findFragmentByTag("used");
			mInvalidFragment = fragmentManager.findFragmentByTag("invalid");
		}
		// Selects tab 0 directly rather than through onCheckedChanged.
		setTabSelection(0);

		isNetworkConnectedShow = true;
	}

	private void bindViews() {
		mTabbar_radiogroup = (RadioGroup) findViewById(R.id.tabbar_radiogroup);
		mTabbar_left = (RadioButton) findViewById(R.id.tabbar_left);
		mTabbar_center = (RadioButton) findViewById(R.id.tabbar_center);
		mTabbar_right = (RadioButton) findViewById(R.id.tabbar_right);

		mTabbar_left.setText("可用劵");
		mTabbar_center.setText("已用劵");
		mTabbar_right.setText("无效劵");

		mTabbar_radiogroup.setOnCheckedChangeListener(this);
		findViewById(R.id.tabbar_leftButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						BaseApplication.getInstance().pushOutActivity(
								MyCouponActivity.this);
					}
				});
	}

	private void setTabSelection(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Hiding all tabs first leaves only the chosen tab visible after commit.
		hideFragments(transaction);
		switch (index) {
		case 0:
			if (mAvailableFragment == null) {
				// The URL is read only when the fragment is first created. Later changes to
				// sRegistVtinfo do not reach an existing tab.
				mAvailableFragment = MyCouponFragment.newInstance(GlobalValue.sRegistVtinfo.ticket_url_1);
				transaction.add(R.id.content, mAvailableFragment, "available");
			} else {
				transaction.show(mAvailableFragment);
			}
			break;

		case 1:
			if (mUsedFragment == null) {
				mUsedFragment = MyCouponFragment.newInstance(GlobalValue.sRegistVtinfo.ticket_url_2);
				transaction.add(R.id.content, mUsedFragment, "used");
			} else {
				transaction.show(mUsedFragment);
			}
			break;
		case 2:
			if (mInvalidFragment == null) {
				mInvalidFragment = MyCouponFragment.newInstance(GlobalValue.sRegistVtinfo.ticket_url_3);
				transaction.add(R.id.content, mInvalidFragment, "invalid");
			} else {
				transaction.show(mInvalidFragment);
			}
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (mAvailableFragment != null) {
			transaction.hide(mAvailableFragment);
		}
		if (mUsedFragment != null) {
			transaction.hide(mUsedFragment);
		}
		if (mInvalidFragment != null) {
			transaction.hide(mInvalidFragment);
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown checked id keeps the default of 0 and shows the available tab.
		int position = 0;
		switch (checkedId) {
		case R.id.tabbar_left:
			position = 0;
			break;
		case R.id.tabbar_center:
			position = 1;
			break;
		case R.id.tabbar_right:
			position = 2;
			break;
		}
		setTabSelection(position);
	}
}
