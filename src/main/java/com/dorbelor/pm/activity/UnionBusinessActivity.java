/*
 * Shows two business lists, all and nearby, as fragments in one content container, and a radio tab
 * bar switches between them. onCreate sets up the tab bar. After a restore it picks up any
 * fragments the FragmentManager kept under the tags "all" and "near", then shows the first tab.
 * Each tab change hides every known fragment and then shows or adds the chosen one, all in one
 * transaction. A search button adds a search dialog fragment over the whole window, and the left
 * button finishes the activity.
 */
package com.dorbelor.pm.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.fragment.BusinessOfAllFragment;
import com.dorbelor.pm.fragment.BusinessOfNearFragment;
import com.dorbelor.pm.fragment.SearchDialogFragment;

/**
 * 志愿者联商
 */
public class UnionBusinessActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Assigned in onCreate after initViews; every transaction in this class goes through it, so
	 * setTabSelection must not run before it is set.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Created the first time tab 0 is chosen and kept for the activity's life, so later selections
	 * only show it; hideFragments relies on it being null until then.
	 */
	private BusinessOfAllFragment mBusinessOfAllFragment;

	private BusinessOfNearFragment mBusinessOfNearFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unionbusiness_layout);
		initViews();
		fragmentManager = getSupportFragmentManager();
		// After recreation the framework has already restored the fragments, so without this
		// lookup the null fields would make setTabSelection add second copies on top of the old
		// ones.
		if (savedInstanceState != null) {
			mBusinessOfAllFragment = (BusinessOfAllFragment) fragmentManager.findFragmentByTag("all");
			mBusinessOfNearFragment = (BusinessOfNearFragment) fragmentManager.findFragmentByTag("near");
		}
		// Opens on the all-business tab every time, including after a restore.
		setTabSelection(0);
	}

	private void initViews() {
		RadioGroup mTabbar_radiogroup = (RadioGroup) findViewById(R.id.tabbar_radiogroup);
		RadioButton mTabbar_left = (RadioButton) findViewById(R.id.tabbar_left);
		RadioButton mTabbar_center = (RadioButton) findViewById(R.id.tabbar_center);
		RadioButton mTabbar_right = (RadioButton) findViewById(R.id.tabbar_right);
		mTabbar_left.setText(getString(R.string.all_business));
		// The center radio is hidden, so taps can normally only deliver indices 0 and 2 to
		// setTabSelection.
		mTabbar_center.setVisibility(View.GONE);
		mTabbar_right.setText(getString(R.string.near_business));
		Button searchButton = (Button) findViewById(R.id.tabbar_searchButton);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);
		findViewById(R.id.tabbar_leftButton).setOnClickListener(this);
		mTabbar_radiogroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示全部商家，2表示附近商家。
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Index 1 falls to default, so the transaction only hides both fragments and the content
		// area shows neither list.
		switch (index) {
		case 0:
			if (mBusinessOfAllFragment == null) {
				mBusinessOfAllFragment = new BusinessOfAllFragment();
				// The tag must match the one looked up in onCreate so a restored instance can be
				// found again.
				transaction.add(R.id.content, mBusinessOfAllFragment, "all");
			} else {
				transaction.show(mBusinessOfAllFragment);
			}
			break;
		case 2:
			if (mBusinessOfNearFragment == null) {
				mBusinessOfNearFragment = new BusinessOfNearFragment();
				transaction.add(R.id.content, mBusinessOfNearFragment, "near");
			} else {
				transaction.show(mBusinessOfNearFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mBusinessOfAllFragment != null) {
			transaction.hide(mBusinessOfAllFragment);
		}
		if (mBusinessOfNearFragment != null) {
			transaction.hide(mBusinessOfNearFragment);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tabbar_leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.tabbar_searchButton:
			showDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id leaves position at 0, so it falls back to the all-business tab.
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
		default:
			break;
		}
		setTabSelection(position);
	}

	@SuppressLint("NewApi")
	public void showDialog() {
		// Create and show the dialog.
		SearchDialogFragment searchFragment = new SearchDialogFragment();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The dialog is added to android.R.id.content, the window's root content, not the tab
		// container. addToBackStack lets the back key remove it instead of closing the activity.
		transaction.add(android.R.id.content, searchFragment).addToBackStack(null).commit();
	}
}
