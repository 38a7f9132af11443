/*
 * Shows the account's privacy switches and flips each one through a server request. When the
 * activity is ready, the fragment reads the cached user info and the global registration record
 * and sets each button's image from its flag. It attaches click listeners only if user info
 * exists. A click sends the opposite of the current flag and shows a loading dialog. The reply is
 * handed to a handler, which closes the dialog and, when the server reports success, flips the
 * local flag and the image and stores the user info back on the application.
 */
package com.message.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;

public class EditSettingPrivacyFragment extends Fragment implements View.OnClickListener {
	/**
	 * One object shared by setup and every callback; callbacks change its flags in place and then
	 * hand the same object back to the application.
	 */
	private UserInfo mUserInfo = null;
	private boolean isPrivacycCanbeFound;
	private boolean isPrivacyCanbeAdd;
	private boolean isPrivacyCanbeGetUserInfo;
	private boolean isPrivacyCanbeGetDynamicMsg;
	private SharedPreferences appSharedPreferences;
	private ImageButton find;
	private ImageButton added;
	private ImageButton getuserinfo;
	private ImageButton getDynamicMsg;
	private LinearLayout blacklist;
	private SharedPreferences.Editor editor;
	/**
	 * Handler() binds to the looper of the thread that builds the fragment, so each reply's
	 * dialog, image and toast work runs on that thread, the one that owns the views.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingprivacy_layout,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		find = (ImageButton) getView().findViewById(R.id.privacy_canbefound);
		added = (ImageButton) getView().findViewById(R.id.privacy_canbeadded);
		getuserinfo = (ImageButton) getView().findViewById(R.id.privacy_canbegetuserinfo);
		getDynamicMsg = (ImageButton) getView().findViewById(R.id.privacy_canbegetdynamicmsg);
		blacklist = (LinearLayout) getView().findViewById(R.id.privacy_blacklist);
		appSharedPreferences = BaseApplication.getInstance()
				.getSharedPreferences();
		editor = appSharedPreferences.edit();
		mUserInfo = BaseApplication.getInstance().getUserInfo();
		
		// With no cached user info, no listener is attached and the buttons keep their layout
		// images; onClick checks the same condition.
		if (mUserInfo != null) {
			// The flags do not share one polarity: isFind and isView show open at 0, isVerify
			// shows open at 1.
			if (mUserInfo.getIsFind() == 0) {
				find.setImageResource(R.drawable.btn_open);
			} else {
				find.setImageResource(R.drawable.btn_close);
			}
			if (mUserInfo.getIsVerify() == 1) {
				added.setImageResource(R.drawable.btn_open);
			} else {
				added.setImageResource(R.drawable.btn_close);
			}
			if (mUserInfo.getIsView() == 0) {
				getuserinfo.setImageResource(R.drawable.btn_open);
			} else {
				getuserinfo.setImageResource(R.drawable.btn_close);
			}
			// This switch is read from the global registration record, not from the user info, and
			// 0 shows open.
			if (GlobalValue.sRegistVtinfo.dynamic == 0) {
				getDynamicMsg.setImageResource(R.drawable.btn_open);
			} else {
				getDynamicMsg.setImageResource(R.drawable.btn_close);
			}
			find.setOnClickListener(this);
			added.setOnClickListener(this);
			getuserinfo.setOnClickListener(this);
			getDynamicMsg.setOnClickListener(this);
			blacklist.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (mUserInfo != null) {
			int i = 0;
			switch (v.getId()) {
			case R.id.privacy_canbefound:

				// The dialog stays up until the posted runnable dismisses it, which it does first
				// on every outcome.
				LoadDialog.showDialg(getActivity(), "系统正在处理你的请求...");
				// The value sent is the inverse of the current flag: with isFind 0 (open) it sends
				// 1, and on success the flag becomes 1 and the image shows closed.
				RequestHelper.getInstance().setcanbefound(
						BaseApplication.getUserId_2(),
						BaseApplication.getInstance().getSessionKey(),
						mUserInfo.getIsFind() == 1 ? 0 : 1,
						new AgentRequestListener() {

							@Override
							public boolean AgentRequestResultCome(int appId4,
									String kid, final int state,
									final String resultString) {
								LogUtils.i(resultString);
								handler.post(new Runnable() {

									@Override
									public void run() {
										LoadDialog.dismissDialog();
										// A reply is parsed only when state is 0 and the body is
										// non-empty; anything else gets the fixed failure toast.
										if (state == 0
												&& !TextUtils
														.isEmpty(resultString)) {
											JsonStatus jsonStatus = JSON
													.parseObject(resultString,
															JsonStatus.class);
											// Only status "0" counts as success; any other status
											// shows the server's own message.
											if (jsonStatus.getStatus().equals(
													"0")) {
												// The flip reads the flag again instead of using the
												// value sent; both agree because nothing else
												// changes the flag while the request is pending.
												if (mUserInfo.getIsFind() == 0) {
													find.setImageResource(R.drawable.btn_close);
													mUserInfo.setIsFind(1);
												} else {
													find.setImageResource(R.drawable.btn_open);
													mUserInfo.setIsFind(0);
												}
												BaseApplication.getInstance()
														.setUserInfo(mUserInfo);
											} else {
												// The fragment may be detached by the time the reply
												// runs, so the toast is skipped when there is no
												// activity.
												if (getActivity() != null) {
													ToastHelper
															.makeTextShow(
																	getActivity(),
																	jsonStatus
																			.getMessage(),
																	Toast.LENGTH_SHORT);
												}
											}
										} else {
											if (getActivity() != null) {
												ToastHelper
														.makeTextShow(
																getActivity(),
																"设置是否被查找失败",
																Toast.LENGTH_SHORT);
											}
										}
									}
								});
								return false;
							}
						});
				break;
			case R.id.privacy_canbeadded:

				LoadDialog.showDialg(getActivity(), "系统正在处理你的请求...");
				// isVerify is open at 1, so from 1 this sends 0 and success sets it to 0 with the
				// closed image.
				RequestHelper.getInstance().setcanbeadded(
						BaseApplication.getUserId_2(),
						BaseApplication.getInstance().getSessionKey(),
						mUserInfo.getIsVerify() == 1 ? 0 : 1,
						new AgentRequestListener() {

							@Override
							public boolean AgentRequestResultCome(int appId4,
									String kid, final int state,
									final String resultString) {
								LogUtils.i(resultString);
								handler.post(new Runnable() {

									@Override
									public void run() {
										LoadDialog.dismissDialog();
										if (state == 0
												&& !TextUtils
														.isEmpty(resultString)) {
											JsonStatus jsonStatus = JSON
													.parseObject(resultString,
															JsonStatus.class);
											if (jsonStatus.getStatus().equals(
													"0")) {
												if (mUserInfo.getIsVerify() == 1) {
													added.setImageResource(R.drawable.btn_close);
													mUserInfo.setIsVerify(0);
												} else {
													added.setImageResource(R.drawable.btn_open);
													mUserInfo.setIsVerify(1);
												}
												BaseApplication.getInstance()
														.setUserInfo(mUserInfo);
											} else {
												if (getActivity() != null) {
													ToastHelper
															.makeTextShow(
																	getActivity(),
																	jsonStatus
																			.getMessage(),
																	Toast.LENGTH_SHORT);
												}
											}
										} else {
											if (getActivity() != null) {
												ToastHelper
														.makeTextShow(
																getActivity(),
																"设置加我为好友时需要验证失败...",
																Toast.LENGTH_SHORT);
											}
										}
									}
								});
								return false;
							}
						});
				break;
			case R.id.privacy_canbegetuserinfo:

				LoadDialog.showDialg(getActivity(), "系统正在处理你的请求...");
				// Same pattern and polarity as the find switch, but on the isView flag.
				RequestHelper.getInstance().setcanbgetuserinfo(
						BaseApplication.getUserId_2(),
						BaseApplication.getInstance().getSessionKey(),
						mUserInfo.getIsView() == 1 ? 0 : 1,
						new AgentRequestListener() {

							@Override
							public boolean AgentRequestResultCome(int appId4,
									String kid, final int state,
									final String resultString) {
								LogUtils.i(resultString);
								handler.post(new Runnable() {

									@Override
									public void run() {
										LoadDialog.dismissDialog();
										if (state == 0
												&& !TextUtils
														.isEmpty(resultString)) {
											JsonStatus jsonStatus = JSON
													.parseObject(resultString,
															JsonStatus.class);
											if (jsonStatus.getStatus().equals(
													"0")) {
												if (mUserInfo.getIsView() == 0) {
													getuserinfo.setImageResource(R.drawable.btn_close);
													mUserInfo.setIsView(1);
												} else {
													getuserinfo.setImageResource(R.drawable.btn_open);
													mUserInfo.setIsView(0);
												}
												BaseApplication.getInstance()
														.setUserInfo(mUserInfo);
											} else {
												if (getActivity() != null) {
													ToastHelper
															.makeTextShow(
																	getActivity(),
																	jsonStatus
																			.getMessage(),
																	Toast.LENGTH_SHORT);
												}
											}
										} else {
											if (getActivity() != null) {
												ToastHelper
														.makeTextShow(
																getActivity(),
																"设置动态消息是否被查看失败...",
																Toast.LENGTH_SHORT);
											}
										}
									}
								});
								return false;
							}
						});
				break;
			case R.id.privacy_canbegetdynamicmsg:
				// This switch goes through HttpAdapter instead of RequestHelper, shows no loading
				// dialog and parses no status body.
				setCanGetDynamicMsg();

				break;
			// A short toast is shown first, then the detail activity opens with index 11 under the
			// userinfo_index extra, and the current activity is passed to pushInActivity.
			case R.id.privacy_blacklist:
				ToastHelper
						.makeTextShow(getActivity(), "黑名单", Toast.LENGTH_SHORT);
				Intent blacklistIntent = new Intent(getActivity(),
						UserInfoDetailsActivity.class);
				blacklistIntent.putExtra("userinfo_index", 11);
				startActivity(blacklistIntent);
				BaseApplication.getInstance().pushInActivity(getActivity());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends vnum with the inverted dynamic flag, and flips the global flag and the button image
	 * only when the request finishes with a usable response.
	 */
	private void setCanGetDynamicMsg() {
		HttpAdapter httpAdapter = new HttpAdapter(getActivity(),
				new IConnectListener() {

					@Override
					public void onStart(THttpRequest request) {

					}

					@Override
					public void onFinish(THttpRequest request, IResponse response) {
						// A null response or any type other than 2 leaves both the flag and the
						// image unchanged.
						if (response != null && response.getResponseType() == 2) {
							if (GlobalValue.sRegistVtinfo.dynamic == 0) {
								getDynamicMsg
										.setImageResource(R.drawable.btn_close);
								GlobalValue.sRegistVtinfo.dynamic = 1;
							} else {
								getDynamicMsg
										.setImageResource(R.drawable.btn_open);
								GlobalValue.sRegistVtinfo.dynamic = 0;
							}
							BaseApplication.getInstance().setUserInfo(mUserInfo);
						}
					}

					@Override
					public void onException(THttpRequest request, int reason) {
						// On a connection error only a retry toast is shown; the flag and the
						// image keep their old state.
						Toast.makeText(getActivity(), "网络不给力哦，重新试试看！",
								Toast.LENGTH_SHORT).show();
					}
				});
		// For flag values 0 and 1, 1 minus the flag is the opposite value: 0 sends 1, and 1 sends
		// 0.
		httpAdapter.setCanGetDynamicMsg(GlobalValue.sRegistVtinfo.vnum, 1 - GlobalValue.sRegistVtinfo.dynamic);
	}
}
