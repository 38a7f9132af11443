/*
 * Edits the user's own nickname in a group chat. newInstance stores the group id in the arguments,
 * and onActivityCreated reads it and prefills the text field from the local GroupUser row for that
 * group. undate reads the entered name, logs it and shows a loading dialog; it does not save the
 * name.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.GroupUser;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditGroupChatMineNameFragment extends Fragment{

	/**
	 * Read from the arguments set by newInstance, so each instance keeps the group it was created
	 * for, also after the fragment is restored.
	 */
	private int mGroupChatId;
	private EditText groupnameEditText;
	private GroupUser mGroupUser;
	private Handler handler;
	
	public static EditGroupChatMineNameFragment newInstance(int gChatId) {
		EditGroupChatMineNameFragment f = new EditGroupChatMineNameFragment();
		Bundle args = new Bundle();
		args.putInt("groupChatId", gChatId);
		f.setArguments(args);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_groupchatname_layout, container,false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			mGroupChatId = getArguments().getInt("groupChatId", 0);
		}
		
		groupnameEditText = (EditText) getView().findViewById(R.id.edit_groupname);
		handler = new Handler();
		
		// Zero is the default when the argument is absent, so no lookup is made and the field
		// stays empty.
		if(mGroupChatId != 0){
			try {
				// The null check covers a group with no local row; the field then stays empty.
				mGroupUser = BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupUser.class).where("groupId", "=", mGroupChatId));
				if(mGroupUser != null){
					groupnameEditText.setText(mGroupUser.getNickName());
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must run after onActivityCreated, because groupnameEditText is assigned there.
	 */
	public void undate(){
		final String mGroupUserName = groupnameEditText.getText().toString();
		
		LogUtils.i(mGroupUserName);
		
		if(getActivity() != null){
			LoadDialog.showDialg(getActivity(), "暂时没有这个接口");
		}
	}
}
