/*
 * Runs the login sequence. An HTTP login request comes first, and the returned status then leads
 * to the detail form, a prompt, or a second login to a communication layer through LoginUtil using
 * the auth code from the first response. LoginInfact drives the first step and calls
 * LoginCommunication for the second, and both store their results in GlobalValue's static fields.
 */
package com.dorbelor.pm.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.MainActivity;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;
import com.dorbelor.pm.activity.RegisterFillDetailActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;

import org.json.JSONObject;

public class LoginLogic {
	  /**
	   * isShowDialog is passed to the request. The password is used only here, while account is
	   * also saved and reused for the second login.
	   */
	  public void LoginInfact(final String account, String password,
				final Activity fromActivity, boolean isShowDialog) {
			final LoginUtil loginUtil = LoginUtil.getInstance();
			HttpAdapter mHttpAdapter = new HttpAdapter(fromActivity,
					new IConnectListener() {

						@Override
						public void onStart(THttpRequest request) {

						}

						@Override
						public void onFinish(THttpRequest request,
								IResponse response) {
							// Only a non-null response of type 2 is handled, and it is cast to a
							// JSONObject. Any other response leaves state and screen unchanged.
							if (response != null
									&& response.getResponseType() == 2) {
								BaseApplication.getInstance().putAccounts(account); // save the account.
								final JSONObject json = (JSONObject) response
										.getResponse();
								RqRegistVtinfo info = HttpDataPaser
										.paserLoginVtinfo(json);
								GlobalValue.sRegistVtinfo = info;
								LogUtils.e(GlobalValue.sRegistVtinfo.toString());
								
								GlobalValue.sIsVisitor = false;
								// Visitor mode ends on any handled response. The blacklist flag
								// follows the parsed status, so vstatus -2 sets it true.
								GlobalValue.sIsBlacklist = (GlobalValue.sRegistVtinfo.vstatus == GlobalValue.STATE_BLACKLIST);
								
								// Status 0 opens the detail form, -2 sets vnum to "0" and stays on
								// the current screen, -1 asks the user to complete their details,
								// and -3 or any other value proceeds to LoginCommunication.
								if (info.vstatus == GlobalValue.STATE_REGIST) {
									// 未填写信息
									Intent intent = new Intent(fromActivity,
											RegisterFillDetailActivity.class);
									fromActivity.startActivity(intent);
								} else if (info.vstatus == GlobalValue.STATE_BLACKLIST)
				                {                
				                    // 黑名单
				                    GlobalValue.sRegistVtinfo.vnum="0";
				                }
								else if (info.vstatus == GlobalValue.STATE_INFO_INCOMPLETE) {  //警告：信息不完整
								
				                    // 信息不完整
				                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(fromActivity);
				                    builder.setTitle(R.string.dialog_tips)
				                            .setMessage("请先完善个人信息！")
				                            .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

				                                @Override
				                                public void onClick(DialogInterface dialog, int which) {
				                                    dialog.dismiss();
				                                    Intent intent = new Intent(fromActivity, RegisterFillDetailActivity.class);
				                                    intent.putExtra("account", GlobalValue.sRegistVtinfo.uname);
				                                    fromActivity.startActivity(intent);
				                                    fromActivity.finish();
				                                }

				                            });
				                    builder.create();
								}else if(info.vstatus == GlobalValue.STATE_INFO_INCOMPLETE_2){
									// Closing the loading dialog here lets LoginCommunication's
									// own dialog appear, since LoadDialog ignores a show request
									// while a dialog is already showing.
									LoadDialog.dismissDialog();
									LoginCommunication(loginUtil, fromActivity, account, GlobalValue.sRegistVtinfo.authCode);
								} else {
									// 可登录
									LoginCommunication(loginUtil, fromActivity, account, GlobalValue.sRegistVtinfo.authCode);
								}								
							}
						}

						@Override
						public void onException(THttpRequest request, int error) {

							// Any network error closes the loading dialog, and callers other than
							// LoginActivity are sent back to it and finished.
							LoadDialog.dismissDialog();
							if (! (fromActivity instanceof LoginActivity)) { // 其他界面
				        		Intent callnIntent = new Intent(fromActivity, LoginActivity.class);
				        		fromActivity.startActivity(callnIntent);
				        		fromActivity.finish();
				        	}	
						}
					});
			mHttpAdapter.reqLogin(account, password, isShowDialog);
		}
	  
	  public void  LoginCommunication(LoginUtil loginUtil, final Activity fromActivity, 
			  final String account,final String code){
		  
		    // Without an auth code the user enters the main screen as a visitor. The flags are
		    // reset, vnum becomes "0", and the current activity is pushed to the application
		    // instead of being finished.
		    if(code == null || code.equals("")){
		    	GlobalValue.sIsVisitor = true; 
				GlobalValue.sIsBlacklist = false;
				GlobalValue.sRegistVtinfo.vnum="0";
				Intent intent = new Intent(fromActivity, MainActivity.class);
				fromActivity.startActivity(intent);
				BaseApplication.getInstance().pushInActivity(fromActivity);
				ToastHelper.makeTextShow(fromActivity, "您的账号未通过审核,暂以游客身份登录.", Toast.LENGTH_LONG);
				return;
		    }
		    LoadDialog.showDialg(fromActivity, "正在登录通讯层...");
			// The handler's what code reports the result. A code of 0 opens the main screen and
			// finishes the current activity, while any other code is only logged and leaves the
			// user on the current screen.
			loginUtil.Login(fromActivity, account, GlobalValue.sRegistVtinfo.authCode,
	    			new Handler() {
	    				@Override
	    				public void handleMessage(Message msg) {
	    					super.handleMessage(msg);
	    					Log.i("LoginActivity", "msg.what=" + msg.what);
							LoadDialog.dismissDialog();
							// 0 means the login succeeded
							if (msg.what == 0) {
								Log.i("LoginActivity", "login ok!");
								
								Intent intent = new Intent(fromActivity, MainActivity.class);
				        		fromActivity.startActivity(intent);
				        		fromActivity.finish();
								
							} else {
								Log.e("LoginActivity", "login Failed");
							}
	    				}
	    			});
	  }
}
