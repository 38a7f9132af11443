/*
 * Lets the user rename a group chat. newInstance puts the group id in the fragment arguments.
 * onActivityCreated reads the id back, loads the matching GroupItem from the local database and
 * fills the edit box with its name. undate sends the typed name through
 * RequestHelper.updateGroupChat while a progress dialog shows, and its result is posted through
 * the Handler made in onActivityCreated, so undate must only be called after that step. When the
 * result state is 0, the stored item is renamed and saved and the activity closes; any other state
 * shows a failure toast.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.GroupManagerListener;
import com.message.ui.models.GroupItem;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditGroupChatNameFragment extends Fragment{
	private EditText groupnameEditText;
	private Handler handler;
	/**
	 * 0 means no id was given; with 0 no database lookup is made and the edit box keeps its layout
	 * default.
	 */
	private int mGroupChatId = 0;
	/**
	 * Stays null when no row has this groupId or the query throws; a successful rename then
	 * changes the server only, not the local row.
	 */
	private GroupItem groupItem;
	
	/**
	 * The key "groupChatId" must match the one onActivityCreated reads.
	 */
	public static EditGroupChatNameFragment newInstance(int groupChatId) {
		EditGroupChatNameFragment fragment = new EditGroupChatNameFragment();
		Bundle args = new Bundle();
		args.putInt("groupChatId", groupChatId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_groupchatname_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		groupnameEditText = (EditText) getView().findViewById(R.id.edit_groupname);
		handler = new Handler();
		if (getArguments() != null) {
			mGroupChatId = getArguments().getInt("groupChatId", 0);
		}
		if(mGroupChatId != 0){
			try {
				groupItem = BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupItem.class).where("groupId", "=", mGroupChatId));
				if(groupItem!=null){
					groupnameEditText.setText(groupItem.getGroupName());
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void undate(){
		// Sent exactly as typed, with no trim or empty check; it is final so the posted Runnable
		// can store it locally.
		final String groupChatName = groupnameEditText.getText().toString();
		LogUtils.i(groupChatName);
		if (getActivity() != null) {
			LoadDialog.showDialg(getActivity(), "正在提交数据...");
			// Only the id and the new name carry values here; the two further string arguments are
			// passed empty.
			RequestHelper.getInstance().updateGroupChat(mGroupChatId, groupChatName, "", "", new GroupManagerListener() {
				@Override
				public boolean UpdateGroupResultCome(int appId4, String kid, final int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					// The database write and the toasts run on the thread that created the
					// handler, not in the listener call itself.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(state == 0){
								// 更新group item数据,然后关闭当前Activity
								try {
									if (groupItem != null) {
										groupItem.setGroupName(groupChatName);
										BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
								// The local rename above is saved even when the fragment has
								// already detached; only the toast and the activity close need an
								// activity.
								if (getActivity() != null) {
									ToastHelper.makeTextShow(getActivity(), "更新名称成功", Toast.LENGTH_SHORT);
									getActivity().finish();
									// The same activity is finished and then handed to
									// pushOutActivity.
									BaseApplication.getInstance().pushOutActivity(getActivity());
								}
							}else{
								// 更新失败
								if (getActivity() != null) {
									ToastHelper.makeTextShowFail(getActivity(), "更新名称失败", Toast.LENGTH_SHORT);
								}
							}
							// Runs on both branches and when detached, so the dialog opened in
							// undate is always closed once a result arrives.
							LoadDialog.dismissDialog();
						}
					});
						
					return false;
				}
				
				// The remaining group callbacks only log their arguments and return false like the
				// update callback.
				@Override
				public boolean GetGroupMemberCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean ExitGroupMemberResultCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean DeleteGroupResultCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean DeleteGroupMemberResultCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean CreateGroupResultCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean AddGroupMemberResultCome(int appId4, String kid, int state, String resultString) {
					LogUtils.i("appId4 = "+appId4+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
			});
		}
	}
}
