/*
 * Settings screen that sends each tapped row to a detail screen, starts an update check, or logs
 * the user out. onCreate binds the views, shows the app's version name and registers the activity
 * as the one click listener for every row; onClick then dispatches on the view id. After starting
 * a detail screen, the activity calls pushInActivity on the application object. Leaving through
 * the top-bar back button or the hardware back key calls pushOutActivity after finish. Logout goes
 * through a confirmation dialog whose positive button tears down messaging and user state before
 * opening the login screen.
 */
package com.dorbelor.pm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.LogOutListener;
import com.message.ui.SystemChat;
import com.message.ui.activity.BaseActivity;
import com.message.ui.activity.SettingDetailActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.utils.ActivityStackUtils;
import com.message.ui.utils.AppUtils;
import com.message.ui.utils.UpgradeUtils;
import com.message.ui.view.CustomAlertDialog;
import com.dorbelor.pm.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener{
	private Button leftButton;
	private TextView topbar_title;
	
	private LinearLayout notification;//消息通知
	private LinearLayout update; //版本更新
	private LinearLayout common; //通用设置
	private LinearLayout privacy; //隐私设置
	private LinearLayout bindmobile; //换绑手机号码
	private LinearLayout changePassword; //修改密码
	private LinearLayout feedback; //意见反馈
	private Button logout;//注销
	
	private TextView versionText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_volunteer_setting_layout);
		
		leftButton = (Button) findViewById(R.id.leftButton);
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		topbar_title.setText(R.string.settings);

		notification = (LinearLayout) findViewById(R.id.setting_notification_layout);
		update = (LinearLayout) findViewById(R.id.setting_version_update_layout);
		
		common = (LinearLayout) findViewById(R.id.setting_common_layout);
		privacy = (LinearLayout) findViewById(R.id.setting_privacy_layout);
		bindmobile = (LinearLayout) findViewById(R.id.setting_binding_mobile_layout);
		changePassword = (LinearLayout) findViewById(R.id.setting_changePassword_layout);
		feedback = (LinearLayout) findViewById(R.id.setting_feedback_layout);
		
		logout = (Button) findViewById(R.id.setting_logout);

		versionText = (TextView) findViewById(R.id.setting_version);
		// The version label keeps its layout text when no version name comes back, because setText
		// only runs for a non-empty value.
		String versionName = AppUtils.getAppVersionName(BaseApplication.getInstance());
		if(!TextUtils.isEmpty(versionName)){
			versionText.setText(versionName);
		}

		// All nine clickable views share this activity as listener, so a new row needs both a
		// listener call here and a matching case in onClick.
		leftButton.setOnClickListener(this);
		notification.setOnClickListener(this);
		update.setOnClickListener(this);
		common.setOnClickListener(this);
		privacy.setOnClickListener(this);
		bindmobile.setOnClickListener(this);
		changePassword.setOnClickListener(this);
		feedback.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// SettingDetailActivity and UserInfoDetailsActivity choose their page from the integer
		// extra, so the values sent below must stay in step with those screens: 1, 3, 4 and 5 for
		// setting_index, and 5 and 6 for userinfo_index.
		switch (v.getId()) {
		case R.id.setting_notification_layout:
			Intent notificationIntent = new Intent(this, SettingDetailActivity.class); // 消息通知
			notificationIntent.putExtra("setting_index", 1);
			startActivity(notificationIntent);
			// Runs after startActivity, so the application's activity bookkeeping records this
			// screen while the detail screen sits on top of it.
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_common_layout:
			Intent commonIntent = new Intent(this, SettingDetailActivity.class); // 通用设置
			commonIntent.putExtra("setting_index", 3);
			startActivity(commonIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_privacy_layout:
			Intent privacyIntent = new Intent(this, SettingDetailActivity.class); // 隐私设置
			privacyIntent.putExtra("setting_index", 4);
			startActivity(privacyIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_binding_mobile_layout:
			Intent bindmobileIntent = new Intent(this, SettingDetailActivity.class); // 绑定手机号
			bindmobileIntent.putExtra("setting_index", 5);
			startActivity(bindmobileIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_logout:{
			// 注销
			CustomAlertDialog.Builder logoutBuilder=new CustomAlertDialog.Builder(this);
			// The negative button only dismisses the dialog; all logout work happens in the
			// positive button's handler.
			logoutBuilder
			.setTitle(R.string.dialog_tips)
			.setMessage(R.string.dialog_logout_message)
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 注销
					BaseApplication.getInstance().getConnectKMsgObject().addLogOutListener(new LogOutListener(){
						@Override
						public boolean LogOutResultCome(int appId, String kid, int result) {
						      BaseApplication.getInstance().getConnectKMsgObject().removeLogOutListener(this);
						      return false;
						}
					});
					LogUtils.e("退出登录");
					// 停止接收消息服务
					SystemChat.getInstance().stopListener();
					// 注销
					BaseApplication.getInstance().getConnectKMsgObject().LogOut();
					// 清除用户数据
					BaseApplication.getInstance().ClearUserData();
					// 退出所有activity
					ActivityStackUtils.getScreenManager().exit();
					// The login screen is started only after the activity stack has been exited,
					// with userinfo_isOnceLogin set to true.
					Intent intent = new Intent(SettingActivity.this,LoginActivity.class);
					intent.putExtra("userinfo_isOnceLogin", true);
					startActivity(intent);
				}
			});
			logoutBuilder.create();
			}break;
		// Passes true as the second argument to the update check; UpgradeUtils decides what that
		// flag selects.
		case R.id.setting_version_update_layout:{
			// 版本更新
			UpgradeUtils.getInstance().checkHttpUpdate(this, true);
			}break;
		case R.id.setting_changePassword_layout:{
			// 修改密码
			Intent changePasswordIntent = new Intent(this, UserInfoDetailsActivity.class);
			changePasswordIntent.putExtra("userinfo_index", 5);
			startActivity(changePasswordIntent);
			BaseApplication.getInstance().pushInActivity(this);
			}break;
		case R.id.setting_feedback_layout:{
			// 意见反馈
			Intent feedbackIntent = new Intent(this, UserInfoDetailsActivity.class);
			feedbackIntent.putExtra("userinfo_index", 6);
			startActivity(feedbackIntent);
			BaseApplication.getInstance().pushInActivity(this);
		}break;
		// Same exit path as the hardware back key in onKeyDown: finish first, then
		// pushOutActivity.
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOK = false;
		// Only the first back press of a key-down sequence is consumed. Held-key repeats and every
		// other key return false without reaching the superclass, so they are reported as
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			BaseApplication.getInstance().pushOutActivity(this);
			isOK = true;
		}
		return isOK;
	}
}
