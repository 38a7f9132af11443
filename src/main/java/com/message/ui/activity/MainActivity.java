package com.message.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.message.net.AgentRequestListener;
import com.message.ui.SystemChat;
import com.message.ui.fragment.ContactsFragment;
import com.message.ui.fragment.MessageFragment;
import com.message.ui.models.JsonUserInfo;
import com.message.ui.utils.RequestHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.fragment.ActivitiesFragment;
import com.dorbelor.pm.fragment.ServicesFragment;
import com.dorbelor.pm.fragment.SettingFragment;

/**
 * Home screen after the login (or in visitor mode): six tabs, 0 conversations, 1 contacts,
 * 2 volunteer activities, 3 services, 4 my center (volunteer), 5 messaging profile and settings.
 * The int extra "index" selects the tab, also when the screen is brought back by a notification.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * A friend request came while the contacts tab was not set up (SystemChat); the contacts tab
	 * shows the new-friend badge until "clear_notice".
	 */
	public static boolean isNewNotice = false;

	private static final int[] TAB_IDS = { R.id.main_tab_message, R.id.main_tab_contacts,
			R.id.main_tab_activities, R.id.main_tab_services, R.id.main_tab_mycenter, R.id.main_tab_setting };

	private RadioGroup mTabbar;
	private View mContactsNotice;
	private FragmentManager fragmentManager;
	private Fragment mMessageFragment, mContactsFragment, mServicesFragment, mSettingFragment;
	private ActivitiesFragment mActivitiesFragment;
	private SettingFragment mMyCenterFragment;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ConnectedAction".equals(action) || "NetWorkErrorAction".equals(action)) {
				showNetWorkConnectError(null);
			} else if ("adduser_name".equals(action)) {
				isNewNotice = true;
				showNewNotice();
			} else if ("clear_notice".equals(action)) {
				isNewNotice = false;
				showNewNotice();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_layout);
		mTabbar = (RadioGroup) findViewById(R.id.main_tabbar);
		mContactsNotice = findViewById(R.id.main_contacts_notice);
		mTabbar.setOnCheckedChangeListener(this);
		fragmentManager = getSupportFragmentManager();
		if (savedInstanceState != null) {
			mMessageFragment = fragmentManager.findFragmentByTag("tab0");
			mContactsFragment = fragmentManager.findFragmentByTag("tab1");
			mActivitiesFragment = (ActivitiesFragment) fragmentManager.findFragmentByTag("tab2");
			mServicesFragment = fragmentManager.findFragmentByTag("tab3");
			mMyCenterFragment = (SettingFragment) fragmentManager.findFragmentByTag("tab4");
			mSettingFragment = fragmentManager.findFragmentByTag("tab5");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("ConnectedAction");
		filter.addAction("NetWorkErrorAction");
		filter.addAction("adduser_name");
		filter.addAction("clear_notice");
		registerReceiver(receiver, filter);

		// friend requests and their answers (the data channel's system account)
		SystemChat.getInstance().startListener();
		loadUserInfo();

		selectTab(getIntent().getIntExtra("index", 0));
		isNetworkConnectedShow = true;
	}

	/**
	 * The signed-in user's profile, which the messaging tab caches (its txid starts group chats):
	 * fetched at start when none is cached yet.
	 */
	private void loadUserInfo() {
		if (BaseApplication.getUserId_2() <= 0 || BaseApplication.getInstance().getUserInfo() != null) {
			return;
		}
		RequestHelper.getInstance().getMyInfo(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(),
				new AgentRequestListener() {
			@Override
			public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
				JsonUserInfo json = state == 0 ? JSON.parseObject(resultString, JsonUserInfo.class) : null;
				if (json != null && "0".equals(json.getStatus()) && BaseApplication.getInstance().getUserInfo() == null) {
					BaseApplication.getInstance().setUserInfo(json.getUserinfo());
				}
				return false;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("index")) {
			selectTab(intent.getIntExtra("index", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNewNotice();
	}

	private void showNewNotice() {
		mContactsNotice.setVisibility(isNewNotice ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks the tab's button, which shows the tab; an unknown index selects the first tab.
	 */
	private void selectTab(int index) {
		if (index < 0 || index >= TAB_IDS.length) {
			index = 0;
		}
		mTabbar.check(TAB_IDS[index]);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int position = 0;
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == checkedId) {
				position = i;
			}
		}
		setTabSelection(position);
	}

	/**
	 * As MyCouponActivity: each tab's fragment is created on its first selection, then hidden and
	 * shown in one transaction.
	 */
	private void setTabSelection(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case 0:
			if (mMessageFragment == null) {
				mMessageFragment = new MessageFragment();
				transaction.add(R.id.content, mMessageFragment, "tab0");
			} else {
				transaction.show(mMessageFragment);
			}
			break;
		case 1:
			if (mContactsFragment == null) {
				mContactsFragment = new ContactsFragment();
				transaction.add(R.id.content, mContactsFragment, "tab1");
			} else {
				transaction.show(mContactsFragment);
			}
			break;
		case 2:
			if (mActivitiesFragment == null) {
				mActivitiesFragment = new ActivitiesFragment();
				transaction.add(R.id.content, mActivitiesFragment, "tab2");
			} else {
				transaction.show(mActivitiesFragment);
			}
			break;
		case 3:
			if (mServicesFragment == null) {
				mServicesFragment = new ServicesFragment();
				transaction.add(R.id.content, mServicesFragment, "tab3");
			} else {
				transaction.show(mServicesFragment);
			}
			break;
		case 4:
			if (mMyCenterFragment == null) {
				mMyCenterFragment = new SettingFragment();
				transaction.add(R.id.content, mMyCenterFragment, "tab4");
			} else {
				transaction.show(mMyCenterFragment);
			}
			break;
		case 5:
			if (mSettingFragment == null) {
				mSettingFragment = new com.message.ui.fragment.SettingFragment();
				transaction.add(R.id.content, mSettingFragment, "tab5");
			} else {
				transaction.show(mSettingFragment);
			}
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		Fragment[] tabs = { mMessageFragment, mContactsFragment, mActivitiesFragment, mServicesFragment,
				mMyCenterFragment, mSettingFragment };
		for (Fragment tab : tabs) {
			if (tab != null) {
				transaction.hide(tab);
			}
		}
	}

	/**
	 * The unread count of the activity-dynamics account, from the conversation list, for the
	 * activities tab's badge.
	 */
	public void setUnreadActDynamicCount(int count) {
		if (mActivitiesFragment != null) {
			mActivitiesFragment.setUnreadActDynamicCount(count);
		}
	}

	/**
	 * Request 0: a scan started by the conversation list's menu; its extras go to
	 * QRCodeResultActivity. Request 1: ImprovePersonalDataActivity, started by my center; my
	 * center reloads the volunteer's data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this, QRCodeResultActivity.class);
			intent.putExtras(data.getExtras());
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(this);
		} else if (requestCode == 1 && mMyCenterFragment != null) {
			mMyCenterFragment.loadUserInfoData();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
