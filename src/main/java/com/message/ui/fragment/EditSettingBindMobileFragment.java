/*
 * Settings page that shows whether the account has a bound phone number and offers bind, change or
 * unbind. onResume reads the UserInfo again each time the page comes back into view, so the layout
 * updates after a binding done on another screen. The bind/change button opens
 * UserInfoDetailsActivity with userinfo_index 7 in both states. The unbind button sends the user
 * id, session key and bound number through RequestHelper and handles the result on the Handler
 * made in onActivityCreated.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;

public class EditSettingBindMobileFragment extends Fragment implements View.OnClickListener{
	private LinearLayout bindedMobileLayout;
	private Button btn_bind_mobile;
	private Button btn_unbind_mobile;
	private TextView unbind_mobile_tag;
	private TextView binded_mobile_phone;
	private TextView bind_mobile_label;
	/**
	 * Refreshed in onResume; onClick reads the bound number from this copy.
	 */
	private UserInfo mUserInfo;
	private Handler handler;
	private ImageView bindMobileImageview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingbindmobile_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindMobileImageview = (ImageView) getView().findViewById(R.id.bind_mobile_imageview);
		bindedMobileLayout = (LinearLayout) getView()
				.findViewById(R.id.binded_mobile_phone_layout);
		unbind_mobile_tag = (TextView) getView().findViewById(R.id.unbind_mobile_tag);
		bind_mobile_label = (TextView) getView().findViewById(R.id.bind_mobile_label);
		binded_mobile_phone = (TextView) getView().findViewById(R.id.binded_mobile_phone);
		btn_bind_mobile = (Button) getView().findViewById(R.id.btn_bind_mobile);
		btn_unbind_mobile = (Button) getView().findViewById(R.id.btn_unbind_mobile);
		btn_bind_mobile.setOnClickListener(this);
		btn_unbind_mobile.setOnClickListener(this);
		handler = new Handler();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mUserInfo = BaseApplication.getInstance().getUserInfo();
		// With no UserInfo every view keeps its layout default.
		if(mUserInfo != null){
			// Unbound: the label and button get the bind texts, and the unbind button and the
			// number row are hidden.
			if(TextUtils.isEmpty(mUserInfo.getBindPhone())){
				bind_mobile_label.setText(R.string.setting_bindmobile_label);
				btn_bind_mobile.setText(R.string.setting_bindmobile);
				btn_unbind_mobile.setVisibility(View.GONE);
				bindedMobileLayout.setVisibility(View.GONE);
			}else{
				// Bound: shows the number, switches the label, button text, button background and
				// image to the change state, and hides unbind_mobile_tag, which is only touched
				// here.
				binded_mobile_phone.setText(mUserInfo.getBindPhone());
				bind_mobile_label.setText(R.string.setting_changemobile_lbel);
				btn_bind_mobile.setText(R.string.setting_changemobile);
				btn_bind_mobile.setBackgroundResource(R.drawable.btn_change_mobile);
				bindMobileImageview.setImageResource(R.drawable.image_binded_mobile);
				bindedMobileLayout.setVisibility(View.VISIBLE);
				btn_unbind_mobile.setVisibility(View.VISIBLE);
				unbind_mobile_tag.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_bind_mobile:
				Intent bindmobileIntent = new Intent(getActivity(), UserInfoDetailsActivity.class);
				// The same index 7 is sent whether the button reads bind or change.
				bindmobileIntent.putExtra("userinfo_index", 7);
				startActivity(bindmobileIntent);
				BaseApplication.getInstance().pushInActivity(getActivity());
				break;
			case R.id.btn_unbind_mobile:
				// The click does nothing when there is no user or no bound number, so no request
				// goes out with an empty number.
				if(mUserInfo != null && !TextUtils.isEmpty(mUserInfo.getBindPhone())){
					RequestHelper.getInstance().unbindMobile(BaseApplication.getUserId_2(),
							BaseApplication.getInstance().getSessionKey(), mUserInfo.getBindPhone(), new AgentRequestListener() {
						
						@Override
						public boolean AgentRequestResultCome(int appId4, String kid, final int state, String resultString) {
							LogUtils.i(resultString);
							// Posting moves the result handling onto the handler's thread, where
							// the toasts and finish can run.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// On success the local bound number is cleared even if the
									// fragment is detached when the result arrives.
									if (state == 0) {
										BaseApplication.getInstance().getUserInfo().setBindPhone("");
									}
									if (getActivity() != null) {
										if(state == 0){
											ToastHelper.makeTextShow(getActivity(), "手机解除绑定成功.", Toast.LENGTH_SHORT);
											// The activity is finished only on success, so after a
											// failure the user stays on this page.
											getActivity().finish();
										}else{
											ToastHelper.makeTextShowFail(getActivity(), "手机解除绑定失败.", Toast.LENGTH_SHORT);
										}
									}
								}
							});
							// Returns false, as every listener in these fragments does.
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
