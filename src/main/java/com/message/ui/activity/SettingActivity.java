/*
 * Presents the settings menu. Five rows each open SettingDetailActivity, with a "setting_index"
 * from 1 to 5 selecting the page, and a logout button asks for confirmation first. A confirmed
 * logout stops SystemChat's listener, logs out of the connection object, clears user data, calls
 * exit() on the activity stack helper and opens LoginActivity flagged with userinfo_isOnceLogin.
 * The top-bar back button and the hardware back key both finish the screen and then call
 * pushOutActivity.
 */
package com.message.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.LogOutListener;
import com.message.ui.SystemChat;
import com.message.ui.utils.ActivityStackUtils;
import com.message.ui.view.CustomAlertDialog;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private Button leftButton, rightButton, logout;

	private TextView topbar_title;
	private LinearLayout notification, security, common, privacy, bindmobile;

	private SharedPreferences appSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_layout);
		leftButton = (Button) findViewById(R.id.leftButton);
		// The title view's id comes from com.ericssonlabs.R rather than the app's own R class.
		topbar_title = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		topbar_title.setText(R.string.settings);

		notification = (LinearLayout) findViewById(R.id.setting_notification_layout);
		security = (LinearLayout) findViewById(R.id.setting_security_layout);
		common = (LinearLayout) findViewById(R.id.setting_common_layout);
		privacy = (LinearLayout) findViewById(R.id.setting_privacy_layout);
		bindmobile = (LinearLayout) findViewById(R.id.setting_binding_mobile_layout);
		logout = (Button) findViewById(R.id.setting_logout);

		// Every clickable view shares this activity as its listener, and onClick tells them apart
		// by view id.
		leftButton.setOnClickListener(this);

		notification.setOnClickListener(this);
		security.setOnClickListener(this);
		common.setOnClickListener(this);
		privacy.setOnClickListener(this);
		bindmobile.setOnClickListener(this);
		logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.setting_notification_layout:
			Intent notificationIntent = new Intent(this,
					SettingDetailActivity.class);
			// setting_index selects the detail page by the row clicked: 1 notification, 2
			// security, 3 common, 4 privacy, 5 bind mobile.
			notificationIntent.putExtra("setting_index", 1);
			startActivity(notificationIntent);
			// Unlike the back paths, opening a detail page does not finish this screen, so
			// returning from it comes back here.
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_security_layout:
			Intent securityIntent = new Intent(this,
					SettingDetailActivity.class);
			securityIntent.putExtra("setting_index", 2);
			startActivity(securityIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_common_layout:
			Intent commonIntent = new Intent(this, SettingDetailActivity.class);
			commonIntent.putExtra("setting_index", 3);
			startActivity(commonIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_privacy_layout:
			Intent privacyIntent = new Intent(this, SettingDetailActivity.class);
			privacyIntent.putExtra("setting_index", 4);
			startActivity(privacyIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_binding_mobile_layout:
			Intent bindmobileIntent = new Intent(this,
					SettingDetailActivity.class);
			bindmobileIntent.putExtra("setting_index", 5);
			startActivity(bindmobileIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
		case R.id.setting_logout:
			CustomAlertDialog.Builder logoutBuilder = new CustomAlertDialog.Builder(
					SettingActivity.this);
			// Nothing is logged out until the positive button is pressed; cancel only dismisses
			// the dialog.
			logoutBuilder
					.setTitle(R.string.dialog_tips)
					.setMessage(R.string.dialog_logout_message)
					.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.dialog_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									
									// The listener is registered before LogOut() is called, so the
									// result cannot arrive before anyone is listening. It removes
									// itself when the result comes, whatever the state.
									BaseApplication.getInstance().getConnectKMsgObject().addLogOutListener(new LogOutListener() {
										
										@Override
										public boolean LogOutResultCome(int appid, String kid, int state) {
											BaseApplication.getInstance().getConnectKMsgObject().removeLogOutListener(this);
											return false;
										}
									});
									
									LogUtils.e("退出登录");
									// The SystemChat listener is stopped before LogOut() is sent.
									// User data is cleared only after LogOut() has been issued.
									SystemChat.getInstance().stopListener();
									BaseApplication.getInstance().getConnectKMsgObject().LogOut();
									BaseApplication.getInstance().ClearUserData();
									
									// exit() runs before LoginActivity starts, and this activity
									// is not finished explicitly here.
									ActivityStackUtils.getScreenManager().exit();
									Intent intent = new Intent(
											SettingActivity.this,
											LoginActivity.class);
									// userinfo_isOnceLogin is set to true on every logout that
									// reaches this point.
									intent.putExtra("userinfo_isOnceLogin", true);
									startActivity(intent);
								}
							});
			logoutBuilder.create();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back-key event is handled here. Repeats from a held key, and all other
		// keys, return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			return true;
		}

		return false;
	}
}
