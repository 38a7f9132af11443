/*
 * Drives one step of a password reset, picked by the "index" argument: 0 is phone entry, 1 is
 * verification code entry with a resend countdown, and any other value is new-password entry. Each
 * step inflates only its own ViewStub, so only that step's getters and fields can be used. For
 * steps 0 and 1 the host calls submit, which validates input and sends a request. On success the
 * host ForgotPasswordActivity stores the phone or code and is told to select the next tab. The
 * password step reads the phone and code back from the activity, sends the reset and opens
 * LoginActivity. The host must be a ForgotPasswordActivity, because every callback casts mActivity
 * to it.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.JsonStatus;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ForgotPasswordActivity;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.utils.LoadDialog;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{
	private EditText phonenumberEdit;
	private Activity mActivity;
	public String phonenumber="";
	private EditText codeEdit;
	public String code = "";
	private EditText newpasswordEdit;
	private EditText confirmpasswordEdit;
	private Button codeButton;
	/**
	 * Step index set by submit; a successful reply adds 1 to it to pick the next tab.
	 */
	private int mCurrentIndex;
	/**
	 * Set once the resend button is pressed, so that a later sendCode success does not advance the
	 * tab.
	 */
	private boolean mCodeButton;
	/**
	 * Created only for step 1 and stays null on the other steps.
	 */
	private TimeCount time;
	
	
	
	
	private int mIndex;
    /**
     * The index is read back in onActivityCreated, so fragments built without this method have no
     * arguments to read.
     */
    public static ForgotPasswordFragment newInstance(int index){
    	ForgotPasswordFragment fragment = new ForgotPasswordFragment();
    	Bundle args = new Bundle();
    	args.putInt("index", index);
    	fragment.setArguments(args);
    	return fragment;
    }
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.e("onCreateView");
		return inflater.inflate(R.layout.fragment_forgotpassword_layout,
				container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mIndex = getArguments().getInt("index");
		if(mIndex == 0){
			ViewStub phonenumberViewStub = (ViewStub) getView().findViewById(R.id.viewstub_phonenumber_layout);
			phonenumberViewStub.inflate();
			phonenumberEdit = (EditText) getView().findViewById(R.id.viewstub_phonenumber_edittext);
		}else if (mIndex == 1) {
			ViewStub codeViewStub = (ViewStub) getView().findViewById(R.id.viewstub_code_layout);
			codeViewStub.inflate();
			codeEdit = (EditText) getView().findViewById(R.id.viewstub_code_edittext);
			codeButton = (Button) getView().findViewById(R.id.viewstub_code_btn);
			codeButton.setOnClickListener(this);
			// A 60 000 ms run with 1 000 ms ticks keeps the resend button disabled for about 60
			// seconds. It starts at once because reaching this step means a code was just sent.
			time = new TimeCount(60000, 1000);
			time.start();
		} else {
			ViewStub newpassword = (ViewStub) getView().findViewById(R.id.viewstub_newpassword_layout);
			newpassword.inflate();
			newpasswordEdit = (EditText) getView().findViewById(R.id.viewstub_newpassword_edittext);
			confirmpasswordEdit = (EditText) getView().findViewById(R.id.viewstub_confirmpassword_edittext);
			getView().findViewById(R.id.viewstub_password_btn).setOnClickListener(this);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling stops ticks that would otherwise still touch codeButton after the view is
		// gone.
		if (time != null) {
			time.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewstub_code_btn:
			mCodeButton = true;
			// The resend uses the phone stored in the activity, since this step has no phone
			// field. The countdown restarts before any reply arrives.
			sendCode(((ForgotPasswordActivity)mActivity).getPhoneNumber());
			time.start();
			codeEdit.setText("");
			break;
		case R.id.viewstub_password_btn:
			// The checks run in order (empty, pattern, match), and each failure marks the field,
			// focuses it and breaks before any request is sent.
			if (TextUtils.isEmpty(getPassword())) {
				newpasswordEdit.setError("\u5bc6\u7801\u8981\u586b\u4e0a\u54e6\uff01");
				newpasswordEdit.requestFocus();
				break;
			}
			
			// Accepts 6 to 12 ASCII letters or digits: "abc123" passes, while "abc12" and
			// "abc_123" fail.
			if(!RegexpUtils.isRegexpValidate(getPassword(), "^[A-Za-z0-9]{6,12}$")){
				newpasswordEdit.setError("\u5bc6\u7801\u4e3a6-12\u4f4d\u6570\u5b57\u3001\u5b57\u6bcd\u7ec4\u5408\uff01");
				newpasswordEdit.requestFocus();
				break;
			}
			
			if (!getConfirmPassword().equals(getPassword())) {
				confirmpasswordEdit.setError("\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4\uff01");
				confirmpasswordEdit.requestFocus();
				break;
			}
			// Sends the confirmation field, which equals the password after the check above,
			// together with the code that veriFy stored in the activity.
			repassPhone(((ForgotPasswordActivity)mActivity).getPhoneNumber(), getConfirmPassword(), ((ForgotPasswordActivity)mActivity).getCode());
			break;
		}
	}
    
	/**
	 * Each getter works only on the step that inflated its field; on any other step the field is
	 * null and the call throws NullPointerException.
	 */
	public String getPhonenumber() {
		return phonenumberEdit.getEditableText().toString();
	} 
	public String getCode() {
		return codeEdit.getEditableText().toString();
	} 
	public String getPassword() {
		return newpasswordEdit.getEditableText().toString();
	} 
	public String getConfirmPassword() {
		return confirmpasswordEdit.getEditableText().toString();
	} 
	
	
	/**
	 * Only steps 0 and 1 are handled; any other index does nothing.
	 */
	public void submit(int currentIndex){
		switch (currentIndex) {
		case 0:
			mCurrentIndex = 0;
			if (TextUtils.isEmpty(getPhonenumber())) {
				phonenumberEdit.setError("\u624b\u673a\u53f7\u7801\u8981\u586b\u4e0a\u54e6\uff01");
				phonenumberEdit.requestFocus();
				break;
			}
			// Accepts three shapes: a 0-led area code of 3 to 4 digits, then one dash or space,
			// then 6 to 8 digits (or a 0-led code of 3 to 5 digits in parentheses, then 6 to 8
			// digits); 6 to 8 digits not starting with 0; or 11 digits not starting with 0.
			if(!RegexpUtils.isRegexpValidate(getPhonenumber(), "^(?:0[0-9]{2,3}[-\\s]{1}|\\(0[0-9]{2,4}\\))[0-9]{6,8}$|^[1-9]{1}[0-9]{5,7}$|^[1-9]{1}[0-9]{10}$")){
				phonenumberEdit.setError("\u624b\u673a\u53f7\u7801\u6709\u8bef\uff01");
				phonenumberEdit.requestFocus();
				break;
			}
			sendCode(getPhonenumber());
			break;
		case 1:
			mCurrentIndex = 1;
			if (TextUtils.isEmpty(getCode())) {
				codeEdit.setError("\u9a8c\u8bc1\u7801\u8981\u586b\u4e0a\u54e6\uff01");
				codeEdit.requestFocus();
				break;
			}
			veriFy(((ForgotPasswordActivity)mActivity).getPhoneNumber(), getCode());
			break;
		}
	}
	
	
	/**
	 * On a success status this stores phone in the activity and, unless the resend button started
	 * it, moves from tab 0 to tab 1. Network failures are only logged.
	 */
	private void sendCode(final String phone) {
		RequestHelper.getInstance().sendCode(phone, new RequestCallBack<String>() {
			

			@Override
			public void onStart() {
				LogUtils.e("onStart");
				LoadDialog.showDialg(mActivity, "\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (isUploading) {
					LogUtils.e("upload: " + current + "/" + total);
				} else {
					LogUtils.e("reply: " + current + "/" + total);
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				LoadDialog.dismissDialog();
				LogUtils.e(msg);
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LoadDialog.dismissDialog();
				LogUtils.e("reply: " + responseInfo.result);
				if (responseInfo != null && responseInfo.result != null) {
					try {
						JsonStatus jsonStatus = JSON.parseObject(responseInfo.result, JsonStatus.class);
						// The string status "0", compared ignoring case, is the only success
						// value; any other status shows the server message as a failure toast.
						if (jsonStatus.getStatus().equalsIgnoreCase("0")) {
							((ForgotPasswordActivity)mActivity).setPhoneNumber(phone);
							String message = jsonStatus.getMessage();
							ToastHelper.makeTextShow(mActivity, message, ToastHelper.LENGTH_LONG);
							if (!mCodeButton) {
								mCurrentIndex += 1;
								((ForgotPasswordActivity)mActivity).setTabSelection(mCurrentIndex);
							}
						} else{
							 String message = jsonStatus.getMessage();
							 ToastHelper.makeTextShowFail(mActivity, message, ToastHelper.LENGTH_LONG);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	
	/**
	 * When the stored phone is empty no request is made and nothing is shown. On success the code
	 * is stored and mCurrentIndex goes from 1 to 2.
	 */
	private void veriFy(final String phone, final String code) {
		if (!TextUtils.isEmpty(phone)) {
			RequestHelper.getInstance().veriFy(phone, code, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					LogUtils.e("onStart");
					LoadDialog.showDialg(mActivity, "\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					if (isUploading) {
						LogUtils.e("upload: " + current + "/" + total);
					} else {
						LogUtils.e("reply: " + current + "/" + total);
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					LoadDialog.dismissDialog();
					LogUtils.e(msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LoadDialog.dismissDialog();
					LogUtils.e("reply: " + responseInfo.result);
					if (responseInfo != null && responseInfo.result != null) {
						try {
							JsonStatus jsonStatus = JSON.parseObject(responseInfo.result, JsonStatus.class);
							if (jsonStatus.getStatus().equalsIgnoreCase("0")) {
								((ForgotPasswordActivity)mActivity).setCode(code);
								String message = jsonStatus.getMessage();
								ToastHelper.makeTextShow(mActivity, message, ToastHelper.LENGTH_LONG);
								mCurrentIndex += 1;
								((ForgotPasswordActivity)mActivity).setTabSelection(mCurrentIndex);
							} else{
								 String message = jsonStatus.getMessage();
								 ToastHelper.makeTextShowFail(mActivity, message, ToastHelper.LENGTH_LONG);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Runs only when both the phone and the stored code are non-empty; otherwise the click has no
	 * effect.
	 */
	private void repassPhone(final String phone, String pass, String code) {
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
			RequestHelper.getInstance().repassPhone(phone, pass, code, new RequestCallBack<String>() {
				
				
				
				@Override
				public void onStart() {
					LogUtils.e("onStart");
					LoadDialog.showDialg(mActivity, "\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
				}
				
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					if (isUploading) {
						LogUtils.e("upload: " + current + "/" + total);
					} else {
						LogUtils.e("reply: " + current + "/" + total);
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					LoadDialog.dismissDialog();
					LogUtils.e(msg);
					// This is the only one of the three requests that tells the user about a
					// network failure.
					ToastHelper.makeTextShowFail(mActivity, "\u7531\u4e8e\u7f51\u7edc\u4fe1\u53f7\u5dee\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5...", ToastHelper.LENGTH_LONG);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LoadDialog.dismissDialog();
					LogUtils.e("reply: " + responseInfo.result);
					if (responseInfo != null && responseInfo.result != null) {
						try {
							JsonStatus jsonStatus = JSON.parseObject(responseInfo.result, JsonStatus.class);
							if (jsonStatus.getStatus().equalsIgnoreCase("0")) {
								String message = jsonStatus.getMessage();
								ToastHelper.makeTextShow(mActivity, message, ToastHelper.LENGTH_LONG);
								Intent intent = new Intent(mActivity, LoginActivity.class);
								// Opens the login screen on top; this fragment does not finish its
								// activity.
								startActivity(intent);
							} else{
								 String message = jsonStatus.getMessage();
								 ToastHelper.makeTextShowFail(mActivity, message, ToastHelper.LENGTH_LONG);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Disables codeButton and shows the whole seconds left on each tick, then enables it again
	 * when the time runs out. Integer division floors the value, so 59 400 ms shows as 59.
	 */
	class TimeCount extends CountDownTimer {  
        public TimeCount(long millisInFuture, long countDownInterval) {  
            super(millisInFuture, countDownInterval);  
        }
        @Override  
        public void onFinish() {  
        	codeButton.setClickable(true);
        	codeButton.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
        	codeButton.setBackgroundResource(R.drawable.btn_code);
        }   
        @Override  
        public void onTick(long millisUntilFinished) {  
        	codeButton.setClickable(false);  
        	codeButton.setText("\u91cd\u65b0\u53d1\u9001(" + millisUntilFinished / 1000 + ")\u79d2");
        	codeButton.setBackgroundResource(R.drawable.btn_code_pressed);
        }  
    }  
	
}
