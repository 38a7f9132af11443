/*
 * Collects free-text feedback with a 400-character cap and sends it to the server when the host
 * calls undate. A TextWatcher keeps the remaining-character counter up to date, cuts overlong text
 * back to the cap and restores the caret. undate shows a loading dialog and sends the user id,
 * session key and text through RequestHelper.sendFeedBack. After any server reply it finishes the
 * activity and passes it to pushOutActivity; a success toast appears only for status "0".
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.JsonStatus;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditUserFeedbackFragment extends Fragment {

	private EditText feedbackEditText;
	private TextView feedbackSize;
	/**
	 * Shared by the counter and the truncation, so both use the same limit.
	 */
	private int maxLen = 400;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingfeedback_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		feedbackEditText = (EditText) getView().findViewById(R.id.edit_userinfofeedback);
		feedbackSize = (TextView) getView().findViewById(R.id.edit_userinfofeedback_size);
		// The field starts empty, so the counter starts at the full 400.
		feedbackSize.setText(String.valueOf(maxLen));
		feedbackEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Editable editable = feedbackEditText.getText();
		        // The length is read from the EditText itself rather than from s.
		        int len = editable.length();

		        // E.g. pasting up to 405 characters cuts the text to its first 400; setText fires
		        // this watcher again with 400, and the else branch then sets the counter to 0.
		        if (len > maxLen) {
		            // Saved before setText, because replacing the text moves the caret.
		            int selEndIndex = Selection.getSelectionEnd(editable);
		            
		            String str = editable.toString();
		            String newStr = str.substring(0,maxLen);
		            feedbackEditText.setText(newStr);
		            editable = feedbackEditText.getText();
		            
		            int newLen = editable.length();
		            // Clamps the caret to the new end, e.g. a saved end of 405 becomes 400.
		            if (selEndIndex > newLen) {
		                selEndIndex = editable.length();
		            }
		            
		            Selection.setSelection(editable, selEndIndex);
		        }else{
		        	feedbackSize.setText(String.valueOf(maxLen - len));
		        }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	public void undate() {
		if(getActivity() != null){
			final String feedback = feedbackEditText.getText().toString();
			// Empty text is not sent; a hint toast is shown instead.
			if (!TextUtils.isEmpty(feedback)) {
				com.dorbelor.pm.utils.LoadDialog.showDialg(getActivity(),"正在提交...");
				RequestHelper.getInstance().sendFeedBack(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), feedback, new RequestCallBack<String>() {
	
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i("reply: " + responseInfo.result);	
							// The response is only handled while the fragment is still attached to
							// an activity.
							if(getActivity() != null)
							{
							if(!TextUtils.isEmpty(responseInfo.result)){
								JsonStatus jsonStatus = JSON.parseObject(responseInfo.result, JsonStatus.class);
								// Only status "0" shows the success toast; the activity is
								// finished whatever the status.
								if(jsonStatus != null && jsonStatus.getStatus().equals("0")){
									ToastHelper.makeTextShow(getActivity(), R.string.userinfo_feedback_success,Toast.LENGTH_SHORT);
								}
							}
								getActivity().finish();
								BaseApplication.getInstance().pushOutActivity(getActivity());
							}
							// The loading dialog is dismissed even when the fragment has already
							// been detached.
							com.dorbelor.pm.utils.LoadDialog.dismissDialog();
						}
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i(msg);
						// On failure the activity is also closed, with no error message shown to
						// the user.
						com.dorbelor.pm.utils.LoadDialog.dismissDialog();
						if(getActivity() != null)
						{
							getActivity().finish();
							BaseApplication.getInstance().pushOutActivity(getActivity());
						}
					}
				});
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.userinfo_feedback_label), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
