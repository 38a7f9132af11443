/*
 * Searches the members of one organization department by a typed keyword. The department id comes
 * in the string extra "dep", and the search field with its Enter-key listener is set up only when
 * extras exist. On Enter the keyboard is hidden and requestOrganizationUserData sends the keyword,
 * user id, session key and department through RequestHelper. The callback parses the JSON reply
 * into a JsonOrganizationStructUserList. On status "0" with at least one user, it opens
 * ContactsNewFriendsActivity with the result list.
 */
package com.dorbelor.pm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.models.JsonOrganizationStructUserList;
import com.message.ui.models.OrganizationStructUser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ClearEditText;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;

import java.util.ArrayList;

public class TeamSearchActivity extends BaseActivity {
	
	private ClearEditText searchEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_team_search_layout);
		
		findViewById(R.id.leftButton).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				TeamSearchActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(TeamSearchActivity.this);
			} 
		});
		
		TextView mTopBarTitle = (TextView) findViewById(R.id.topbar_title);
		mTopBarTitle.setText(R.string.my_team_search);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			// This value is parsed with Long.parseLong only when Enter is pressed, so it must hold
			// a decimal number such as "12" or a NumberFormatException is thrown at that point.
			final String dep = bundle.getString("dep");
			
			searchEditText = (ClearEditText)findViewById(R.id.team_search_edittext);
			searchEditText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the ACTION_DOWN event of Enter counts, so one key press sends one
					// request rather than one for the press and one for the release.
					if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
						((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken() ,InputMethodManager.HIDE_NOT_ALWAYS); 
						requestOrganizationUserData(Long.parseLong(dep));
					}
					// Returning false leaves the key event unconsumed, so the field's own Enter
					// handling still runs.
					return false;
				}
			});
		}
	}
	
	private void requestOrganizationUserData(long dep){
		String search = searchEditText.getText().toString();
		// A null or empty keyword shows a failure toast and sends no request.
		if(TextUtils.isEmpty(search)){
			ToastHelper.makeTextShowFail(this, "请输入搜索内容！！！", Toast.LENGTH_SHORT);
		}else{
			RequestHelper.getInstance().getDetPer(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), search, dep, new RequestCallBack<String>(){
				@Override
				public void onFailure(HttpException error, String msg) {
					// A network failure is only logged; the user sees no feedback.
					LogUtils.i("ExceptionCode : " + error.getExceptionCode() + "; msg : " + msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					LogUtils.i("requestOrganizationUserData : " + responseInfo.result);
					// An empty reply body is ignored without any message.
					if(responseInfo != null && !TextUtils.isEmpty(responseInfo.result)){
						JsonOrganizationStructUserList jsonOrganizationStructUserList =  JSON.parseObject(responseInfo.result,JsonOrganizationStructUserList.class);
						
						// Success is the status string "0"; any other status falls through to the
						// server-message toast below.
						if(jsonOrganizationStructUserList != null && jsonOrganizationStructUserList.getStatus().equals("0")){
							ArrayList<OrganizationStructUser> mOrganizationStructUserList = jsonOrganizationStructUserList.getUserlist();
							if(mOrganizationStructUserList != null && mOrganizationStructUserList.size()>0){
								Intent intent= new Intent(TeamSearchActivity.this,ContactsNewFriendsActivity.class);
								Bundle bundle = new Bundle();
								// The raw ArrayList receives the whole user list as its single
								// element, so "friendinfo_list" carries a one-element list that
								// wraps the result list.
								ArrayList list = new ArrayList();
						        list.add(mOrganizationStructUserList);
								bundle.putParcelableArrayList("friendinfo_list", list);
								// The index 1 is stored as a boxed Integer through
								// putSerializable.
								bundle.putSerializable("friendinfo_index", 1);
								intent.putExtras(bundle);
								TeamSearchActivity.this.startActivity(intent);
								BaseApplication.getInstance().pushInActivity(TeamSearchActivity.this);
							}else{
								CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(TeamSearchActivity.this);
								notUserBuilder.setTitle(R.string.dialog_tips).setMessage(R.string.dialog_notfindteamuser_message).setPositiveButton(R.string.dialog_confirm, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								notUserBuilder.create();
							}
							
						}else if(jsonOrganizationStructUserList != null){
							// A non-"0" status shows the message text the server returned.
							ToastHelper.makeTextShow(TeamSearchActivity.this,jsonOrganizationStructUserList.getMessage(),Toast.LENGTH_SHORT);
						}else{
							// Reached when parsing produced null.
							ToastHelper.makeTextShow(TeamSearchActivity.this,"查找失败",Toast.LENGTH_SHORT);
						}
					}
				}
			});
		}
	}

}
