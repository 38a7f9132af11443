/*
 * Base for the app's screens. Each instance pushes itself onto the ActivityStackUtils stack,
 * reports resume and pause to the analytics agent, and registers its own receiver for the
 * forced-offline and removed-from-group broadcasts between onCreate and onDestroy. Every live
 * instance receives those broadcasts, so the receiver acts only when isTopActivity finds this
 * class on top of the running task. Subclasses call showNetworkConnected or
 * showNetWorkConnectError to show or hide a network-error bar held in a ViewStub, and set
 * isNetworkConnectedShow to refresh that bar on each resume.
 */
package com.message.ui.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.utils.ActivityStackUtils;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.view.CustomAlertDialog;
import com.umeng.analytics.MobclickAgent;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.LoginActivity;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	private CustomAlertDialog.Builder offlineBuilder;
	/**
	 * Cached stub for the network-error bar, looked up lazily because a layout may not contain
	 * one.
	 */
	private ViewStub tabbar_viewstub = null;
	/**
	 * When true, onResume checks connectivity again and updates the error bar; reset to false in
	 * onDestroy.
	 */
	protected boolean isNetworkConnectedShow = false;
	private ActionForcedOfflineComeReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtils.e(this.getClass().getName());
		// Paired with popActivity in onDestroy; this stack is what exit() clears when the user is
		// forced offline.
		ActivityStackUtils.getScreenManager().pushActivity(this);
		
		// register the forced-offline / removed-from-group receiver
		receiver = new ActionForcedOfflineComeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ForcedOfflineCome");
		filter.addAction("DelGroupMemberCome");
		// Registered per instance and unregistered in onDestroy. Without both, the receiver leaks
		// or the unregister call throws.
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (isNetworkConnectedShow){
			showNetWorkConnectError(null);
		}
	}

	/**
	 * Uses only the activity's own layout; setting a ViewStub VISIBLE inflates it the first time.
	 */
	protected void showNetworkConnected() {
		if (tabbar_viewstub == null) {
			tabbar_viewstub = (ViewStub) findViewById(R.id.tabbar_viewstub);
		}

		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			if (tabbar_viewstub != null)
				tabbar_viewstub.setVisibility(View.VISIBLE);
		} else {
			if (tabbar_viewstub != null)
				tabbar_viewstub.setVisibility(View.GONE);
		}
	}

	/**
	 * A passed view caches its stub in its tag so later calls skip findViewById. With a null view,
	 * the cached field or the activity layout is used, and the method returns quietly when no stub
	 * exists.
	 */
	public void showNetWorkConnectError(View view) {
		if (view != null) {
			if (view.getTag() instanceof ViewStub) {
				tabbar_viewstub = (ViewStub) view.getTag();
			} else {
				tabbar_viewstub = (ViewStub) view.findViewById(R.id.tabbar_viewstub);
				view.setTag(tabbar_viewstub);
			}
		}

		if (tabbar_viewstub == null) {
			tabbar_viewstub = (ViewStub) findViewById(R.id.tabbar_viewstub);
		}

		if (tabbar_viewstub == null) 
			return;
		
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			tabbar_viewstub.setVisibility(View.VISIBLE);
			// Looked up in the activity after the stub inflates; tapping it opens the system
			// Settings screen.
			Button viewstub_message_button = (Button) findViewById(R.id.viewstub_message);
			viewstub_message_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					BaseActivity.this.startActivity(new Intent(
							Settings.ACTION_SETTINGS));
				}
			});
		} else {
			tabbar_viewstub.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogUtils.e(this.getClass().getName());
		ActivityStackUtils.getScreenManager().popActivity(this);
		this.unregisterReceiver(receiver);
		isNetworkConnectedShow = false;
	}

	/**
	 * Compares this class name with the top activity of the most recent task; gives false when no
	 * task is reported.
	 */
	public boolean isTopActivity() {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list.size() > 0) {
			LogUtils.i(
					"className = " + this.getClass().getName() + " ; top Activity = " + list.get(0).topActivity.getClassName());
			
			if (this.getClass().getName().equals(list.get(0).topActivity.getClassName())) {
				isTop = true;
			}
		}
		return isTop;
	}
	
	/**
	 * ForcedOfflineCome builds a non-cancelable dialog whose confirm button clears user data,
	 * finishes every stacked activity and opens LoginActivity. DelGroupMemberCome builds a
	 * non-cancelable notice naming the group from the groupName extra.
	 */
	public class ActionForcedOfflineComeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isTopActivity() && "ForcedOfflineCome".equals(intent.getAction())) 
			{
				LogUtils.e("ConstantUtil2.ActionForcedOfflineCome");
				if (BaseActivity.this.offlineBuilder == null) {
					CustomAlertDialog.Builder offlineBuilder = new CustomAlertDialog.Builder(BaseActivity.this);
					offlineBuilder
							.setTitle(R.string.dialog_tips)
							.setMessage(R.string.dialog_offline_message)
							.setPositiveButton(R.string.dialog_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											BaseApplication.getInstance()
													.ClearUserData();
											ActivityStackUtils.getScreenManager()
													.exit();
											Intent intent = new Intent(
													BaseActivity.this,
													LoginActivity.class
													);
											BaseActivity.this
													.startActivity(intent);
										}
									});
					CustomAlertDialog mCustomAlertDialog = offlineBuilder
							.create();
					mCustomAlertDialog.setCancelable(false);
				}
			}else if(isTopActivity() && "DelGroupMemberCome".equals(intent.getAction())){
				if (BaseActivity.this.offlineBuilder == null) {
				
					Bundle bundle = intent.getExtras(); 
					// Stays null when the broadcast carries no extras.
					String groupName = null;
					if (bundle !=null){
						groupName = bundle.getString("groupName");
					}
					String noteString ="你已经被踢出群组:"+ groupName; 
					CustomAlertDialog.Builder offlineBuilder = new CustomAlertDialog.Builder(BaseActivity.this);
					offlineBuilder
							.setTitle(R.string.dialog_tips)
							.setMessage(noteString)
							.setPositiveButton(R.string.dialog_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
					CustomAlertDialog mCustomAlertDialog = offlineBuilder
							.create();
					mCustomAlertDialog.setCancelable(false);
				
				}
			}
		}
	}
}
