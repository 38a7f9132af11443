/*
 * Edits the user's signature with a 50-character limit and a live count of the characters left.
 * The field starts from the signature cached in BaseApplication. A TextWatcher trims any overflow
 * and updates the counter. undate sends the text through RequestHelper. On success it writes the
 * text into the cached UserInfo and finishes the host activity. The reply comes in on a listener
 * and posts its work to a Handler created in onActivityCreated.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditUserSignatureFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfosignature_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		
		signatureEditText = (EditText)getView().findViewById(R.id.edit_userinfosignature);
		signatureSize = (TextView)getView().findViewById(R.id.edit_userinfosignature_size);
		// Starts at the full limit; it stays there when no signature is cached, because the field
		// is left empty.
		signatureSize.setText(String.valueOf(maxLen));
		
		userinfo = BaseApplication.getInstance().getUserInfo();
		if (userinfo == null || userinfo.getSignature() == null) {
		} else {
			signatureEditText.setText(userinfo.getSignature());
			// The text is set before the watcher is added, so the watcher does not fire for it and
			// the count is set here instead. A 12-character signature shows 38.
			signatureSize.setText(String.valueOf(maxLen - userinfo.getSignature().length()));
		}
		
		signatureEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Editable editable = signatureEditText.getText();
				int len = editable.length();
				// When a paste pushes the text past the limit, only the first 50 characters are
				// kept. That setText runs this method again with length 50, and the else branch
				// then shows 0.
				if (len > maxLen) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					String newStr = str.substring(0, maxLen);
					signatureEditText.setText(newStr);
					editable = signatureEditText.getText();
					
					int newLen = editable.length();
					// The cursor goes back to where it was, clamped to the new end. For example, a
					// cursor at 60 in a 60-character paste lands at 50.
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					Selection.setSelection(editable, selEndIndex);
				} else {
					signatureSize.setText(String.valueOf(maxLen-len));
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
	}
	
	private UserInfo userinfo;
	private EditText signatureEditText;
	/**
	 * Counts chars as String.length does, so each UTF-16 unit uses one place of the limit.
	 */
	private int maxLen=50;
	private TextView signatureSize;
	private Handler handler;
	
	public void undate() {
		// The dialog is dismissed at the end of the posted Runnable on both the success and the
		// failure path.
		LoadDialog.showDialg(getActivity(), "正在更新签名...");
	
		// Captured as final so the cached UserInfo gets exactly the text that was sent, even if
		// the field changes while the request runs.
		final String signature = signatureEditText.getText().toString();
		RequestHelper.getInstance().updateSignature(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), signature, new AgentRequestListener() {
			@Override
			public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (state == 0) {
							LogUtils.i(resultString);
							// The cache is updated only if a UserInfo was loaded in
							// onActivityCreated. SettingFragment's onResume reads this cache, so
							// the new signature shows there without a request.
							if (userinfo != null) {
								userinfo.setSignature(signature);
								BaseApplication.getInstance().setUserInfo(userinfo);
							}
							
							// The reply can come after detaching; the cache is still updated, but
							// finishing and the toast need an activity.
							if (getActivity() != null) {
								getActivity().finish();
								BaseApplication.getInstance().pushOutActivity(getActivity());
							}
						}else {
							if (getActivity() != null) {
								ToastHelper.makeTextShowFail(getActivity(), "更新签名失败，请重试...", Toast.LENGTH_SHORT);
							}
						}
						LoadDialog.dismissDialog();
					}
				});
				return false;
			}
		});
	}
	
}
