/*
 * Lets the user find people to add as friends, either by typing a search term and pressing Enter
 * or by scanning a QR code. Enter hides the keyboard and calls undate, which shows a loading
 * dialog and sends a name search through RequestHelper with a listener. That listener posts its
 * work to the fragment's Handler, where it closes the dialog and then opens
 * ContactsNewFriendsActivity with the matched users, builds a not-found dialog, or shows a failure
 * toast. A scan launches CaptureActivity for a result, and onActivityResult passes the extras of a
 * successful scan on to QRCodeResultActivity.
 */
package com.message.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.QRCodeResultActivity;
import com.message.ui.models.JsonUserSimpleInfo;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

/**
 * 添加好友
 */
public class EditUserAddFriendsFragment extends Fragment {
	
	/**
	 * Host activity saved in onAttach; onActivityResult uses it rather than getActivity().
	 */
	private Activity mActivity;
	private EditText searchEditText;
	/**
	 * Built on the first search and kept for later calls; its callback parses a single
	 * JsonUserSimpleInfo rather than a list.
	 */
	private AgentRequestListener mAccoutAgentRequestListener;	
	/**
	 * Replaced by a new listener on every search, so each callback captures the search text of the
	 * call that created it.
	 */
	private AgentRequestListener mNameAgentRequestListener;
	
	/**
	 * Created along with the fragment; request callbacks post their UI work through it instead of
	 * touching views from the callback's own thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfoaddfriends_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// The fragment's view exists only after onCreateView, so the views are looked up here.
		searchEditText = (EditText)getView().findViewById(R.id.userinfo_addfriends_search_edittext);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of Enter starts a search, so one key press, which delivers
				// both a down and an up event, sends one request rather than two.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    
		            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			        undate();
				}
				// Returning false leaves the key event unconsumed, so the EditText still applies
				// its default handling.
				return false;
			}
		});
		
		getView().findViewById(R.id.add_friend_by_sweep).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
				// Request code 0; onActivityResult does not check it and treats any OK result as a
				// finished scan.
				startActivityForResult(openCameraIntent, 0);
				BaseApplication.getInstance().pushInActivity(getActivity());
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed scan does nothing; only RESULT_OK copies the result extras into
		// the QRCodeResultActivity intent.
		if (resultCode==Activity.RESULT_OK) {
			Bundle bundle=data.getExtras();
			Intent intent = new Intent(mActivity, QRCodeResultActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(mActivity);
		}

	}
	
	/**
	 * Does nothing while the fragment is detached. An empty search box shows a toast and sends no
	 * request; any other text shows the loading dialog and starts a name search whose result
	 * arrives in mNameAgentRequestListener.
	 */
	public void undate(){
		
		if (getActivity() != null) {
			final String search = searchEditText.getText().toString();
			if (TextUtils.isEmpty(search)) {
				ToastHelper.makeTextShowFail(getActivity(), "请输入搜索内容！！！", Toast.LENGTH_SHORT);
			} else {
				
				if (mAccoutAgentRequestListener == null) {
					mAccoutAgentRequestListener = new AgentRequestListener() {					
						@Override
						public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
							
							if (getActivity() != null) {
								// The result can arrive off the UI thread, so dialog and activity
								// work is posted to the handler.
								handler.post(new Runnable() {
									@Override
									public void run() {
										LoadDialog.dismissDialog();
										
										// Both a zero state and a non-empty body are needed;
										// anything else ends in the failure toast.
										if (state==0 && !TextUtils.isEmpty(resultString)) {									
											LogUtils.i(resultString);
											JsonUserSimpleInfo mJsonUserSimpleInfo = JSON.parseObject(resultString, JsonUserSimpleInfo.class);
											// A parsed response with status "0" counts as a found
											// user.
											if (mJsonUserSimpleInfo!=null && mJsonUserSimpleInfo.getStatus().equals("0")) {
												UserSimpleInfo mUserSimpleInfo = mJsonUserSimpleInfo.getUsersimpleinfo();
												ArrayList<UserSimpleInfo> mUserSimpleInfoList = new ArrayList<UserSimpleInfo>();
												mUserSimpleInfoList.add(mUserSimpleInfo);
												
												Intent intent = new Intent(getActivity(), ContactsNewFriendsActivity.class);
												Bundle bundle = new Bundle();
												// The user list is wrapped as the only element of an
												// outer list, so the "friendinfo_list" extra holds
												// one entry whose value is the list of matches.
												ArrayList mUserSimpleInfoList_Temp = new ArrayList();
												mUserSimpleInfoList_Temp.add(mUserSimpleInfoList);
												bundle.putParcelableArrayList("friendinfo_list", mUserSimpleInfoList_Temp);
												bundle.putSerializable("friendinfo_index", 1);
												intent.putExtras(bundle);
												startActivity(intent);
												BaseApplication.getInstance().pushInActivity(getActivity());
											} else {									
												CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(getActivity());
												notUserBuilder.setTitle(R.string.dialog_tips)
														   .setMessage(R.string.dialog_notfinduser_message)
										     	 		   .setPositiveButton(R.string.dialog_confirm,new DialogInterface.OnClickListener() {									
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																
															}
														});
												// When the response parsed, its message replaces the
												// default not-found text set in the chain above.
												if (mJsonUserSimpleInfo!=null) {
													notUserBuilder.setMessage(mJsonUserSimpleInfo.getMessage());
												} else {
													notUserBuilder.setMessage(R.string.dialog_notfinduser_message);
												}
												notUserBuilder.create();
											}
										} else {
											ToastHelper.makeTextShowFail(getActivity(), "查找好友失败...", Toast.LENGTH_SHORT);
										}
									}
								});
							}
							return false;
						}
					};
				}
				// Rebuilt on each call so the callback can pass along this call's search text.
				mNameAgentRequestListener = new AgentRequestListener() {					
					@Override
					public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
						
						if (getActivity() != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									LoadDialog.dismissDialog();
									
									if (state==0 && !TextUtils.isEmpty(resultString)) {									
										LogUtils.i(resultString);
										JsonUserSimpleInfoList mJsonUserSimpleInfoList = JSON.parseObject(resultString, JsonUserSimpleInfoList.class);
										if (mJsonUserSimpleInfoList!=null && mJsonUserSimpleInfoList.getStatus().equals("0")) {
											ArrayList<UserSimpleInfo> mUserSimpleInfoList = mJsonUserSimpleInfoList.getUserlist();
											// A null or empty user list is handled like a non-zero
											// status, with the not-found dialog.
											if (mUserSimpleInfoList != null && mUserSimpleInfoList.size()>0) {
												
												Intent intent = new Intent(getActivity(), ContactsNewFriendsActivity.class);
												Bundle bundle = new Bundle();
												ArrayList mUserSimpleInfoList_Temp = new ArrayList();
												mUserSimpleInfoList_Temp.add(mUserSimpleInfoList);
												bundle.putParcelableArrayList("friendinfo_list", mUserSimpleInfoList_Temp);
												// The typed search text goes with the results under
												// its own key, next to the same list wrapping and
												// index 1 used for a single user.
												bundle.putSerializable("friendinfo_index_one_stranger_search", search);
												bundle.putSerializable("friendinfo_index", 1);
												intent.putExtras(bundle);
												startActivity(intent);
												BaseApplication.getInstance().pushInActivity(getActivity());
											} else {									
												CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(getActivity());
												notUserBuilder.setTitle(R.string.dialog_tips)
														   .setMessage(R.string.dialog_notfinduser_message)
										     	 		   .setPositiveButton(R.string.dialog_confirm,new DialogInterface.OnClickListener() {									
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
																
															}
														});
												notUserBuilder.create();
											}
										} else {									
											CustomAlertDialog.Builder notUserBuilder = new CustomAlertDialog.Builder(getActivity());
											notUserBuilder.setTitle(R.string.dialog_tips)
													   .setMessage(R.string.dialog_notfinduser_message)
									     	 		   .setPositiveButton(R.string.dialog_confirm,new DialogInterface.OnClickListener() {									
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															
														}
													});
											notUserBuilder.create();
										}
									} else {
										ToastHelper.makeTextShowFail(getActivity(), "查找好友失败...", Toast.LENGTH_SHORT);
									}
								}
							});
						}
						return false;
					}
				};
								    		
				// Shown before the request is sent; every path of the callback dismisses it first.
				if (getActivity() != null) {
					LoadDialog.showDialg(getActivity(), "正在为你查询...");
				}
				
				// Sends the user id and session key held by the application, the search text, the
				// fixed values 1 and 20, and the listener that handles the reply.
				RequestHelper.getInstance().getUserInfoName(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), 
													        search, 1, 20, mNameAgentRequestListener);
			}
		}	
	}

}
