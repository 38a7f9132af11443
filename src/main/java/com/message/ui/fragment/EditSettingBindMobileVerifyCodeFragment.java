/*
 * Second step of binding a phone: the number arrives through newInstance, is shown, and the user
 * types the code that was sent to it. The resend button allows one request per 60 seconds, counted
 * from currentTime. Submit sends the code and number through verifyMobile and parses the reply as
 * JsonStatus. Only transport state 0 with JSON status "0" counts as success; it stores the number
 * in the app's UserInfo and closes the activity. Results are handed to the Handler built as a
 * field initializer.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.JsonStatus;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;

public class EditSettingBindMobileVerifyCodeFragment extends Fragment implements View.OnClickListener{
	private TextView yourNumber;
	private EditText verifycodeEditText;
	private Button btnVerifyCodeUnreceive;
	private Button btnSubmit;
	/**
	 * Created when the fragment object is constructed, so it posts to the looper of the thread
	 * that constructs the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays "" if no argument was given; it is then shown and sent unchanged.
	 */
	private String mobilePhone = "";
	private long currentTime;
	
	public static EditSettingBindMobileVerifyCodeFragment newInstance(String inputmobilephone) {
		EditSettingBindMobileVerifyCodeFragment fragment = new EditSettingBindMobileVerifyCodeFragment();
		Bundle args = new Bundle();
		args.putString("mobilePhone", inputmobilephone);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingbindmobileverifycode_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null && getArguments().getString("mobilePhone") != null) {
			mobilePhone = getArguments().getString("mobilePhone");
		}
		yourNumber = (TextView) getView().findViewById(R.id.edit_your_number);
		verifycodeEditText = (EditText) getView().findViewById(R.id.edit_verifycode);
		btnVerifyCodeUnreceive = (Button) getView().findViewById(R.id.btn_verifycode_unreceive);
		btnSubmit = (Button) getView().findViewById(R.id.btn_submit);
		
		btnVerifyCodeUnreceive.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		
		yourNumber.setText(mobilePhone);
		// Start of the 60-second resend wait. It is set here and again on each resend, so it counts
		// from the last request.
		currentTime = System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_verifycode_unreceive:
				// Example: a click 15.4 s after currentTime gives (60000 - 15400) / 1000 = 44 in
				// long division, so the toast says 44 seconds remain.
				if (getActivity() != null && (System.currentTimeMillis() - currentTime) < 60000) {
					// 提示剩余等待秒数
					ToastHelper.makeTextShowFail(getActivity(), (60000 - (System.currentTimeMillis() - currentTime))/1000 + "后再重新点击获取验证码！", Toast.LENGTH_SHORT);
					return;
				}else{
					// Reset before the request goes out, so even a failed request starts a new
					// 60-second wait.
					currentTime = System.currentTimeMillis();
					if (getActivity() != null) {
						ToastHelper.makeTextShow(getActivity(), "已再次请求发送验证码，请稍等...", Toast.LENGTH_SHORT);
					}
					RequestHelper.getInstance().sendVerifyCodeMobile(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), mobilePhone, new AgentRequestListener() {
						
						@Override
						public boolean AgentRequestResultCome(int appId4, String kid, int state, String resultString) {
							LogUtils.i(resultString);
							// Only failures get a toast here, because the resend toast above was
							// already shown.
							if(state != 0){
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											ToastHelper.makeTextShowFail(getActivity(), "请求发送验证码操作失败，请重试...", Toast.LENGTH_SHORT);
										}
									}
								});
							}
							return false;
						}
					});
				}
				break;
			case R.id.btn_submit:
				String verifycode = verifycodeEditText.getText().toString();
				if(TextUtils.isEmpty(verifycode)){
					// An empty code makes no network call.
					ToastHelper.makeTextShowFail(getActivity(), "请先输入手机验证码.", Toast.LENGTH_SHORT);
				}else{
					RequestHelper.getInstance().verifyMobile(BaseApplication.getUserId_2(),
							BaseApplication.getInstance().getSessionKey(), verifycode,
							mobilePhone, new AgentRequestListener() {
								
								@Override
								public boolean AgentRequestResultCome(int appId4, String kid, final int state, final String resultString) {
									LogUtils.i(resultString);
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Detached: the binding is still recorded on success,
											// but no toast or finish is attempted.
											if (getActivity() == null) {
												if(state == 0 && !TextUtils.isEmpty(resultString)){
													JsonStatus status = JSON.parseObject(resultString, JsonStatus.class);
													if(status != null && status.getStatus().equals("0")){
														BaseApplication.getInstance().getUserInfo().setBindPhone(mobilePhone);
													}
												}
												return;
											}
											if (getActivity() != null) {
												// A nonzero state or an empty body both end in the
												// generic failure toast below.
												if(state == 0 && !TextUtils.isEmpty(resultString)){
													JsonStatus status = JSON.parseObject(resultString, JsonStatus.class);
													if(status != null && status.getStatus().equals("0")){
														BaseApplication.getInstance().getUserInfo().setBindPhone(mobilePhone);
														ToastHelper.makeTextShow(getActivity(), "手机绑定成功.", Toast.LENGTH_SHORT);
														getActivity().finish();
													}else if(status != null){
														// The reply parsed but its status was not "0", so
														// the server's own message is shown.
														ToastHelper.makeTextShowFail(getActivity(), status.getMessage(), Toast.LENGTH_SHORT);
													}else{
														ToastHelper.makeTextShowFail(getActivity(), "手机验证失败.", Toast.LENGTH_SHORT);
													}
												}else{
													// Reached when the transport state is not 0 or the
													// reply body is empty.
													ToastHelper.makeTextShowFail(getActivity(), "手机验证失败.", Toast.LENGTH_SHORT);
												}
											}
										}
									});
									return false;
								}
							});
				}
				
				break;
			default:
				break;
		}
	}
}
