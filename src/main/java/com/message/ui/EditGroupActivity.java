/*
 * Shows and edits the settings of one chat: a group chat when groupId is non-zero, otherwise a
 * one-to-one chat with otherUserTxId. Both ids come from the launching intent. onCreate reads the
 * cached GroupItem or peer UserSimpleInfo from the local database, binds the views, then calls
 * setListenerAndData, which wires the clicks and starts either a server fetch or a local lookup.
 * onResume re-reads the group and its members from the database each time the screen returns, and
 * the network callbacks write server results into the same tables before refreshing the grid
 * adapter. Removing members, deleting the group and leaving it go through RequestHelper listeners
 * whose results are posted to the main thread through the shared handler.
 */
package com.message.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.net.GroupManagerListener;
import com.message.ui.activity.ChatBackgroundSettingActivity;
import com.message.ui.activity.CreateChatActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.UserInfoActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.adapter.EditGroupAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupSingleItem;
import com.message.ui.models.JsonResultGroupUserList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.List;

public class EditGroupActivity extends Activity implements View.OnClickListener {
	private Button leftButton;
	private LinearLayout groupLayout;
	private LinearLayout groupMineLayout;
	private GridView mGridView;

	
	private ImageView topChat, receivemessage, displayNickname;
	private Button deleteLogoutBtn, emptyButton;
	
	private LinearLayout groupNameLayout, mineNameLayout, chatbackgroundLayout, clearchatrecordLayout;
	private RelativeLayout groupCodeLayout;

	private TextView groupNameText, groupMineName, topbarTitle, emptyTextView;

	private EditGroupAdapter mAdapter;
	private View emptyView;

	/**
	 * Rows shown in the member grid. It is typed as Object because findAll returns GroupUser rows,
	 * yet the code casts its elements to UserSimpleInfo when building memberIdList and in the grid
	 * click handler. It stays null until the first load; in a one-to-one chat it holds only the
	 * peer.
	 */
	private List<Object> mUserSimpleInfoList;
	/**
	 * 0 selects the one-to-one branch in almost every method below; any other value selects the
	 * group branch.
	 */
	private int groupId = 0;
	/**
	 * Txid of the other user; requestData reads it only when groupId is 0.
	 */
	private long otherUserTxId = 0;

	private GroupUser mGroupUser;
	private UserSimpleInfo userSimpleInfo;
	private GroupItem groupItem;
	/**
	 * Member txids joined by "|", for example "11|12|13". It is rebuilt from the GroupUser table
	 * after each sync or removal and passed to CreateChatActivity as chat_groupMemberIdList.
	 */
	private String memberIdList;
	/**
	 * Pinned state of this chat. It is read from message storage in onCreate, flipped by the
	 * top-chat row, and written back on every flip.
	 */
	private boolean contactIsTop;
	/**
	 * Key of this chat in message storage. Together with the user kid and groupId it identifies
	 * the chat in every storage call and in the close broadcast.
	 */
	private String contactKid = "";
	
	/**
	 * Created while the activity is constructed on the main thread, so posting to it moves
	 * RequestHelper listener results onto that thread before they touch the dialog, the views or
	 * finish().
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group_layout);
		// With no extras, groupId and otherUserTxId stay 0 and contactIsTop stays false.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			groupId = b.getInt("chat_groupId", 0);
			otherUserTxId = b.getLong("chat_otherUserTxId", 0);
			contactKid = b.getString("chat_contactKid");
			contactIsTop = BaseApplication.getInstance().getChatMessageStorage()
					.isMessageTop(BaseApplication.getInstance().getUserKid(), contactKid, groupId);
		}
		// The order matters. setListenerAndData reads groupItem and userSimpleInfo to pick button
		// visibility and icons, so LoadLocalData must run first. findView must also come first
		// because setListenerAndData dereferences every view it assigns.
		LoadLocalData();
		findView();
		setListenerAndData();
	}


	private void findView() {
		leftButton = (Button) findViewById(R.id.leftButton);
		topbarTitle = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		topbarTitle.setText(R.string.chat_message);
		
		groupLayout = (LinearLayout) findViewById(R.id.chat_group_layout);
		groupMineLayout = (LinearLayout) findViewById(R.id.chat_group_mine_layout);
		mGridView = (GridView) findViewById(R.id.edit_group_gridView);

		groupNameLayout = (LinearLayout) findViewById(R.id.chat_group_name_layout);
		groupNameText = (TextView) findViewById(R.id.chat_group_name);
		groupCodeLayout = (RelativeLayout) findViewById(R.id.chat_group_code_layout);

		topChat = (ImageView) findViewById(R.id.chat_message_edit_top_chat);
		receivemessage = (ImageView) findViewById(R.id.chat_message_edit_receivemessage);
		mineNameLayout = (LinearLayout) findViewById(R.id.chat_group_mine_name_layout);
		groupMineName = (TextView) findViewById(R.id.chat_group_mine_name);

		displayNickname = (ImageView) findViewById(R.id.chat_group_display_nickname);
		
		chatbackgroundLayout = (LinearLayout) findViewById(R.id.chat_message_chatbackground_layout);
		clearchatrecordLayout = (LinearLayout) findViewById(R.id.chat_message_clearchatrecord_layout);
		deleteLogoutBtn = (Button) findViewById(R.id.chat_group_delete_logout_btn);

	}

	private void setListenerAndData() {
		// groupNameLayout is not registered here. onResume registers it only when the current user
		// created the group, so only the creator can reach the rename screen.
		leftButton.setOnClickListener(this);
		groupCodeLayout.setOnClickListener(this);
		
		topChat.setOnClickListener(this);
		receivemessage.setOnClickListener(this);
		mineNameLayout.setOnClickListener(this);
		displayNickname.setOnClickListener(this);
		chatbackgroundLayout.setOnClickListener(this);
		clearchatrecordLayout.setOnClickListener(this);
		deleteLogoutBtn.setOnClickListener(this);
		
		// A group of type 2, or one whose twoCode is non-empty, hides delete-and-exit and the
		// group code row. onResume maps both cases to adapter chat type 2, which also disables the
		// add and remove cells.
		if (groupItem != null && (groupItem.getType() == 2 || !TextUtils.isEmpty(groupItem.getTwoCode()))) { // 讨论组、面对面创建
			deleteLogoutBtn.setVisibility(View.GONE);
			groupCodeLayout.setVisibility(View.GONE);
		}
		
		if (contactIsTop) { // 更新聊天窗口顶置状态
			topChat.setImageResource(R.drawable.btn_open);
		} else {
			topChat.setImageResource(R.drawable.btn_close);
		}

		// The notice flag comes from the group row for groups and from the peer's user row for
		// one-to-one chats. A missing row shows the closed icon.
		if (groupId != 0) {
			if (groupItem != null && groupItem.isMsgNotice()) {// 群聊开启消息提示
				receivemessage.setImageResource(R.drawable.btn_open);
			} else {
				receivemessage.setImageResource(R.drawable.btn_close);
			}
		} else {
			if (userSimpleInfo != null && userSimpleInfo.isMsgNotice()) {// 单聊开启消息提示
				receivemessage.setImageResource(R.drawable.btn_open);
			} else {
				receivemessage.setImageResource(R.drawable.btn_close);
			}
		}

		mAdapter = new EditGroupAdapter(this);
		// A transparent selector, so tapped cells get no highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setAdapter(mAdapter);
		// 显示当数据为空时显示的view
		emptyView = findViewById(R.id.empty);
		emptyTextView = (TextView) emptyView.findViewById(R.id.empty_textview);
		emptyButton = (Button) emptyView.findViewById(R.id.empty_button);
		// The grid shows emptyView whenever the adapter has no items. retryRequestGroupUserData
		// later rewrites its text and button.
		mGridView.setEmptyView(emptyView);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.e("position = " + position);
				// Member cells come first, then the system cells counted by getSystemServiceCount.
				// With 5 items of which 2 are system cells, positions 0 to 2 are members, 3 is the
				// add cell and 4 is the remove cell.
				if (position < mAdapter.getCount() - mAdapter.getSystemServiceCount()) { // 用户信息
					UserSimpleInfo mUserSimpleInfo = (UserSimpleInfo) mAdapter.getItem(position);
					if (mAdapter.isDeleting()) { // 判断是否处于可删除状态                
						// In delete mode, tapping your own cell does nothing; any other member is
						// removed by txid.
						if (mUserSimpleInfo.getId() != BaseApplication.getUserId_2()) {
							deleteGroupMember(String.valueOf(mUserSimpleInfo.getTxid()));    
						}
					} else {
						Intent intent = null;
						// Your own cell opens your profile; any other member opens the friend
						// screen with the member serialized into the extras.
						if (mUserSimpleInfo.getId() == BaseApplication.getUserId_2()) {
							intent = new Intent(EditGroupActivity.this, UserInfoActivity.class);
						} else {
							intent = new Intent(EditGroupActivity.this, FriendInfoActivity.class);
							Bundle b = new Bundle();
							b.putSerializable("friendinfo_key", mUserSimpleInfo);
							b.putSerializable("friendinfo_index", 4);
							intent.putExtras(b);
						}
						startActivity(intent);
						BaseApplication.getInstance().pushInActivity(EditGroupActivity.this);
					}
				} else if (mAdapter.getGroupChatType() != 2 && position == mAdapter.getCount() - mAdapter.getSystemServiceCount()) { // 群成员加载添加一个选项   
					 if (mAdapter.isDeleting()) { // 判断是否处于可删除状态
						 mAdapter.setDeleting(false);
						 mAdapter.notifyDataSetChanged();
					 } else if (userSimpleInfo == null || userSimpleInfo.getIsFriend() != 1) {
						 Intent intent = new Intent(EditGroupActivity.this, CreateChatActivity.class);
						 intent.putExtra("chat_groupId", groupId);
						 intent.putExtra("chat_isAddGroupmember", true); 
						 // The current members go to the picker: the "|" list for a group, or the
						 // single peer txid for a one-to-one chat.
						 if (groupId != 0 && !TextUtils.isEmpty(memberIdList)) {
							 intent.putExtra("chat_groupMemberIdList", memberIdList);
						 } else if (otherUserTxId != 0) {
							 intent.putExtra("chat_groupMemberIdList", String.valueOf(otherUserTxId));
						 }
						 startActivity(intent);   
						 BaseApplication.getInstance().pushInActivity(EditGroupActivity.this);
					 }
				} else if (mAdapter.getGroupChatType() != 2 && position == mAdapter.getCount() - mAdapter.getSystemServiceCount() + 1) { // 删除成员加载一个选项
					// The remove cell toggles delete mode only when there are at least two member
					// cells and the adapter marks the user as creator (0). Otherwise the tap is
					// ignored.
					if (mAdapter.getCount() - mAdapter.getSystemServiceCount() > 1) { // 群聊只有创建者本人的情况下不显示删除成员功能
						if (mAdapter.getIsGroupCreater() == 0) { // 0:群主，可删除成员、删除群组；1:非群主，仅提供删除自己。
							if (mAdapter.isDeleting()) { // 判断是否处于可删除状态
								mAdapter.setDeleting(false);
							} else {
								mAdapter.setDeleting(true);
							}
							mAdapter.notifyDataSetChanged();
						} 
					}
				}
			}
		});
		
		// When the group is not cached yet, the row is fetched from the server and the empty view
		// is turned into a retry prompt. requestData is not called on this path, so members are
		// downloaded only when the retry button is tapped; onResume may still show rows that are
		// already in the database.
		if (groupId != 0 && groupItem == null) {
			requestGroupItem();
			retryRequestGroupUserData();
		} else {
			requestData();
		}
	}

	@Override
	public void onClick(View v) {
		// One handler for the back button and all settings rows, chosen by view id.
		switch (v.getId()) {
		case R.id.chat_group_name_layout:// 群聊名称修改
			Intent groupNameIntent = new Intent(this, UserInfoDetailsActivity.class);
			groupNameIntent.putExtra("userinfo_index", 9);
			groupNameIntent.putExtra("chat_groupId", groupId);
			startActivity(groupNameIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
			
		case R.id.chat_group_code_layout: //群二维码
			// For a group, the code screen opens only once groupItem is loaded; one-to-one chats
			// always open it.
			if (groupId == 0 || groupItem != null) {
				Intent groupCodeIntent = new Intent(this, UserInfoDetailsActivity.class);
				groupCodeIntent.putExtra("userinfo_index", 3);
				groupCodeIntent.putExtra("chat_groupId", groupId);
				startActivity(groupCodeIntent);
				BaseApplication.getInstance().pushInActivity(this);
			}
			break;
			
		case R.id.chat_message_edit_top_chat:// 置顶聊天
			if (contactIsTop) {
				contactIsTop = false;
				topChat.setImageResource(R.drawable.btn_close);
			} else {
				contactIsTop = true;
				topChat.setImageResource(R.drawable.btn_open);
			}
			// The new pinned state is stored right after each flip, keyed by user kid, contactKid
			// and groupId.
			BaseApplication.getInstance().getChatMessageStorage()
					.updateLastMsgTop(BaseApplication.getInstance().getUserKid(), contactKid, groupId, contactIsTop);
			break;
			
		case R.id.chat_message_edit_receivemessage:// 消息免打扰
			// The notice toggle flips the flag on the loaded row, updates the icon and saves the
			// row. If the row is null, the tap changes nothing.
			if (groupId != 0) {
				if (groupItem != null) {
					if (groupItem.isMsgNotice()) {
						receivemessage.setImageResource(R.drawable.btn_close);
						groupItem.setMsgNotice(false);
					} else {
						receivemessage.setImageResource(R.drawable.btn_open);
						groupItem.setMsgNotice(true);
					}
					try {
						// A failed save is only printed, so the icon can show a state that was not
						// stored.
						BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (userSimpleInfo != null) {
					if (userSimpleInfo.isMsgNotice()) {
						receivemessage.setImageResource(R.drawable.btn_close);
						userSimpleInfo.setMsgNotice(false);
					} else {
						receivemessage.setImageResource(R.drawable.btn_open);
						userSimpleInfo.setMsgNotice(true);
					}
					try {
						BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
			break;
			
		case R.id.chat_group_mine_name_layout:// 我的在群聊中的名称
			Intent groupMineNameIntent = new Intent(this, UserInfoDetailsActivity.class);
			groupMineNameIntent.putExtra("userinfo_index", 10);
			groupMineNameIntent.putExtra("chat_groupId", groupId);
			startActivity(groupMineNameIntent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
			
		case R.id.chat_message_chatbackground_layout:// 设置聊天背景
			Intent intent = new Intent(this, ChatBackgroundSettingActivity.class);
			intent.putExtra("contactGroupId", groupId);
			intent.putExtra("kid", contactKid);
			startActivity(intent);
			// This screen finishes right after opening the background screen, so it does not stay
			// underneath it.
			finish();
			BaseApplication.getInstance().pushInActivity(this);
			break;
			
		case R.id.chat_message_clearchatrecord_layout:// 清空聊天记录
			// Confirming runs deleteGroupMessage, which clears this chat's stored messages and
			// broadcasts the close action; cancel only dismisses.
			CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(this);
			deletefriendBuilder.setTitle(R.string.dialog_tips)
					.setMessage(R.string.dialog_delete_chat_history)
					// 设置内容
					.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.dialog_confirm, // 设置确定按钮
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									deleteGroupMessage();
									dialog.dismiss();
								}
							});
			deletefriendBuilder.create();
			break;
			
		case R.id.chat_group_delete_logout_btn: // 	删除并退出	
			// Delete-and-exit needs the loaded group row, because the confirm handler reads its
			// creator id and group id.
			if (groupItem != null) {
				CustomAlertDialog.Builder deleteBuilder = new CustomAlertDialog.Builder(this);
				deleteBuilder.setTitle(R.string.dialog_tips)
						.setMessage(R.string.dialog_group_delete_logout)
						// 设置内容
						.setNegativeButton(R.string.dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.dialog_confirm, // 设置确定按钮
								new DialogInterface.OnClickListener() {
	
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// 删除会话,后台清空群聊（群主），退出群组（群成员）
										if (groupItem.getUserId() == BaseApplication.getUserId_2()) {
											// The creator's id match here is the same test
											// onResume uses to set the adapter's creator flag.
											deleteGroup();
										} else {
											exitGroup();
										}
									}
								});
				deleteBuilder.create();
			}
			break;
			
		case R.id.leftButton:
			// The left button and the back key close the screen the same way: finish, then
			// pushOutActivity.
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		default:
			break;
		}

	}
	
	/**
	 * Loads the cached row this screen depends on. For a group that is the GroupItem; otherwise it
	 * is the peer UserSimpleInfo, found by the user id that KID derives from contactKid. When the
	 * group row is missing, KidGetUserInfoUtil.LoadGroupInfo is started, but groupItem stays null
	 * here, so setListenerAndData takes its server-fetch path.
	 */
	private void LoadLocalData() {
		if (groupId != 0) {
			try {
				groupItem = BaseApplication.getDataBaseUtils().findFirst(Selector
						.from(GroupItem.class).where("groupId", "=", groupId));
				if (null == groupItem) {
					KidGetUserInfoUtil kidGetUserInfoUtil = new KidGetUserInfoUtil();
					kidGetUserInfoUtil.LoadGroupInfo(groupId);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else {
			try {
				userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(UserSimpleInfo.class).where("txid", "=", new KID(contactKid).getUserId()));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs after onCreate and on every return to the screen. It re-reads members, the group row
	 * and your own nickname, so changes written to the database while the screen was hidden show
	 * up.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// One-to-one chats skip all of this; requestData fills their grid.
			if (groupId != 0) { // 加载群组成员列表
				mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector
						.from(GroupUser.class).where("groupId", "=", groupId));
				groupItem = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(GroupItem.class).where("groupId", "=", groupId));
				if (groupItem != null) {
					mGroupUser = BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupUser.class)
							.where("groupId", "=", groupId).and("id", "=", BaseApplication.getUserId_2()));
					if (mGroupUser != null) {
						groupMineName.setText(mGroupUser.getNickName());
					}
					// If the member query gives null, the list falls back to just the current user
					// so the grid is not empty.
					if (mUserSimpleInfoList == null) {
						mUserSimpleInfoList = new ArrayList<Object>();
						UserSimpleInfo userSimpleInfo = BaseApplication.getInstance().getUserInfo();
						if (groupId != 0 && userSimpleInfo != null) {
							mUserSimpleInfoList.add(userSimpleInfo);
						}
					}
					memberIdList = groupItem.getMemberTxIdList();
					
					groupNameText.setText(groupItem.getGroupName());
					// The creator gets adapter flag 0 and a live rename row. Everyone else gets
					// flag 1, and the rename row stays without a listener.
					if (groupItem.getUserId() == BaseApplication.getUserId_2()) {
						mAdapter.setIsGroupCreater(0); // 0:是群主
						groupNameLayout.setOnClickListener(this);
					} else {
						mAdapter.setIsGroupCreater(1); // 1:不是群主
					}
					// The adapter chat type is the row's type unless twoCode is set; a set twoCode
					// forces 2, which turns off the add and remove cells in the grid click
					// handler.
					if (TextUtils.isEmpty(groupItem.getTwoCode())) {
						mAdapter.setGroupChatType(groupItem.getType());
					} else {
						mAdapter.setGroupChatType(2); // 其他的都可以当做讨论组
					}
				}
				// The grid is refreshed even when groupItem is null, using whatever the member
				// query returned.
				mAdapter.update(mUserSimpleInfoList);
				mAdapter.notifyDataSetChanged();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches this group's info from the server. Only state 0, a non-empty body and status "0" are
	 * acted on; every other result is dropped silently. No view is refreshed here: the new
	 * groupItem is read by later clicks and by the next onResume.
	 */
	private void requestGroupItem() {
		RequestHelper.getInstance().getGroupInfo(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), 
				groupId, new AgentRequestListener() {
			
			@Override
			public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
				if (state == 0) {
					if (!TextUtils.isEmpty(resultString)) {
						JsonResultGroupSingleItem jsonResultGroupSingleItem = JSON.parseObject(resultString, JsonResultGroupSingleItem.class);
						if (jsonResultGroupSingleItem.getStatus().equalsIgnoreCase("0")) {
							GroupItem jsonGroupItem = jsonResultGroupSingleItem.getGroupInfo();
							try {
								GroupItem mDBGroupItem = BaseApplication.getDataBaseUtils().
										findFirst(Selector.from(GroupItem.class).where("groupId", "=", groupId));
								if (mDBGroupItem != null) {
									// Copying the local _id makes saveOrUpdate overwrite the
									// existing row for this groupId instead of adding a second
									// one.
									jsonGroupItem.set_id(mDBGroupItem.get_id());
								}
								groupItem = jsonGroupItem;
								BaseApplication.getDataBaseUtils().saveOrUpdate(jsonGroupItem);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Turns the empty view into a retry prompt. With a network connection the button hides itself
	 * and calls requestData. Without one it shows the connection-failed text and stays visible for
	 * another try. requestData's failure callback also calls this again.
	 */
	private void retryRequestGroupUserData() {
		emptyTextView.setText("加载群成员数据失败，请点击重试...");
		emptyButton.setVisibility(View.VISIBLE);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				// 检测网络
				if (NetworkUtils.isNetworkConnected(context)) {
					emptyButton.setVisibility(View.GONE);
					emptyTextView.setText("加载群成员数据中...");
					requestData();
				} else {
					emptyTextView.setText(getResources().getString(R.string.network_connection_failed));
				}
			}
		});
	}

	/**
	 * For a group, it applies the member changes the server returns: users in the delete list are
	 * removed from the local GroupUser table, users in the user list are upserted, and then the
	 * grid, memberIdList and your nickname are rebuilt from the database. For a one-to-one chat it
	 * hides the group-only blocks and shows the peer from the local user table.
	 */
	public void requestData() {
		if (groupId != 0) {
			RequestHelper.getInstance().getGroupUserList(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), 
					groupId, new RequestCallBack<String>() {
	
				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtils.i(error.getExceptionCode() + " : " + msg);
					// The retry prompt appears only when nothing is cached; otherwise the cached
					// members stay on screen.
					if (mUserSimpleInfoList == null || mUserSimpleInfoList.size() == 0) {
						retryRequestGroupUserData();
					}
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> responseinfo) {
					LogUtils.i(responseinfo.result);
					if (responseinfo == null
							|| TextUtils.isEmpty(responseinfo.result)) {
						return;
					}
					JsonResultGroupUserList jsonResultGroupUserList = JSON.parseObject(responseinfo.result, JsonResultGroupUserList.class);
					// Any status other than "0" returns before the database is touched.
					if (!jsonResultGroupUserList.getStatus().equals("0")) {
						return;
					}
					RequestHelper.getInstance().updateStatus(this, 
							jsonResultGroupUserList.getStatus(), jsonResultGroupUserList.getMessage(),
							jsonResultGroupUserList.getTimeStamp());
					List<GroupUser> jsonDelGroupUserList = jsonResultGroupUserList.getDelUserList();
					// A null delete list is iterated as an empty one. Rows are matched by both id
					// and groupId, so the same user's rows in other groups are kept.
					for (GroupUser delGroupUser : jsonDelGroupUserList != null ? jsonDelGroupUserList : new ArrayList<GroupUser>()) {
						try {
							GroupUser mDBGroupUser = BaseApplication.getDataBaseUtils().findFirst(
									Selector.from(GroupUser.class).where("id", "=", delGroupUser.getId()).and("groupId", "=", groupId));
							if (mDBGroupUser != null) {
								BaseApplication.getDataBaseUtils().delete(mDBGroupUser);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					List<GroupUser> jsonGroupUserList = jsonResultGroupUserList.getUserlist();
					try {
						if (jsonGroupUserList != null) {
							for (GroupUser groupUser : jsonGroupUserList) {
								// groupId is set on each row before the lookup and save, so the
								// groupId queries elsewhere can find it.
								groupUser.setGroupId(groupId);
								GroupUser mDBGroupUser = BaseApplication.getDataBaseUtils().findFirst(
										Selector.from(GroupUser.class).where("id", "=", groupUser.getId()).and("groupId", "=", groupId));
								if (mDBGroupUser != null) {
									// Reusing the local _id makes saveOrUpdate update the existing
									// membership row instead of inserting a duplicate.
									groupUser.set_id(mDBGroupUser.get_id());
								}
								BaseApplication.getDataBaseUtils().saveOrUpdate(groupUser);
							}
						}
						// The grid is rebuilt only when the server sent at least one of the two
						// lists; when both are null the screen is left as it was.
						if (jsonGroupUserList != null || jsonDelGroupUserList != null) {
							mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector
									.from(GroupUser.class).where("groupId", "=", groupId));
							// The rebuild needs groupItem, because memberIdList is stored on it.
							// If the group fetch has not finished, the rows are saved but the grid
							// is not refreshed here.
							if (groupItem != null && mUserSimpleInfoList != null && mUserSimpleInfoList.size() > 0) {
	
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < mUserSimpleInfoList.size(); i++) {
									sb.append(((UserSimpleInfo) mUserSimpleInfoList.get(i)).getTxid() + "|");
								}
								// Drops the trailing separator: txids 11 and 12 build "11|12|",
								// whose last "|" is at index 5, so substring(0, 5) gives "11|12".
								memberIdList = sb.substring(0, sb.lastIndexOf("|"));
								groupItem.setMemberTxIdList(memberIdList);
								BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
								mAdapter.update(mUserSimpleInfoList);
								mAdapter.notifyDataSetChanged();
	
								mGroupUser = BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupUser.class)
											.where("groupId", "=", groupId).and("id", "=", BaseApplication.getUserId_2()));
								if (mGroupUser != null) {
									groupMineName.setText(mGroupUser.getNickName());
								}
							}
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});
		} else if (otherUserTxId != 0) {
			// One-to-one chats hide the group name block, the nickname block and delete-and-exit.
			groupLayout.setVisibility(View.GONE);
			groupMineLayout.setVisibility(View.GONE);
			deleteLogoutBtn.setVisibility(View.GONE);
			try {
				UserSimpleInfo otherUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(UserSimpleInfo.class).where("txid", "=", otherUserTxId));
				if (otherUserSimpleInfo != null) {
					// The peer is added to whatever list already exists; if the user row is
					// missing, the grid stays empty.
					if (mUserSimpleInfoList == null) {
						mUserSimpleInfoList = new ArrayList<Object>();
					}
					mUserSimpleInfoList.add(otherUserSimpleInfo);
					mAdapter.update(mUserSimpleInfoList);
					mAdapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Only the first back event (repeat count 0) is handled, closing the screen like the left
	 * button. Every other key returns false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Asks the server to delete the whole group; onClick calls this when the current user created
	 * it. Only DeleteGroupResultCome acts on the result; the other listener methods just log. The
	 * result is posted to handler, which closes the progress dialog. On state 0 the chat's
	 * messages, the group row and all of its GroupUser rows are deleted, then the screen closes.
	 * Any other state shows a failure toast and keeps the screen open.
	 */
	public void deleteGroup() {
		LoadDialog.showDialg(this, "正在删除群聊...");
		RequestHelper.getInstance().deleteGroup(groupId, new GroupManagerListener() {
			
			@Override
			public boolean UpdateGroupResultCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean GetGroupMemberCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean ExitGroupMemberResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean DeleteGroupResultCome(int appId, String kid,
					final int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				handler.post(new Runnable() {

					@Override
					public void run() {
						LoadDialog.dismissDialog();
						if (state == 0) {
							try {
								deleteGroupMessage();
								BaseApplication.getDataBaseUtils().delete(groupItem);
								// All member rows for the group are removed with a single WHERE
								// delete rather than row by row.
								BaseApplication.getDataBaseUtils().delete(GroupUser.class,
										WhereBuilder.b("groupId","=", groupItem.getGroupId()));
							} catch (DbException e) {
								e.printStackTrace();
							}
							finish();
							BaseApplication.getInstance().pushOutActivity(EditGroupActivity.this);
						} else {
							ToastHelper.makeTextShowFail(getApplicationContext(), "删除群聊失败，请重试...", Toast.LENGTH_SHORT);
						}
					}
				});
				return false;
			}
			
			@Override
			public boolean DeleteGroupMemberResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean CreateGroupResultCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean AddGroupMemberResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
		});
	}
	
	/**
	 * Takes member txids joined by "|" (the grid passes a single one) and asks the server to
	 * remove them. Only DeleteGroupMemberResultCome acts; its work is posted to handler so the
	 * database and grid updates run on the main thread.
	 */
	public void deleteGroupMember(final String delMemberTxIdList) {
		LogUtils.e("群成员 ： " + delMemberTxIdList);
		LoadDialog.showDialg(this, "正在删除群成员...");
		RequestHelper.getInstance().deleteGroupMember(groupId, delMemberTxIdList, new GroupManagerListener() {
			
			@Override
			public boolean UpdateGroupResultCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean GetGroupMemberCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean ExitGroupMemberResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean DeleteGroupResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean DeleteGroupMemberResultCome(int appId, String kid,
					final int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The progress dialog closes before state is checked, so it goes away on
						// both success and failure.
						LoadDialog.dismissDialog();
						if (state == 0) {
							try {
								// "|" is escaped because split takes a regex, where a bare "|"
								// means alternation; "11|12" yields ["11", "12"].
								String[] delUserTxIdList = delMemberTxIdList.split("\\|");
								for (int i = 0; i < delUserTxIdList.length; i++) {
									GroupUser groupUser = BaseApplication.getDataBaseUtils().
											findFirst(Selector.from(GroupUser.class).where("groupId", "=", groupItem.getGroupId())
											.and("txid", "=", delUserTxIdList[i]));
									if (groupUser != null) {
										BaseApplication.getDataBaseUtils().delete(groupUser);
									}
								}
								mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector
										.from(GroupUser.class).where("groupId", "=", groupId));
								// If no members are left, memberIdList, the stored group row and
								// the grid keep their old values.
								if (mUserSimpleInfoList != null && mUserSimpleInfoList.size() > 0) {
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < mUserSimpleInfoList.size(); i++) {
										sb.append(((UserSimpleInfo) mUserSimpleInfoList.get(i)).getTxid() + "|");
									}
									memberIdList = sb.substring(0, sb.lastIndexOf("|"));
									groupItem.setMemberTxIdList(memberIdList);
									BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
									mAdapter.update(mUserSimpleInfoList);
									mAdapter.notifyDataSetChanged();
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
						} else {
							ToastHelper.makeTextShowFail(getApplicationContext(), "删除群成员失败，请重试...", Toast.LENGTH_SHORT);
						}
					}
				});
				return false;
			}
			
			@Override
			public boolean CreateGroupResultCome(int appId, String kid, int state,
					String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
			
			@Override
			public boolean AddGroupMemberResultCome(int appId, String kid,
					int state, String resultString) {
				LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
				return false;
			}
		});
	}
	
	/**
	 * Leaves the group as a non-creator member, sending the current user's txid cast to int.
	 * Nothing happens until groupItem is loaded. On state 0 it clears the same local data as
	 * deleteGroup and closes the screen; on any other state it shows the failure toast.
	 */
	private void exitGroup() {
		if (groupItem != null) {
			LoadDialog.showDialg(this, "正在退出群聊...");
			RequestHelper.getInstance().exitGroup(groupId, (int) BaseApplication.getInstance().getUserInfo().getTxid(), new GroupManagerListener() {
				
				@Override
				public boolean UpdateGroupResultCome(int appId, String kid, int state,
						String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean GetGroupMemberCome(int appId, String kid, int state,
						String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean ExitGroupMemberResultCome(int appId, String kid,
						final int state, String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					handler.post(new Runnable() {

						@Override
						public void run() {
							LoadDialog.dismissDialog();
							if (state == 0) {
								try {
									deleteGroupMessage();
									BaseApplication.getDataBaseUtils().delete(groupItem);
									BaseApplication.getDataBaseUtils().delete(GroupUser.class,
											WhereBuilder.b("groupId","=", groupItem.getGroupId()));
								} catch (DbException e) {
									e.printStackTrace();
								}
								finish();
								BaseApplication.getInstance().pushOutActivity(EditGroupActivity.this);
							} else {
								ToastHelper.makeTextShowFail(getApplicationContext(), "删除群聊失败，请重试...", Toast.LENGTH_SHORT);
							}
						}
					});
					return false;
				}
				
				@Override
				public boolean DeleteGroupResultCome(int appId, String kid,
						int state, String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean DeleteGroupMemberResultCome(int appId, String kid,
						int state, String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean CreateGroupResultCome(int appId, String kid,
						int state, String resultString) {
					LogUtils.i("appId4 = "+appId+"; kid ="+kid+"; state = "+state+"; resultString ="+resultString);
					return false;
				}
				
				@Override
				public boolean AddGroupMemberResultCome(int appId, String kid,
						int state, String resultString) {
					return false;
				}
			});
		}
	}
	
	/**
	 * Deletes this chat's last-message entry and all of its stored messages for the user kid,
	 * contactKid and groupId key. It then broadcasts CloseChatAction with the same groupId and kid
	 * so a receiver can match the chat. Clear history, delete group and leave group all call it.
	 */
	private void deleteGroupMessage() {
		BaseApplication.getInstance().getChatMessageStorage()
			.deleteLastMessage(BaseApplication.getInstance().getUserKid(), contactKid, groupId);
		BaseApplication.getInstance().getChatMessageStorage().
			deleteMessage(BaseApplication.getInstance().getUserKid(), contactKid, groupId);
		Intent intent = new Intent();
		intent.setAction("CloseChatAction");
		intent.putExtra("groupId", groupId);
		intent.putExtra("kid", contactKid);
		sendBroadcast(intent);
	}
}
