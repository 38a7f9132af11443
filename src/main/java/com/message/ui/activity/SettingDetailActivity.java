/*
 * Shows one settings screen chosen by the integer extra "setting_index". onCreate inflates a
 * shared details layout, sets the top bar title for that choice and puts the matching fragment
 * into the setting_details_layout container in one transaction. The top bar button and the
 * hardware back key both finish the activity and then report it to the application object through
 * pushOutActivity.
 */
package com.message.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.fragment.EditSettingAboutsFragment;
import com.message.ui.fragment.EditSettingBindMobileFragment;
import com.message.ui.fragment.EditSettingCommonFragment;
import com.message.ui.fragment.EditSettingNotificationFragment;
import com.message.ui.fragment.EditSettingPrivacyFragment;
import com.message.ui.fragment.EditSettingSecurityFragment;
import com.dorbelor.pm.R;

public class SettingDetailActivity extends BaseActivity {

	/**
	 * Only the field for the chosen index is assigned in onCreate; the other fragment fields stay
	 * null.
	 */
	private EditSettingNotificationFragment fragmentEditSettingNotification;
	
	private EditSettingSecurityFragment fragmentEditSettingSecurity;
	
	private EditSettingCommonFragment fragmentEditSettingCommon;
	
	private EditSettingPrivacyFragment fragmentEditSettingPrivacy;
	
	private EditSettingBindMobileFragment fragmentEditSettingBindMobile;
	
	private EditSettingAboutsFragment fragmentEditSettingAbouts;
	
	private Button leftButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_setting_details_layout);
		leftButton = (Button)findViewById(R.id.leftButton);
		TextView topbar_title = (TextView)findViewById(com.ericssonlabs.R.id.topbar_title);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingDetailActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(SettingDetailActivity.this);
			}
		});
		// A missing extra falls back to 1, the notification screen. Values 1 to 6 each pick one
		// fragment. Any other value matches no branch, so the title keeps its layout text and the
		// commit adds nothing.
		int setting_index = getIntent().getIntExtra("setting_index", 1);
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(setting_index == 1){
			topbar_title.setText(R.string.setting_notification);
			fragmentEditSettingNotification = new EditSettingNotificationFragment();
			// replace removes whatever already sits in the container, so a recreated activity ends
			// up with one fresh fragment rather than two. Every branch uses the same tag
			// "Fragment".
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingNotification, "Fragment");
		}else if(setting_index == 2){
			topbar_title.setText(R.string.setting_security);
			fragmentEditSettingSecurity = new EditSettingSecurityFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingSecurity, "Fragment");
		}else if(setting_index == 3){
			topbar_title.setText(R.string.setting_common);
			fragmentEditSettingCommon = new EditSettingCommonFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingCommon, "Fragment");
		}else if(setting_index == 4){
			topbar_title.setText(R.string.setting_privacy);
			fragmentEditSettingPrivacy = new EditSettingPrivacyFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingPrivacy, "Fragment");
		}else if(setting_index == 5){
			topbar_title.setText(R.string.setting_bindmobile);
			fragmentEditSettingBindMobile = new EditSettingBindMobileFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingBindMobile, "Fragment");
		}
		else if(setting_index == 6){
			topbar_title.setText(R.string.abouts);
			fragmentEditSettingAbouts = new EditSettingAboutsFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingAbouts, "Fragment");
		}
		
		
		// The commit runs once, after the branch, and no back stack entry is added, so back closes
		// the activity instead of popping a fragment.
		transaction.commit();
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first press is handled (repeat count 0), and it is consumed by returning true.
        // Every other key returns false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {   	
        	SettingDetailActivity.this.finish();
			BaseApplication.getInstance().pushOutActivity(SettingDetailActivity.this);
            return true;  
        }  
        else {  
            return false;  
        }    
    }  

}
