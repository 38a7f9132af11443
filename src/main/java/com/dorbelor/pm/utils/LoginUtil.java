/*
 * Runs a user login against the shared kmsg connection object and reports the outcome to the
 * caller's Handler. Login stores the credentials and builds and registers the ConnectListener
 * through InitLogin when none exists. It then takes HaveLogin if the connection state is already
 * 5, or LoginServer otherwise, which connects, verifies the app or sends the user login depending
 * on state. Results arrive later on the listener: failures go to mHandler, which dismisses
 * LoadDialog and shows a toast, while success saves the session into BaseApplication, detaches the
 * listener and sends message 0 to the caller's handler.
 */
package com.dorbelor.pm.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.utils.ZLog;

import com.pelnodor.BaseApplication;
import com.pelnodor.ImecService;
import com.lidroid.xutils.util.LogUtils;
import com.message.kmsg.ConnectKMsgObject;
import com.message.net.ConnectListener;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.ToastUtil;

import java.util.List;

import org.json.JSONObject;

public class LoginUtil {
	private static LoginUtil loginUtil = null;
	private String TAG = "LoginUtil";
	private String userKid;
	private String authText;
	private String userName;
	private String userPass;
	private KID verifyKid;
	private SharedPreferences sharedPreferences;
	/**
	 * 消息回执
	 */
	ConnectListener connectListener;
	private ConnectKMsgObject kmsgObject;
	private ZLog zlog;
	private Handler callBackHandler;
	private static boolean b_init = false;
	Context context = null;

	/**
	 * Lazily creates the single instance on first call; all callers share its fields, so a second
	 * Login replaces the context, credentials and callback handler of the first.
	 */
	public static LoginUtil getInstance() {
		if (loginUtil == null) {
			loginUtil = new LoginUtil();
		}
		return loginUtil;
	}

	public void Login(Context context, String account, String password,
			Handler callBackHandler) {
		// The listener is nulled after a successful login, so the first Login after a success runs
		// InitLogin again and registers a fresh listener.
		if (connectListener == null) {
			InitLogin();
		}
		this.userName = account;
		this.userPass = password;
		// commit writes the account synchronously, so it is persisted before any connection step
		// starts.
		SharedPreferences.Editor edit = BaseApplication.getInstance()
				.getSharedPreferences().edit();
		edit.putString("userinfo_account", userName);
		edit.commit();
		this.context = context;
		this.callBackHandler = callBackHandler;
		// kmsgObject is assigned in InitLogin, so this relies on InitLogin having run in this call
		// or an earlier one.
		if(kmsgObject.GetKMsgCurrentState() == 5){
			Log.d(TAG,"Login-onCreate-isServiceRunning = true");
			HaveLogin();
		}else{
			LoginServer();
		}
	}
	
	private void InitLogin(){
		zlog = BaseApplication.getInstance().getZlog();
		zlog.writeLog(TAG, "onCreate-Init");
		// kmsg 底层初始化动作
		kmsgObject = BaseApplication.getInstance().getConnectKMsgObject();
		// 连接服务器回执
		if (connectListener == null) {
			connectListener = new ConnectListener() {
				@Override
				public void NetStateChange(int state) {
					// 当前网络状态改变
					if (state == 20) {
						// Network state 20 posts what 0, shown as the network error toast.
						Message msgMessage = mHandler.obtainMessage();
						msgMessage.what = 0;
						msgMessage.sendToTarget();
					}
				}

				@Override
				public void KMsgUpgrade(int upgradeType, String url,
						String UpgradeNotes) {
					// 升级提示
					LogUtils.i("KMsgUpgrade=" + upgradeType + ",url=" + url);
				}

				@Override
				public void KMsgStateChange(int state) {
					// 底层状态改变
					switch (state) {
					// 理论上第一个状态都是开始验证app，而不是验证用户
					case 5:
					{
						// State 5 only logs; the success path runs from LoginEnd, not from here.
						zlog.writeLog("MainActivity",
								"KMsgStateChange------------" +
								"KMsgState.STATE_USER_VERIFY_SUCCESS-------");
						Log.i(TAG,"KMsgState.STATE_USER_VERIFY_SUCCESS");
						break;
					}
					case 4:
					{
						// State 4 sends the user login with the credentials stored by Login and
						// the verifyKid read in InitLogin; this is how a VerifyApp call from
						// LoginServer continues on to a user login.
						zlog.writeLog("MainActivity",
								"KMsgStateChange------------" +
								"KMsgState.STATE_APP_SUCCESS-------");
						LogUtils.i("KMsgState.STATE_APP_SUCCESS");
						// 验证app成功后再次验证用户
						kmsgObject.loginBySection(userName, userKid, userPass,
								verifyKid.toString());
						break;
					}
					case 6:
					{
						// State 6 posts what 4, the app verification failure toast, which also
						// dismisses the load dialog.
						Message msgMessage = mHandler.obtainMessage();
						msgMessage.what = 4;
						msgMessage.sendToTarget();
						zlog.writeLog(TAG,
								"KMsgStateChange------------" +
								"KMsgState.CONNECT_ERROR_APP_VERIFY-------");
						break;
					}
					case 7:
					{
						// State 7 only logs and posts nothing to mHandler here.
						zlog.writeLog(TAG,
								"KMsgStateChange------------" +
								"KMsgState.CONNECT_ERROR_USER_VERIFY-------");
						break;
					}
					case 8:
					{
						// State 8 reuses what 0, the same network error toast as network state 20.
						mHandler.sendEmptyMessage(0);
						zlog.writeLog(TAG,
								"KMsgStateChange------------" +
								"KMsgState.CONNECT_ERROR_NET-------");
						break;
					}
					default:
						break;
					}
				}

				@Override
				public void AuthEnd(boolean bSuccess, String kid) {

				}

				@Override
				public void LoginEnd(int endType, String userName, String kid,
						String authString, String type, long ruid) {
					LogUtils.i("endType = " + endType + " ,userName = "
							+ userName + " ,kid = " + kid
							+ " , type = " + type);
					// endType 3 carries a JSON authString. status, id, sessionKey and message are
					// all required. If one is missing or the JSON is malformed, authString is
					// reported as a user verify failure (what 1).
					if (endType == 3) {
						new KID(kid);
						try {
							JSONObject ret = new JSONObject(authString);
							int status = ret.getInt("status");
							long userId = ret.getLong("id");
							String sessionKey = ret.getString("sessionKey");
							String message = ret.getString("message");
							// Status 0 stores kid, session key, user id and ruid and marks the app
							// connected, then removes and nulls the listener before notifying the
							// caller, so the next Login builds a new one.
							if (status == 0) {
								BaseApplication.getInstance().setUserKid(kid);
								BaseApplication.getInstance().setSessionKey(
										sessionKey);
								BaseApplication.getInstance()
										.setUserId(userId);
								LogUtils.e("userId = " + userId);
								BaseApplication.getInstance().setRuid(ruid);
								BaseApplication.getInstance().setConnected(true);
								kmsgObject.RemoveUIConnectListener(connectListener);
								connectListener = null;
								HandlerCallback();
							} else {
								// A nonzero status puts the server's message in the bundle and
								// posts what 2, which shows it as the toast text.
								Message msgMessage = mHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putString("message", message);
								msgMessage.setData(bundle);
								msgMessage.what = 2;
								msgMessage.sendToTarget();
							}
						} catch (Exception e) {
							LogUtils.e("LoginEnd parse error: " + e);
							postUserVerifyFailed(authString);
						}
					} else if (endType == 4) {
						// endType 4 passes authString on as the error code without parsing it.
						postUserVerifyFailed(authString);
					} else if (endType == 6) {
						// endType 6 posts what 3, the login timeout toast; any other endType posts
						// nothing.
						Message msgMessage = mHandler.obtainMessage();
						msgMessage.what = 3;
						msgMessage.sendToTarget();
					}
				}

			};
			// Registered only when a new listener is built, so repeated Login calls before a
			// success add no duplicates.
			kmsgObject.SetUIConnectListener(connectListener);
		}
		// 设置消息接收服务类
		String nameString = ImecService.class.getName();
		ConnectKMsgObject.setKmsgService(nameString);
		// verifyKid is passed to loginBySection through toString, both in the listener and in
		// LoginServer, so it must be non-null by then.
		verifyKid = BaseApplication.getInstance().getRequestDataChannelKid();
		BaseApplication.getInstance().setNotifySetting();
	}
	
	private void LoginServer() {
		// zlog and kmsgObject come from InitLogin and context from Login, so this must run after
		// both.
		zlog.writeLog(TAG, "LoginServer-----");
		// 判断kmsg的服务是否已经起来
		String nameString = ImecService.class.getName();
		boolean isRunning = isServiceRunning(context,nameString);
		// 判断kmsg的底层是否验证成功
		int status = kmsgObject.GetKMsgCurrentState();
		LogUtils.i("LoginServer-----status=" + status);
		// 有缓存kid
		if (TextUtils.isEmpty(userKid)) {
			userKid = kmsgObject.getStoreKid(userName);
			if (userKid != null) {
				KID _KID = new KID(userKid);
				BaseApplication.getInstance().getkMsgSetting()
						.setLoginUser(_KID.toString(), authText);
			}
		}
		// kmsg服务起来的话则用户没有退出
		if (!isRunning || kmsgObject.GetKMsgCurrentState() == 2) {
			// When the service is not running or the state is 2, a full connection is started with
			// user authentication requested, using the login user set just above when a stored kid
			// exists.
			zlog.writeLog(TAG, "isServiceRunning-false");
			BaseApplication.getInstance().getkMsgSetting().setNeedAuthUser(true);
			kmsgObject.connectToServer(BaseApplication.getInstance().getkMsgSetting());
		} else if(kmsgObject.GetKMsgCurrentState() == 5){
			zlog.writeLog(TAG, "isServiceRunning-true");
			HaveLogin();
		}else{
			// In any other state, a state other than 4 verifies the app first and the listener's
			// state 4 case then sends the user login; at state 4 the login is sent directly.
			if(kmsgObject.GetKMsgCurrentState() != 4){
				kmsgObject.VerifyApp();
			}else{
				boolean sendState = kmsgObject.loginBySection(userName, userKid,
						userPass, verifyKid.toString());
				// A false return means the request was not sent, so the dialog is dismissed and a
				// network-check toast is shown right here.
				if (!sendState) {
					//发送请求失败
					LoadDialog.dismissDialog();
					ToastUtil.makeText(context, "请求发送失败,请检查网络",
							Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	/**
	 * 判断服务是否开启
	 */
	private boolean isServiceRunning(Context mContext,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are checked; an empty list or no class-name match gives
		// false.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(100);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	/**
	 * 有账号缓存
	 */

	private void HaveLogin() {
		// With no kmsgObject nothing happens, and the caller's handler gets no message.
		if (kmsgObject != null) {
			// A usable user cache counts as logged in and notifies the caller at once; otherwise
			// the stored kid, if any, is set as the login user and a connection requiring user
			// authentication is started.
			if (kmsgObject.userCacheCanUse()) {
				// 有登陆标记，代表账号没变化,有缓存的类别。可用
				HandlerCallback();
			} else {
				// 有缓存kid
				String kid = kmsgObject.getStoreKid(userName);
				if (kid != null) {
					KID _KID = new KID(kid);
					BaseApplication.getInstance().getkMsgSetting()
							.setLoginUser(_KID.toString(), authText);
				}
				// 需要验证用户
				BaseApplication.getInstance().getkMsgSetting()
						.setNeedAuthUser(true);
				kmsgObject.connectToServer(BaseApplication.getInstance().getkMsgSetting());
			}
		}
	}
	
	/** Reports a user verify failure (what 1), with authString shown as the error code. */
	private void postUserVerifyFailed(String authString) {
		Message msgMessage = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("sessionKey", authString);
		msgMessage.setData(bundle);
		msgMessage.what = 1;
		msgMessage.sendToTarget();
	}

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that first builds
	 * the instance. Each case dismisses LoadDialog and toasts on the context from the last Login
	 * call: 0 network error, 1 user verify failure with error code, 2 server message, 3 login
	 * timeout, 4 app verify failure.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				LoadDialog.dismissDialog();
				ToastUtil.makeText(context, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 1:
				LoadDialog.dismissDialog();
				String sessionKey = msg.getData().getString("sessionKey");
				ToastUtil.makeText(context, "用户验证失败，错误码：" + sessionKey, Toast.LENGTH_SHORT);
				LogUtils.e("用户验证失败，错误码：" + sessionKey);
				break;
			case 2:
				LoadDialog.dismissDialog();
				String message = msg.getData().getString("message");
				ToastUtil.makeText(context, message, Toast.LENGTH_SHORT);
				break;
			case 3:
				LoadDialog.dismissDialog();
				ToastUtil.makeText(context, "用户登录超时", Toast.LENGTH_SHORT);
				break;
			case 4:
				LoadDialog.dismissDialog();
				ToastUtil.makeText(context, "app验证失败", Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Clears userKid and KidGetUserInfoUtil's data, then sends what 0 to the caller's handler,
	 * which must be non-null.
	 */
	private void HandlerCallback(){
		Log.i(TAG, "HandlerCallback-------------------------------");
		
		// 成功
		// 清理kid变量
		userKid = null;
		KidGetUserInfoUtil.ClearData();
		callBackHandler.sendEmptyMessage(0);
	}
}
