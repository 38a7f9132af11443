/*
 * Edits the user's nickname: the field is filled from the application's UserInfo, and undate sends
 * the text through RequestHelper.updateNick while a loading dialog is shown. The listener posts
 * the result to a Handler made in onActivityCreated, so undate must not run before that method.
 * With state 0 the cached UserInfo gets the new nickname and the activity is closed. Any other
 * state shows a failure toast and keeps the screen open.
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
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

public class EditUserNickNameFragment extends Fragment {

	private EditText usernicknameEditText;
	private UserInfo userinfo;
    /**
     * Made on the thread that runs onActivityCreated; the request result is posted to it before
     * any view or activity work.
     */
    private Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfonickname_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		usernicknameEditText = (EditText) getView().findViewById(R.id.edit_usernickname);
		userinfo=BaseApplication.getInstance().getUserInfo();
		if(userinfo!=null)
		{
			usernicknameEditText.setText(userinfo.getNickName());
		}
	}

	public void undate() {
		if(getActivity() != null)
		{
			com.dorbelor.pm.utils.LoadDialog.showDialg(getActivity(),"正在更新昵称...");
			// The text is sent as typed, without trimming or an empty check.
			final String usernickname =usernicknameEditText.getText().toString();
			RequestHelper.getInstance().updateNick(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), usernickname,
					new AgentRequestListener() {
						@Override
					     public boolean AgentRequestResultCome(int appId,String kid,final int state, final String resultString) {
					        	 // Posting moves all result handling, including dismissing the
					        	 // dialog, onto the handler's thread.
					        	 handler.post(new Runnable() {
									@Override
									public void run() {
										// State 0 is the only case handled as success.
										if (state == 0) {
											LogUtils.i(resultString);
											//修改完成后改变显示内容
											if(userinfo!=null)
											{
												// The local copy changes only after the server
												// reports success, so a failed request leaves the
												// cached nickname as it was.
												userinfo.setNickName(usernickname);
												BaseApplication.getInstance().setUserInfo(userinfo);
											}
											if(getActivity() != null)
											{
												getActivity().finish();
												BaseApplication.getInstance().pushOutActivity(getActivity());
											}
										} else {
											if(getActivity() != null)
											{
												ToastHelper.makeTextShowFail(getActivity(),"更新昵称失败，请重试...",Toast.LENGTH_SHORT);
											}
										}
										// The dialog is dismissed in both outcomes.
										com.dorbelor.pm.utils.LoadDialog.dismissDialog();
									}
								});
								
								return false;
					         }
					});
		}
	}
}
