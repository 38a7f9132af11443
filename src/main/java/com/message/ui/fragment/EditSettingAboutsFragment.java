/*
 * Settings "about" page that shows the app version and has two clickable rows. The feedback row
 * opens UserInfoDetailsActivity with userinfo_index 6 and registers the new activity with
 * BaseApplication. The version row asks UpgradeUtils to check for an update. Both click listeners
 * are attached in onActivityCreated.
 */
package com.message.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.utils.AppUtils;
import com.message.ui.utils.UpgradeUtils;
import com.dorbelor.pm.R;

public class EditSettingAboutsFragment extends Fragment implements View.OnClickListener{
	private LinearLayout versionUpdateLayout;
	private LinearLayout feedbackLayout;
	private TextView versionText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingabouts_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		versionUpdateLayout = (LinearLayout) getView().findViewById(R.id.setting_version_update_layout);
		feedbackLayout = (LinearLayout) getView().findViewById(R.id.setting_feedback_layout);
		versionText = (TextView) getView().findViewById(R.id.setting_version);
		
		String versionStr = AppUtils.getAppVersionName(BaseApplication.getInstance());
		// An empty version name leaves the text the layout sets.
		if(!TextUtils.isEmpty(versionStr)){
			versionText.setText(versionStr);
		}
		
		versionUpdateLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.setting_feedback_layout:
				Intent feedbackIntent = new Intent(getActivity(), UserInfoDetailsActivity.class);
				// Index 6 is what this row passes; the bind-mobile screen passes 7 to the same
				// activity.
				feedbackIntent.putExtra("userinfo_index", 6);
				startActivity(feedbackIntent);
				BaseApplication.getInstance().pushInActivity(getActivity());
				break;
			case R.id.setting_version_update_layout:
				// Falls through to default, whose break does nothing more.
				UpgradeUtils.getInstance().checkHttpUpdate(getActivity(), true);
			default:
				break;
		}
	}
}
