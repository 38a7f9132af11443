/*
 * Lets the user write a verification note and send a friend request to the contact passed in the
 * launching Intent. onCreate reads the UserSimpleInfo under "friendinfo_key" and prefills the note
 * with the current user's name. Tapping the right button stores that contact locally, keyed on its
 * id, then sends the note through SystemChat and closes the screen, while the left button closes
 * without sending.
 */
package com.message.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.SystemChat;
import com.message.ui.models.UserInfo;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;

public class FriendVerifiedActivity extends BaseActivity implements View.OnClickListener {

	private Button leftButton, rightButton;
	private EditText		friendVerifiedEdit;
	/**
	 * Contact received from the launching Intent; set only in onCreate and read by the
	 * right-button branch of onClick, which dereferences it for its id and txid.
	 */
	private UserSimpleInfo mUserSimpleInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_verified_layout);
		friendVerifiedEdit = (EditText) findViewById(R.id.friendverified_edit);
		TextView topbar_title = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		topbar_title.setText(R.string.friendinfo);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		// The shared top bar's right button is turned into a visible "下一步" action with a
		// transparent background.
		rightButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		rightButton.setText("下一步");
		rightButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			mUserSimpleInfo = (UserSimpleInfo) bundle.getSerializable("friendinfo_key");
		}
		UserInfo mUserInfo = BaseApplication.getInstance().getUserInfo();
		if(mUserInfo != null){
			// Prefill the note as "我是" followed by the current user's name; with no user info the
			// field stays empty, so sending is blocked until the user types something.
			friendVerifiedEdit.setText("我是"+mUserInfo.getName());
		}
	
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.rightButton:
			// An empty note stops here with a failure toast; nothing is stored or sent.
			if(TextUtils.isEmpty(friendVerifiedEdit.getText().toString())){
				ToastHelper.makeTextShowFail(getApplicationContext(), "请填写验证信息...", Toast.LENGTH_SHORT);
				return ;
			}
			try {
				// Look up an existing row with the same id so that saveOrUpdate updates it rather
				// than adding a second row; when none exists, a fresh object is filled from the
				// received contact instead.
				UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(UserSimpleInfo.class).where("id", "=", mUserSimpleInfo.getId()));
				if (mDBUserSimpleInfo != null) {
					mDBUserSimpleInfo.setUserSimpleInfo(mUserSimpleInfo);
				} else {
					mDBUserSimpleInfo = new UserSimpleInfo();
					mDBUserSimpleInfo.setUserSimpleInfo(mUserSimpleInfo);
				}
				BaseApplication.getDataBaseUtils().saveOrUpdate(mDBUserSimpleInfo);
		
			} catch (DbException e) {
				// A database failure is only logged; the friend request below is still sent.
				e.printStackTrace();
			}
			// Sends the note with this user's communication id and session key and the target's
			// txid; the success toast and closing follow unconditionally.
			SystemChat.getInstance().sendAddFriendMessage(
					BaseApplication.getInstance().getCommunicationId(), mUserSimpleInfo.getTxid(),
					BaseApplication.getInstance().getSessionKey(),friendVerifiedEdit.getText().toString());
			ToastHelper.makeTextShow(getApplicationContext(), "已成功发送验证消息...", Toast.LENGTH_SHORT);
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;

		default:
			break;
		}

	}

	
}
