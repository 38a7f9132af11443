/*
 * Shows the activities tab as a short menu of rows, each of which opens another screen.
 * onActivityCreated binds the rows and the top bar. For a visitor it hides everything except the
 * activity information row. For other users it turns the right button into a launcher for the
 * create screen. onClick dispatches on the clicked view's id, and setUnreadActDynamicCount is
 * called from outside to update the unread badge on the dynamic row.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenlatra.kmsg.data.KID;

import com.pelnodor.BaseApplication;
import com.message.ui.Chat;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.TextFontSizeUtil;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.ActListActivity;
import com.dorbelor.pm.views.CreateActivity;
import com.dorbelor.pm.views.MyApplyActListActivity;
import com.dorbelor.pm.views.MyCreateActListActivity;

/**
 * 活动Fragment
 */
public class ActivitiesFragment extends Fragment implements View.OnClickListener {
	LinearLayout activity_information, act_dynamic_activity, my_sign_up_activity, my_launch_activity;
	View line1,line2,line3;
	TextView topbar_title;
	Button rightButton;
	/**
	 * Set in onAttach and used as the Context for the Intents started in onClick, so those clicks
	 * rely on the fragment having been attached.
	 */
	private Activity mActivity = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_activities_layout, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, after onCreateView has returned the layout, so getView() is
		// non-null. The left button is made INVISIBLE rather than GONE, so it still takes up its
		// space in the top bar.
		Button leftButton = (Button) getView()
				.findViewById(R.id.leftButton);
		leftButton.setVisibility(View.INVISIBLE);
		topbar_title = (TextView) getView().findViewById(R.id.topbar_title);
		rightButton = (Button) getView().findViewById(R.id.rightButton);
		
		activity_information = (LinearLayout) getView().findViewById(R.id.activity_information);
		act_dynamic_activity = (LinearLayout) getView().findViewById(R.id.act_dynamic_activity);
		my_sign_up_activity = (LinearLayout) getView().findViewById(R.id.my_sign_up_activity);
		my_launch_activity = (LinearLayout) getView().findViewById(R.id.my_launch_activity);
		// Until this assignment setUnreadActDynamicCount does nothing, because the badge field is
		// still null.
		actDynamicUnReadText = (TextView) getView().findViewById(R.id.unreadmsg);
		
		line1 = getView().findViewById(R.id.line1);
		line2 = getView().findViewById(R.id.line2);
		line3 = getView().findViewById(R.id.line3);
		
		activity_information.setOnClickListener(this);
		act_dynamic_activity.setOnClickListener(this);
		my_sign_up_activity.setOnClickListener(this);
		my_launch_activity.setOnClickListener(this);
		
		// The member title is set first and is overwritten in the visitor branch below.
		topbar_title.setText(getString(R.string.tab_activities));
		
		// In visitor mode only the activity information row stays visible, the three separator
		// lines are hidden, and the right button never gets a listener, so R.id.rightButton cannot
		// reach onClick.
		if (GlobalValue.sIsVisitor) {// 游客登录
			topbar_title.setText(getString(R.string.tab_activities_visitor));
			act_dynamic_activity.setVisibility(View.GONE);
			my_sign_up_activity.setVisibility(View.GONE);
			my_launch_activity.setVisibility(View.GONE);
			
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			
            rightButton.setVisibility(View.INVISIBLE);
		}else{
			//发起活动
	        rightButton.setVisibility(View.VISIBLE);
	        rightButton.setText("发起活动");
	        // Clearing the background leaves only the button text showing.
	        rightButton.setBackgroundDrawable(null);
	        rightButton.setOnClickListener(this);
	        //通用增加右侧按钮的方法
	        TextFontSizeUtil.getInstance().setButtonLayoutParams(rightButton, leftButton);
		}
		
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.activity_information:
			Intent acts = new Intent(mActivity, ActListActivity.class);
			mActivity.startActivity(acts);
			break;
		case R.id.act_dynamic_activity:		//活动动态
			// uid KID类型
			String uid = new KID(BaseApplication.getInstance().getAppId(), 20201643L, (short) 0).toString();
			
			Intent intent = new Intent(mActivity, Chat.class);
			// 通过userid 去获取 username
			String userName = KidGetUserInfoUtil.GetUserName(getActivity(), uid, 0);
			intent.putExtra("userName", userName);
			intent.putExtra("groupId", 0);
			intent.putExtra("kid", uid);
			// This branch starts the chat through the fragment's own startActivity, while the
			// other branches go through mActivity.
			startActivity(intent);
			break;
		case R.id.my_sign_up_activity:
			Intent myActs = new Intent(mActivity, MyApplyActListActivity.class);
			mActivity.startActivity(myActs);
			break;
		case R.id.my_launch_activity:
			Intent myCreatAct = new Intent(mActivity, MyCreateActListActivity.class);
			mActivity.startActivity(myCreatAct);
			break;
		case R.id.rightButton:
			Intent creatAct = new Intent(mActivity, CreateActivity.class);
			mActivity.startActivity(creatAct);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stays null until onActivityCreated looks it up.
	 */
	private TextView actDynamicUnReadText;
	
	/**
	 * Hides the badge for zero or negative counts and caps the text at "99+". For example, 0 or -3
	 * hides it, 42 shows "42", and 100 shows "99+".
	 */
	public void setUnreadActDynamicCount(int unreadActDynamicCount) {
		if(actDynamicUnReadText != null) {
			if(unreadActDynamicCount <= 0) {
				actDynamicUnReadText.setVisibility(View.GONE);
			} else {
				actDynamicUnReadText.setVisibility(View.VISIBLE);
				if(unreadActDynamicCount > 99) {
					actDynamicUnReadText.setText("99+");
				} else {
					actDynamicUnReadText.setText(String.valueOf(unreadActDynamicCount));
				}
			}
		}
	}

}
