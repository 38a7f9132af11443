/*
 * Lets a signed-in user change their password. Once the activity exists, the fields and button are
 * looked up, and a click runs undate. undate checks the input locally, then sends the old and new
 * password with the application's user id and session key through RequestHelper. The reply arrives
 * on a listener that posts to a Handler, so the dialog and the toasts are handled through that
 * Handler. A status of "0" finishes the host activity; any other reply shows a toast.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.JsonStatus;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditUserPassWordFragment extends Fragment {
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfopassword_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		oldPassword = (EditText)getView().findViewById(R.id.old_password);
		newPassword = (EditText)getView().findViewById(R.id.new_password);
		confirmPassword = (EditText)getView().findViewById(R.id.confirm_password);
		submitPassword = (Button)getView().findViewById(R.id.submit_password);
		// Created here and used by the request listener, so undate must not run before
		// onActivityCreated has set the fields and this Handler.
		handler = new Handler();
		
		submitPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				undate();
			}
		});
		
	}
 	private EditText oldPassword;
  	private EditText newPassword;
  	private EditText confirmPassword;
  	private Button submitPassword;
	private Handler handler;
	
	public boolean verifyPassword(String psw) {
		if (psw.length() >= 6) {
			boolean digitExsit = false;
			boolean charactorExsit = false;
			int len = psw.length();
			for (int i = 0; i < len; i++) {
				if (psw.charAt(i) >= 48 && psw.charAt(i) <= 57) {
					digitExsit = true;
				}
				if ((psw.charAt(i) >= 97 && psw.charAt(i) <= 122)
						|| (psw.charAt(i) >= 65 && psw.charAt(i) <= 90)) {
					charactorExsit = true;
				}
				if (digitExsit || charactorExsit) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void undate() {
		// The checks below call getString, which needs an attached fragment, so a click after
		// detaching does nothing.
		if (getActivity() == null) {
			return;
		}
		String oldPsw = oldPassword.getText().toString();
		String newPsw = newPassword.getText().toString();
		String comfirmNewPsw = confirmPassword.getText().toString();
		
		// The checks run in this order. The first field that fails gets the error and the focus,
		// and no request is sent.
		if (TextUtils.isEmpty(oldPsw)) {
			oldPassword.setError(getString(R.string.old_password_isnull));
			oldPassword.requestFocus();
			return;
		}
		
		if (TextUtils.isEmpty(newPsw)) {
			newPassword.setError(getString(R.string.new_password_isnull));
			newPassword.requestFocus();
			return;
		}
		
		// Accepts 6 to 12 ASCII letters or digits in any mix. "abc12" fails on length, "abc123"
		// and "123456" pass, and "abc_123" fails because of the underscore.
		if (!RegexpUtils.isRegexpValidate(newPsw, "^[A-Za-z0-9]{6,12}$")) {
			newPassword.setError("密码为6-12位数字、字母组合！");
			newPassword.requestFocus();
			return;
		}
		
		if (TextUtils.isEmpty(comfirmNewPsw)) {
			confirmPassword.setError(getString(R.string.confirm_password_isnull));
			confirmPassword.requestFocus();
			return;
		}
		
		// The comparison is exact and case-sensitive, so "Abc123" and "abc123" count as a
		// mismatch.
		if (newPsw.equals(comfirmNewPsw) == false) {
			confirmPassword.setError(getString(R.string.confirm_password_error));
			confirmPassword.requestFocus();
			return;
		}
		
		// Shown before the request starts; every path through the listener dismisses it, including
		// the detached case.
		LoadDialog.showDialg(getActivity(), "系统正在处理您的请求...");
		RequestHelper.getInstance().repass(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), oldPsw, newPsw, 
				new AgentRequestListener() {
			
			@Override
			public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
				 LogUtils.i("appId4 = " + appId + "; kid =" + kid + "; state = " + state + "; resultString =" + resultString);
				 // The result can arrive after the fragment has been detached, so UI work other
				 // than dismissing the dialog is skipped then.
				 if (getActivity() == null) {
					 handler.post(new Runnable() {
						public void run() {
							LoadDialog.dismissDialog();
						}
					 });
					 return false;
				 }
				 handler.post(new Runnable() {
					public void run() {
						LoadDialog.dismissDialog();
						// A body is parsed only when state is 0 and the text is non-empty. Any
						// other state, or an empty reply, is reported as a slow network.
						if (state == 0 && !TextUtils.isEmpty(resultString)) {
							JsonStatus jsonStatus = JSON.parseObject(resultString, JsonStatus.class);
							// Only status "0" counts as success; every other status is shown as a
							// wrong old password.
							if (jsonStatus.getStatus().equals("0")) {
								ToastHelper.makeTextShow(getActivity(), R.string.new_password_set_succeed, Toast.LENGTH_SHORT);
								getActivity().finish();
								// Passes the finished host activity to the application's
								// pushOutActivity, so the screen leaves both the window stack and
								// the application's own record.
								BaseApplication.getInstance().pushOutActivity(getActivity());
							} else {
								ToastHelper.makeTextShow(getActivity(), R.string.old_password_error, Toast.LENGTH_SHORT);
							}
						} else {
							ToastHelper.makeTextShowFail(getActivity(), R.string.network_slow, Toast.LENGTH_SHORT);
						}
					}
				});
				return false;
			}
		});
	}
}
