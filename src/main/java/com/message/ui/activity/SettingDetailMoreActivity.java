/*
 * Shows the second group of settings screens, indices 7 to 10, taken from the "setting_index"
 * extra. onCreate sets the top bar title and places one fragment in setting_details_layout. For
 * indices 8, 9 and 10 it passes values from the intent into that fragment's newInstance. The top
 * bar button and the back key both finish the activity and call pushOutActivity.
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
import com.message.ui.fragment.EditSettingBindMobileVerifyCodeFragment;
import com.message.ui.fragment.EditSettingChatBackgroundFragment;
import com.message.ui.fragment.EditSettingFontSizeFragment;
import com.message.ui.fragment.EditSettingFriendInfoFragment;
import com.message.ui.models.UserSimpleInfo;
import com.dorbelor.pm.R;

public class SettingDetailMoreActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_setting_details_layout);
		Button leftButton = (Button)findViewById(R.id.leftButton);
		TextView topbar_title = (TextView)findViewById(com.ericssonlabs.R.id.topbar_title);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingDetailMoreActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(SettingDetailMoreActivity.this);
			}
		});
		// The default of 1 matches none of the branches. An intent without the extra therefore
		// gets an empty container and the layout's own title.
		int setting_index = getIntent().getIntExtra("setting_index", 1);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(setting_index == 7){//字号
			topbar_title.setText(R.string.setting_fontsize);
			EditSettingFontSizeFragment fragmentEditSettingBFontSize = new EditSettingFontSizeFragment();
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingBFontSize, "Fragment");
		}else if(setting_index == 8){//手机号验证码界面
			// getStringExtra gives null when the key is absent, and that null goes straight to
			// newInstance.
			String mobilephonenumber = getIntent().getStringExtra("setting_index_eight_mobilephonenumber");
			topbar_title.setText(R.string.setting_bindmobile_verifycode);
			EditSettingBindMobileVerifyCodeFragment fragmentEditSettingBindMobileVerifyCode = EditSettingBindMobileVerifyCodeFragment.newInstance(mobilephonenumber);
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingBindMobileVerifyCode, "Fragment");
		}else if(setting_index == 9){//好友设置界面
			topbar_title.setText(R.string.setting_friendinfo);
			// The cast expects a serialized UserSimpleInfo under "friendinfo_key". An absent key
			// yields null, which is handed on as it is.
			UserSimpleInfo userSimpleInfo = (UserSimpleInfo)getIntent().getSerializableExtra("friendinfo_key");
			EditSettingFriendInfoFragment fragmentEditSettingFriendInfo = EditSettingFriendInfoFragment.newInstance(userSimpleInfo);
			transaction.replace(R.id.setting_details_layout, fragmentEditSettingFriendInfo, "Fragment");
		}
		else if(setting_index == 10){//聊天背景设置界面
			topbar_title.setText(R.string.chat_background_choose_wallpaper);
			// These defaults apply only when the intent has no extras at all: group id 0 and an
			// empty kid. If extras exist but lack "kid", Bundle.getString returns null, so kid
			// becomes null rather than empty.
			int groupId = 0;
			String kid = "";
			Bundle bundle = getIntent().getExtras();
			if(bundle!=null){
				 groupId = bundle.getInt("contactGroupId", 0);
				 kid = bundle.getString("kid");
			}
			EditSettingChatBackgroundFragment fragmentSettingChatBackground = EditSettingChatBackgroundFragment.newInstance(groupId,kid);
			transaction.replace(R.id.setting_details_layout, fragmentSettingChatBackground, "Fragment");
		}
		// The commit runs whatever the index was, even when no branch added a fragment.
		transaction.commit();
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Same handling as the top bar button. Only the first press is acted on and consumed with
        // true; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {   	
        	SettingDetailMoreActivity.this.finish();
			BaseApplication.getInstance().pushOutActivity(SettingDetailMoreActivity.this);
            return true;  
        }  
        else {  
            return false;  
        }    
    }  
}
