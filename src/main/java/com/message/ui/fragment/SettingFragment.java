/*
 * Implements the settings tab: a profile header plus rows that each open another screen. onResume
 * shows the UserInfo cached in BaseApplication. If nothing is cached and the user is not a
 * visitor, it fetches the profile from the server. The request listener never touches views. It
 * sends ReshUI or RequestResultError messages to the Handler, which fills the header or shows a
 * toast. The loading dialog is dismissed by the Handler on every message and again in onPause.
 */
package com.message.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.SettingActivity;
import com.message.ui.activity.SettingDetailActivity;
import com.message.ui.activity.UserInfoActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.models.JsonUserInfo;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;

public class SettingFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The what values of the Handler's messages: ReshUI carries a UserInfo in obj,
	 * RequestResultError carries a String.
	 */
	private static final int ReshUI = 1;
	private static final int RequestResultError = 2;

	private LinearLayout userInfoSettingLayout;
	private LinearLayout userInfoLayout;
	private LinearLayout userInfoChangePasswordLayout;
	private LinearLayout userInfoAboutLayout;
	
	private LinearLayout userInfoSignatureLayout;
	
	private ImageView userheadIcon;
	private TextView userNickName;
	private TextView userInfokmsgNum;
	private TextView userSignature;
	private Bitmap choosePhoto;
	private UserInfo mUserInfo;
	/**
	 * Built when the fragment is constructed, so it runs messages on that thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() != null) {
				LoadDialog.dismissDialog();
			}
			
			switch (msg.what) {
			case ReshUI:
				mUserInfo = (UserInfo) msg.obj;
				// An empty stid leaves whatever the number view already shows.
				if (!TextUtils.isEmpty(mUserInfo.getStid())) {
					userInfokmsgNum.setText(mUserInfo.getStid());
				}
				userNickName.setText(mUserInfo.getNickName());
				userSignature.setText(mUserInfo.getSignature());
				
				/**
				 * 头像地址不以"http"开头时, 在前面拼接服务器地址.
				 */ 
				String imgURL = mUserInfo.getIcon();
				if (!TextUtil.StartWithHttp(imgURL)) {
					imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
				}
				ImageLoader.getInstance().displayImage(imgURL, userheadIcon, BaseApplication.getInstance().getDisplayImageOptions());
				break;
				
			case RequestResultError:
				// The text is the server's message or one of the fixed texts from
				// loadUserInfoData; the toast appears only while attached.
				String error = (String) msg.obj;
				if (getActivity() != null) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("SettingFragment ", "onCreateView");
		return inflater.inflate(R.layout.fragment_tab_setting_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getView().findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		((TextView)getView().findViewById(com.ericssonlabs.R.id.topbar_title)).setText(R.string.tab_setting_title);
		
		// 个人中心
		userInfoLayout = (LinearLayout) getView().findViewById(R.id.user_info_layout);
		
		// 修改签名
		userInfoSignatureLayout = (LinearLayout) getView().findViewById(R.id.userinfo_signature_layout);
		
		// 修改密码
		userInfoChangePasswordLayout = (LinearLayout) getView().findViewById(R.id.changePassword_layout);
		
		// 通用设置
		userInfoSettingLayout = (LinearLayout) getView().findViewById(R.id.setting_layout);
		
		// 关于
		userInfoAboutLayout = (LinearLayout) getView().findViewById(R.id.about_layout);
		userheadIcon = (ImageView) getView().findViewById(R.id.userinfo_headIcon);
		userNickName = (TextView) getView().findViewById(R.id.userinfo_nickname);
		userInfokmsgNum = (TextView) getView().findViewById(R.id.userinfo_kmsgnum);
		userSignature = (TextView) getView().findViewById(R.id.userinfo_signature);
		
		// All five rows share onClick, which dispatches on the clicked view's id.
		userInfoLayout.setOnClickListener(this);
		userInfoSignatureLayout.setOnClickListener(this);
		userInfoChangePasswordLayout.setOnClickListener(this);
		userInfoSettingLayout.setOnClickListener(this);
		userInfoAboutLayout.setOnClickListener(this);

		// Visitors have no messaging account: the profile, signature and password rows are hidden,
		// the settings and about rows stay.
		if (GlobalValue.sIsVisitor) {
			userInfoLayout.setVisibility(View.GONE);
			userInfoSignatureLayout.setVisibility(View.GONE);
			userInfoChangePasswordLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each case starts its screen and then passes the host to pushInActivity.
		// UserInfoDetailsActivity receives userinfo_index 4 for the signature and 5 for the
		// password. SettingDetailActivity receives setting_index 6 for the about row.
		switch (v.getId()) {
		case R.id.setting_layout:
			Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
			startActivity(settingIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.user_info_layout:
			Intent userInfoIntent = new Intent(getActivity(), UserInfoActivity.class);
			startActivity(userInfoIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.userinfo_signature_layout:
			Intent userinfoSignatureIntent = new Intent(getActivity(), UserInfoDetailsActivity.class);
			userinfoSignatureIntent.putExtra("userinfo_index", 4);
			startActivity(userinfoSignatureIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.changePassword_layout:
			Intent changePasswordIntent = new Intent(getActivity(), UserInfoDetailsActivity.class);
			changePasswordIntent.putExtra("userinfo_index", 5);
			startActivity(changePasswordIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.about_layout:
			Intent privacyIntent = new Intent(getActivity(), SettingDetailActivity.class);
			privacyIntent.putExtra("setting_index", 6);
			startActivity(privacyIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A cached profile is shown without a request, so a signature edited elsewhere appears at
		// once. The server is asked only when nothing is cached, and never for a visitor, who has
		// no messaging connection to answer.
		mUserInfo = BaseApplication.getInstance().getUserInfo();
		if (mUserInfo != null) {
			BaseApplication.getInstance().setUserInfo(mUserInfo);
			handler.sendMessage(handler.obtainMessage(ReshUI, mUserInfo));
		} else if (!GlobalValue.sIsVisitor) {
			loadUserInfoData();	//  从服务器获取个人资料
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The request is not cancelled; if its reply arrives later, the Handler only dismisses the
		// dialog while attached and skips the toast when detached.
		LogUtils.e("onPause()");
		if (getActivity() != null) {
			LoadDialog.dismissDialog();
		}
	}

	private void loadUserInfoData() {
		// The dialog needs an activity, so a detached fragment still sends the request but shows
		// no dialog.
		if (getActivity() != null) {
			LoadDialog.showDialg(getActivity(), "正在加载个人资料...");
		}

		RequestHelper.getInstance().getMyInfo(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(),
				new AgentRequestListener() {
			
			public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
				LogUtils.i("getMyInfo : appId = " + appId + ", kid = " + kid + ",state = " + state + ",resultString = " + resultString);
				
				// State 0 with a non-empty body is parsed. Status "0", in any case, caches and
				// shows the profile. Any other status posts the server's message. A null parse
				// posts nothing.
				if (state == 0 && !TextUtils.isEmpty(resultString)) {
					JsonUserInfo jsonUserInfo = JSON.parseObject(resultString, JsonUserInfo.class);
					if (jsonUserInfo != null && jsonUserInfo.getStatus().equalsIgnoreCase("0")) {
						mUserInfo = jsonUserInfo.getUserinfo();
						BaseApplication.getInstance().setUserInfo(mUserInfo);
						// Caching here lets the next onResume show the profile without another
						// request.
						handler.sendMessage(handler.obtainMessage(ReshUI, mUserInfo));
					} else if (jsonUserInfo != null) {
						handler.sendMessage(handler.obtainMessage(RequestResultError, jsonUserInfo.getMessage()));
					}
				} else {
					// A reply body of "501" outside the success branch is shown as a connection
					// timeout. Anything else, such as state 0 with an empty body, gets the generic
					// load-failure text.
					if ("501".equalsIgnoreCase(resultString)) {
						handler.sendMessage(handler.obtainMessage(RequestResultError, "连接服务器超时."));
					} else {
						handler.sendMessage(handler.obtainMessage(RequestResultError, "加载个人资料失败."));
					}
				}
				return false;
			}
		});
	}
}
