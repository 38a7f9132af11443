/*
 * Takes a mobile number for one of two flows, chosen by the account argument passed to
 * newInstance. With an account, the field is prefilled from the SIM and undate sends a
 * forgotten-password request, finishing the activity when the server returns status 0. Without
 * one, the screen shows the bound phone or, when there is none, an input prefilled from the SIM;
 * undate then asks the server to send a verification code and, on success, opens
 * SettingDetailMoreActivity at setting index 8 with the number. Both request paths close the
 * loading dialog before they act on the result.
 */
package com.message.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.SettingDetailMoreActivity;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.SIMCardInfo;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

/**
 * 绑定手机
 */
public class EditUserBindMobileFragment extends Fragment {
	
	private Button bindmobileSelect;
	private LinearLayout bindmobileselectlayout;
	private TextView bindmobileselectlabel;
	private EditText bindmobileEditText;
	
	/**
	 * This tag and the current-mobile layout are shown only when a phone is already bound, in
	 * place of the input layout.
	 */
	private TextView changemobileTag;
	private LinearLayout currentmobileLayout;
	private TextView currentmobile;
	
	/**
	 * The verification-code listener posts its UI work through this Handler.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Read from the arguments set by newInstance, so each instance keeps its own account.
	 * Non-empty selects the forgotten-password flow; empty selects binding a mobile.
	 */
	private String mAccount = "";
	
	/**
	 * Fragment arguments are kept when the system re-creates the fragment, so the account survives
	 * that and reaches onActivityCreated.
	 */
	public static EditUserBindMobileFragment newInstance(String account) {
		EditUserBindMobileFragment editFragment = new EditUserBindMobileFragment();
		Bundle args = new Bundle();
		args.putString("account", account);
		editFragment.setArguments(args);
		return editFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfobindmobile_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments mAccount stays empty; a missing key can give null, which
		// TextUtils.isEmpty also treats as empty, so both cases take the binding flow.
		if (getArguments() != null) {
			mAccount = getArguments().getString("account");
		}
		
		changemobileTag = (TextView)getView().findViewById(R.id.changemobile_tag);
		currentmobileLayout = (LinearLayout)getView().findViewById(R.id.current_mobile_layout);
		currentmobile = (TextView)getView().findViewById(R.id.current_mobile);
		bindmobileselectlayout = (LinearLayout)getView().findViewById(R.id.bind_mobile_select_layout);
		bindmobileselectlabel = (TextView)getView().findViewById(R.id.bind_mobile_select_label);
		bindmobileEditText = (EditText)getView().findViewById(R.id.edit_bind_mobile);
		bindmobileSelect = (Button)getView().findViewById(R.id.btn_bind_mobile_select);
		
		// Forgotten-password flow: the current-mobile views are hidden and the input is always
		// shown, whatever number the user has bound.
		if (!TextUtils.isEmpty(mAccount)) {
			
			SIMCardInfo mSIMCardInfo = new SIMCardInfo(getActivity());
			String mCurrentmobile = mSIMCardInfo.getNativePhoneNumber();
			
			changemobileTag.setVisibility(View.GONE);
			currentmobileLayout.setVisibility(View.GONE);
			bindmobileselectlayout.setVisibility(View.VISIBLE);
			
			if (!TextUtils.isEmpty(mCurrentmobile)) {
				// Drops the China country prefix, so "+8613812345678" is filled in as
				// "13812345678"; other numbers are used unchanged.
				if (mCurrentmobile.startsWith("+86")) {
					mCurrentmobile = mCurrentmobile.substring(3);
				}
				bindmobileEditText.setText(mCurrentmobile);
			}
			bindmobileselectlabel.setText(R.string.login_forgotpassword_retrieve_password_hint);
			
		} else {
			// With no user info, all three views keep the visibility the layout gives them.
			UserInfo mUserInfo = BaseApplication.getInstance().getUserInfo();
			if (mUserInfo != null) {
				// No bound phone gives the same SIM-prefilled input as above; otherwise the bound
				// number is shown and the input is hidden.
				if (TextUtils.isEmpty(mUserInfo.getBindPhone())) {
					
					SIMCardInfo mSIMCardInfo = new SIMCardInfo(getActivity());
					String mCurrentmobile = mSIMCardInfo.getNativePhoneNumber();
					
					changemobileTag.setVisibility(View.GONE);
					currentmobileLayout.setVisibility(View.GONE);
					bindmobileselectlayout.setVisibility(View.VISIBLE);
					
					if (!TextUtils.isEmpty(mCurrentmobile)) {
						if (mCurrentmobile.startsWith("+86")) {
							mCurrentmobile = mCurrentmobile.substring(3);
						}
						bindmobileEditText.setText(mCurrentmobile);
					}
				} else {
					currentmobile.setText(mUserInfo.getBindPhone());
					changemobileTag.setVisibility(View.VISIBLE);
					currentmobileLayout.setVisibility(View.VISIBLE);
					bindmobileselectlayout.setVisibility(View.GONE);
				}
			}
		}		
	}
	
	public void undate(){
		
		if (getActivity() != null) {
			final String bindmobile = bindmobileEditText.getText().toString();
			// An empty number shows a toast and sends no request, and no loading dialog is opened.
			if (TextUtils.isEmpty(bindmobile)) {
				ToastHelper.makeTextShowFail(getActivity(), "请填写手机号码...", Toast.LENGTH_SHORT);
			} else {
				if (getActivity() != null) {
					LoadDialog.showDialg(getActivity(), "正在为你提交请求...");
				}
				// The account decides which request is sent, the same test that chose the layout
				// in onActivityCreated.
				if (!TextUtils.isEmpty(mAccount)) {
					
					RequestHelper.getInstance().forgotpwd(mAccount, 0, bindmobile, new RequestCallBack<String>(){

						@Override
						public void onFailure(HttpException error, String msg) {
							// A transport failure closes the loading dialog and shows a message.
							LoadDialog.dismissDialog();
							if (getActivity() != null) {
								ToastHelper.makeTextShowFail(getActivity(), "你的请求失败，请重新操作...", Toast.LENGTH_SHORT);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							LoadDialog.dismissDialog();
							if (getActivity() != null) {
								// An empty body counts as a failure; otherwise the body is read as
								// a generic JSON object for its status and message.
								if (!TextUtils.isEmpty(responseinfo.result)) {
									
									JSONObject jsonObj =(JSONObject)JSON.parse(responseinfo.result);
									int status = jsonObj.getIntValue("status");
									String message = jsonObj.getString("message");
									
									// On status 0 the host activity is finished, which closes this
									// screen; any other status shows the server's message.
									if (status == 0) {
										ToastHelper.makeTextShow(getActivity(), "你的请求成功，请等待临时密码下发到手机,30分钟内有效...", Toast.LENGTH_SHORT);
										getActivity().finish();
										BaseApplication.getInstance().pushInActivity(getActivity());
									} else {
										ToastHelper.makeTextShowFail(getActivity(), message, Toast.LENGTH_SHORT);
									}
								} else {
									ToastHelper.makeTextShowFail(getActivity(), "你的请求失败，请重新操作...", Toast.LENGTH_SHORT);
								}
							}
						}						
					});									

				} else {
					AgentRequestListener mAgentRequestListener = new AgentRequestListener() {
						@Override
						public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
							LogUtils.i(resultString);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The dialog is dismissed before the attachment check, so it
									// closes even when the fragment has been detached.
									LoadDialog.dismissDialog();
									if (getActivity() != null) {
										// A zero state is parsed as JsonStatus; status "0" opens
										// the verification screen with the number the user
										// entered.
										if (state==0) {
											JsonStatus mJsonStatus = JSON.parseObject(resultString, JsonStatus.class);
											if (mJsonStatus!=null && mJsonStatus.getStatus().equals("0")) {
												
												Intent mobileverfycodeIntent = new Intent(getActivity(), SettingDetailMoreActivity.class);
												mobileverfycodeIntent.putExtra("setting_index", 8);
												mobileverfycodeIntent.putExtra("setting_index_eight_mobilephonenumber", bindmobile);
												startActivity(mobileverfycodeIntent);
												BaseApplication.getInstance().pushInActivity(getActivity());
												
											} else if (mJsonStatus != null) {
												ToastHelper.makeTextShowFail(getActivity(), mJsonStatus.getMessage(), Toast.LENGTH_SHORT);
											}
										} else {
											ToastHelper.makeTextShowFail(getActivity(), "你的请求失败，请重新操作.", Toast.LENGTH_SHORT);
										}
									}
								}
							});
							return false;
						}	
					};
					
					// Uses the user id and session key from the application; the result reaches
					// mAgentRequestListener above.
					RequestHelper.getInstance().sendVerifyCodeMobile(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), bindmobile, mAgentRequestListener);
				}
			}
		}
	}
}
