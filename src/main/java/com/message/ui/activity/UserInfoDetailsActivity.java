/*
 * Hosts one of several editing or viewing screens, chosen by the integer extra "userinfo_index",
 * and fills a single container with the matching fragment while setting the top-bar title and
 * right-button look for it. onCreate picks the fragment, commits it, and then wires the right
 * button so a tap calls undate() on that same fragment and hides the soft keyboard. The left
 * top-bar button and the hardware back key both finish the activity and pass it to
 * BaseApplication's pushOutActivity.
 */
package com.message.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.fragment.ContactsBlackListFragment;
import com.message.ui.fragment.EditGroupChatMineNameFragment;
import com.message.ui.fragment.EditGroupChatNameFragment;
import com.message.ui.fragment.EditUserAddFriendsFragment;
import com.message.ui.fragment.EditUserBindMobileFragment;
import com.message.ui.fragment.EditUserCodeFragment;
import com.message.ui.fragment.EditUserFeedbackFragment;
import com.message.ui.fragment.EditUserNickNameFragment;
import com.message.ui.fragment.EditUserPassWordFragment;
import com.message.ui.fragment.EditUserSignatureFragment;
import com.dorbelor.pm.R;

public class UserInfoDetailsActivity extends BaseActivity {

	private Button leftButton, rightButton;
	/**
	 * Only the field that matches the launch index is ever assigned and the rest stay null,
	 * because the right-button switch reads the field chosen by that same index.
	 */
	private EditUserNickNameFragment fragmentEditUserNickName;
	private EditUserCodeFragment fragmentEditUserCode;
	private EditUserSignatureFragment fragmentEditUserSignature;
	private EditUserPassWordFragment fragmentEditUserPassWord;
	private EditUserFeedbackFragment fragmentEditUserFeedback;
	private EditUserBindMobileFragment fragmentEditUserBindMobile;
	private EditUserAddFriendsFragment fragmentEditUserAddFriends;
	private EditGroupChatNameFragment fragmentEditGroupChatName;
	private EditGroupChatMineNameFragment fragmentEditGroupChatMineName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_userinfo_details_layout);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		TextView title = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		// These are the defaults for every screen: a visible, transparent right button labelled
		// save. The branches below override its text, background or visibility.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(android.R.color.transparent);
		rightButton.setText(R.string.save);

		// This exit does the same two steps as onKeyDown does for the back key, so both ways out
		// stay in step.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
				BaseApplication.getInstance().pushOutActivity(
						UserInfoDetailsActivity.this);
			}
		});

		// The index is final because the right-button listener captures it, and a missing extra
		// yields 1, which is the nickname screen. Index 2 sets no title and adds no fragment.
		final int index = getIntent().getIntExtra("userinfo_index", 1);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (index == 1) {
			title.setText(R.string.userinfo_nickname);
			fragmentEditUserNickName = new EditUserNickNameFragment();
			ft.replace(R.id.userinfo_details_layout, fragmentEditUserNickName,
					"Fragment");
		} else if (index == 2) {

		}

		// 我的二维码
		else if (index == 3) {
			// A nonzero group id switches the title to the group code and is passed on to the
			// fragment, while 0 means the user's own code.
			final int isGroupChat = getIntent().getIntExtra("chat_groupId", 0);
			if (isGroupChat != 0) {
				title.setText(R.string.chat_group_code);
			} else {
				title.setText(R.string.userinfo_code);
			}

			rightButton.setVisibility(View.VISIBLE);
			// On this screen the right button shows the more icon instead of a text label.
			rightButton.setBackgroundResource(R.drawable.btn_more);
			rightButton.setText("");
			fragmentEditUserCode = EditUserCodeFragment.newInstance(isGroupChat);
			ft.replace(R.id.userinfo_details_layout, fragmentEditUserCode,
					"Fragment");
		} else if (index == 4) {
			title.setText(R.string.userinfo_signature);
			fragmentEditUserSignature = new EditUserSignatureFragment();
			ft.replace(R.id.userinfo_details_layout,
					fragmentEditUserSignature, "Fragment");
		}
		else if(index == 5){
			// The password screen hides the right button but keeps its layout space.
			rightButton.setVisibility(View.INVISIBLE);
			title.setText(R.string.set_new_password);
			fragmentEditUserPassWord = new EditUserPassWordFragment();
			ft.replace(R.id.userinfo_details_layout,
					fragmentEditUserPassWord, "Fragment");
		}

		else if (index == 6) {
			title.setText(R.string.userinfo_feedback);
			rightButton.setText("提交");
			fragmentEditUserFeedback = new EditUserFeedbackFragment();
			ft.replace(R.id.userinfo_details_layout,
					fragmentEditUserFeedback, "Fragment");
		} else if (index == 7) {
			// 绑定手机，或从登录页进入时找回密码
			String forgotPassword = getIntent().getStringExtra("login_forgotpassword");
			// isEmpty treats both null and "" as absent, so only a non-empty extra selects the
			// retrieve-password title. The raw value, possibly null, goes to the fragment either
			// way.
			if (!TextUtils.isEmpty(forgotPassword)) {
				title.setText(R.string.login_forgotpassword_retrieve_password);
			} else {
				title.setText(R.string.setting_bindmobile);
			}
			rightButton.setText(R.string.next);

			fragmentEditUserBindMobile = EditUserBindMobileFragment.newInstance(forgotPassword);
			ft.replace(R.id.userinfo_details_layout, fragmentEditUserBindMobile, "Fragment");
		} else if (index == 8) {
			title.setText(R.string.userinfo_addfriends);
			rightButton.setText(R.string.search);
			fragmentEditUserAddFriends = new EditUserAddFriendsFragment();
			ft.replace(R.id.userinfo_details_layout, fragmentEditUserAddFriends, "Fragment");
		}
		else if (index == 9) {
			title.setText(R.string.chat_group_name);
			// Indexes 9 and 10 read the same group id extra as index 3, defaulting to 0.
			int uuid = getIntent().getIntExtra("chat_groupId", 0);
			fragmentEditGroupChatName = EditGroupChatNameFragment.newInstance(uuid);
			ft.replace(R.id.userinfo_details_layout, fragmentEditGroupChatName, "Fragment");
		}
		else if (index == 10) {
			title.setText(R.string.chat_group_mine_name);
			int uuid = getIntent().getIntExtra("chat_groupId", 0);
			fragmentEditGroupChatMineName = EditGroupChatMineNameFragment.newInstance(uuid);
			ft.replace(R.id.userinfo_details_layout, fragmentEditGroupChatMineName, "Fragment");
		}
		else if (index == 11) {
			// The blacklist fragment is not kept in a field. With its label cleared, a tap on the
			// right button falls to the default case and only hides the keyboard.
			rightButton.setText("");
			title.setText(R.string.setting_blacklist);
			ft.replace(R.id.userinfo_details_layout, new ContactsBlackListFragment(), "Fragment");
		}
		// One commit covers whichever replace ran, and every branch uses the tag "Fragment".
		ft.commit();

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These cases must match the branches above: each calls undate() on the fragment
				// stored for that index, while 2 and the default do nothing.
				switch (index) {
					case 1:
						fragmentEditUserNickName.undate();
						break;
					case 2:
						break;
					case 3:
						fragmentEditUserCode.undate();
						break;

					case 4:
						fragmentEditUserSignature.undate();
						break;
					case 5:
						fragmentEditUserPassWord.undate();
						break;
					case 6:
						fragmentEditUserFeedback.undate();
						break;
					case 7:
						fragmentEditUserBindMobile.undate();
						break;
					case 8:
						fragmentEditUserAddFriends.undate();
						break;
					case 9:
						fragmentEditGroupChatName.undate();
						break;
					case 10:
						fragmentEditGroupChatMineName.undate();
						break;
					default:
						break;
				}
				// 隐藏输入法
				InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// This runs after every case, including those that call nothing.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 按下的如果是BACK，同时没有重复
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			flag = true;
		}
		return flag;
	}
}
