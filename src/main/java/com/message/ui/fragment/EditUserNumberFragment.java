/*
 * Edits the user's signature: it shows the nickname, avatar and current signature from the
 * application's UserInfo. undate writes the edited text back into that UserInfo through
 * setUserInfo and closes the activity, without sending any network request.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

public class EditUserNumberFragment extends Fragment {

	private EditText numberEditText;
	private UserInfo userinfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfonumber_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageView headIcon = (ImageView) getView().findViewById(R.id.edit_userinfo_number_headIcon);
		TextView nickname = (TextView) getView().findViewById(R.id.edit_userinfo_number_nickname);
		numberEditText = (EditText) getView().findViewById(R.id.edit_userinfo_number);
		userinfo = BaseApplication.getInstance().getUserInfo();
		if (userinfo != null) {
			nickname.setText(userinfo.getNickName());
			// The field named numberEditText holds the signature, not a number.
			numberEditText.setText(userinfo.getSignature());
			String imgURL = userinfo.getIcon();
			// When TextUtil.StartWithHttp rejects the icon value, getHttpPostAPI() is prefixed to
			// it before loading.
			if (!TextUtil.StartWithHttp(imgURL)) {
				imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
			}
			ImageLoader.getInstance().displayImage(imgURL, headIcon, BaseApplication.getInstance().getDisplayImageOptions());
		}
	}

	/**
	 * Saves only locally; getActivity() must be non-null here, because it is called without a
	 * check.
	 */
	public void undate() {
		String number = numberEditText.getText().toString();
		//更改签名
		if (userinfo != null) {
			userinfo.setSignature(number);
			BaseApplication.getInstance().setUserInfo(userinfo);
		}
		getActivity().finish();
		BaseApplication.getInstance().pushOutActivity(getActivity());
	}
}
