/*
 * Builds the screen where the user picks contacts and then starts a chat: a one-to-one chat, a new
 * group chat, or an addition of members to an existing group. onCreate loads friends (isFriend =
 * 0) and type-1 groups from the local xUtils database into a CreateChatBaseAdapter shown in a
 * sticky-header list. It then syncs both lists from the server through RequestHelper, writing
 * deletions and upserts back to the database before reloading the adapter. Taps on contacts fill
 * groupUserTxIdMap and a row of avatars. The confirm button reads that map together with
 * alreadyGroupUserTxIdMap and groupItem to decide which chat to open, using GroupManagerListener
 * callbacks for the group requests.
 */
package com.message.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.GroupManagerListener;
import com.message.ui.Chat;
import com.message.ui.CreateGroupActivity;
import com.message.ui.adapter.CreateChatBaseAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupItem;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ClearEditText;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements its own click, item-click and sticky-header listeners, so onCreate registers this
 * instance on the buttons and the list instead of creating separate listener objects.
 */
public class CreateChatActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderChangedListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener {

	private Button leftButton, rightButton;
	private TextView topbar_title, sectionIndexer;

	private StickyListHeadersListView stickyList;
	private ClearEditText searchEditText;
	private CreateChatBaseAdapter mAdapter;
	private List<UserSimpleInfo> mUserSimpleInfoList;
	/**
	 * Holds the type-1 groups read from the database after a successful group sync; it stays null
	 * until then, and filterData uses it as the base for group filtering.
	 */
	public List<GroupItem> mGroupItemlist;
	private LinearLayout checkLayout;
	private SortListviewSideBar sortListviewSideBar;

	// 记录选中的用户TxId
	private HashMap<Object, String> groupUserTxIdMap = new HashMap<Object, String>();
	// 记录选中已有群成员的用户TxId
	private HashMap<Long, String> alreadyGroupUserTxIdMap = new HashMap<Long, String>();

	/**
	 * Set only from the "chat_isAddGroupmember" extra; when true, onCreate reads the existing
	 * member list so those members cannot be selected again.
	 */
	private boolean isAddGroupmember;
	/**
	 * The group being created or extended. It is loaded from the database when groupId is
	 * non-zero, otherwise built in onClick, and the listener callbacks later set its groupId and
	 * member list before saving it.
	 */
	private GroupItem groupItem;
	// 群组聊天ID：已有的群聊ID
	private int groupId = 0;

	/**
	 * Wires up the views, records existing members, loads cached friends, then starts the network
	 * syncs; the adapter must exist before the callbacks run because they update it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_layout);

		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		topbar_title = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		topbar_title.setText(R.string.contacts_add_member);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(android.R.color.transparent);
		rightButton.setText(R.string.confirm);
		checkLayout = (LinearLayout) findViewById(R.id.select_friends_checkLayout);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, groupId stays 0 and isAddGroupmember stays false, so the screen acts as
		// a plain new-chat picker.
		if (bundle != null) {
			groupId = bundle.getInt("chat_groupId", 0);
			isAddGroupmember = bundle.getBoolean("chat_isAddGroupmember", false);
		}
		// isAddGroupmember can only be true when the bundle was non-null, so the bundle read below
		// always has extras to read from.
		if (isAddGroupmember) {
			topbar_title.setText(R.string.contacts_add_member);
			String memberIdList = bundle.getString("chat_groupMemberIdList");
			if (!TextUtils.isEmpty(memberIdList)) {
				// split takes a regular expression, so the pipe is escaped; "101|102" becomes
				// ["101", "102"], and each id is looked up first as a GroupUser and then as a
				// UserSimpleInfo to get a display name.
				String[] userIdList = memberIdList.split("\\|");
				for (int i = 0; i < userIdList.length; i++) {
					LogUtils.i("群组成员 ： " + userIdList[i]);
					try {
					GroupUser mDBGroupUser = BaseApplication
							.getDataBaseUtils().findFirst(
									Selector.from(GroupUser.class).where(
											"txid", "=", userIdList[i]));

						if (mDBGroupUser != null) {
							alreadyGroupUserTxIdMap.put(
									Long.parseLong(userIdList[i]),
									mDBGroupUser.getName());
						} else {
							UserSimpleInfo mDBUserSimpleInfo = BaseApplication
									.getDataBaseUtils().findFirst(
											Selector.from(
													UserSimpleInfo.class)
													.where("txid", "=",
															userIdList[i]));
							// An id found in neither table is not recorded, so that contact stays
							// selectable in the list.
							if (mDBUserSimpleInfo != null) {
								alreadyGroupUserTxIdMap.put(
										Long.parseLong(userIdList[i]),
										mDBUserSimpleInfo.getName());
							}
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// If the query throws, mUserSimpleInfoList stays null and the adapter is built with null
		// until requestFriendsData replaces the list.
		try {
			mUserSimpleInfoList = BaseApplication
					.getDataBaseUtils()
					.findAll(
							Selector.from(UserSimpleInfo.class).where(
									"isFriend", "=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}

		mAdapter = new CreateChatBaseAdapter(this, mUserSimpleInfoList);
		// Passes the existing-member map to the adapter; onItemClick separately ignores taps on
		// these members.
		mAdapter.alreadyCheckMap(alreadyGroupUserTxIdMap);

		stickyList = (StickyListHeadersListView) findViewById(R.id.select_friends_list);
		stickyList.setEmptyView(findViewById(R.id.select_friends_empty));

		stickyList.setOnItemClickListener(this);

		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderChangedListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		// 在标题下面绘制列表项
		stickyList.setDrawingListUnderStickyHeader(true);
		// 胶粘所有的标题
		stickyList.setAreHeadersSticky(true);
		stickyList.setAdapter(mAdapter);

		stickyList.setStickyHeaderTopOffset(-20);

		sectionIndexer = (TextView) findViewById(R.id.select_friends_sectionindexer);
		sortListviewSideBar = (SortListviewSideBar) findViewById(R.id.select_friends_sidebar);
		sortListviewSideBar.setTextView(sectionIndexer);
		// A letter touched on the side bar jumps to the first adapter section whose title matches
		// it, ignoring case; a letter with no section does nothing.
		sortListviewSideBar
				.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						if (mAdapter == null || mAdapter.getCount() < 1) {
							return;
						} else {
							// The cast relies on the adapter's getSections returning a String
							// array.
							String[] sectionStr = (String[]) mAdapter
									.getSections();

							// Returns after the first matching section even when
							// getPositionForSection gives -1, so the list is not moved in that
							// case.
							for (int m = 0; m < sectionStr.length; m++) {
								if (sectionStr[m].equalsIgnoreCase(s)) {
									int position = mAdapter
											.getPositionForSection(m);
									if (position != -1) {
										stickyList.setSelection(position);
									}
									return;
								}
							}
						}
					}
				});

		// 根据输入框输入值的改变来过滤搜索
		searchEditText = (ClearEditText) findViewById(R.id.select_friends_edittext);
		// Every keystroke refilters with the lowercased text, because filterData compares it
		// against lowercased names.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LogUtils.i(s.toString());
				filterData(s.toString().toLowerCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 点击软键盘回车键后隐藏软键盘
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			// Hides the keyboard only on the key-down half of Enter, so it runs once per press,
			// and returns false so the EditText still gets its default Enter handling.
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// 隐藏软键盘
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		// Groups are fetched on every open, while friends are fetched only when the cached status
		// is stale.
		requestGroupData(1);
		try {
			long now = System.currentTimeMillis();
			JsonStatus mJsonStatus = BaseApplication.getDataBaseUtils()
					.findFirst(
							Selector.from(JsonStatus.class).where("cmd", "=",
									"getMyFriends"));
			// Refreshes friends when there is no "getMyFriends" status row or its timestamp is
			// over 3,600,000 ms old; for example, a row written 30 minutes earlier skips the
			// request.
			if (mJsonStatus == null || now - mJsonStatus.getTimeStamp() > 1 * 60 * 60 * 1000) {
				requestFriendsData();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求群组列表数据
	 */
	private void requestGroupData(final int type) {
		LogUtils.e("群聊 ：" + type);
		// The loading dialog appears only when no groups are shown yet, so a refresh over existing
		// data stays silent.
		if (mGroupItemlist == null || mGroupItemlist.size() < 1) {
			LoadDialog.showDialg(this, "正在加载数据...");
		}
		// Syncs groups of the given type: it deletes rows listed in DelGroupItem, inserts or
		// updates rows from Groupitem, then reloads that type into the adapter.
		RequestHelper.getInstance().groupList(BaseApplication.getInstance()
				.getUserId_2(),
				BaseApplication.getInstance().getSessionKey(), type,
				new RequestCallBack<String>() {

					@Override
					public void onCancelled() {
						super.onCancelled();
						LoadDialog.dismissDialog();
					}

					@Override
					public void onFailure(HttpException error, String message) {
						// On failure the database and mGroupItemlist are left unchanged; only the
						// dialog is closed.
						LogUtils.i(error.getExceptionCode() + " : " + message);
						LoadDialog.dismissDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						LogUtils.e(responseinfo.result);
						if (responseinfo != null
								&& !TextUtils.isEmpty(responseinfo.result)) {
							JsonResultGroupItem jsonResultGroupItem = JSON
									.parseObject(responseinfo.result,
											JsonResultGroupItem.class);
							// Only status "0" is processed; any other status falls through to the
							// dialog dismissal with no message to the user.
							if (jsonResultGroupItem != null
									&& jsonResultGroupItem.getStatus().equals(
											"0")) {
								RequestHelper.getInstance().updateStatus(this,
										jsonResultGroupItem.getStatus(),
										jsonResultGroupItem.getMessage(),
										jsonResultGroupItem.getTimeStamp());

								ArrayList<GroupItem> jsongetDelGroupItemList = jsonResultGroupItem
										.getDelGroupItem();
								// Each deletion is matched on both groupId and type, so a group
								// with the same id stored under another type is kept.
								if (jsongetDelGroupItemList != null) {
									for (GroupItem jsonGroupItem : jsongetDelGroupItemList) {
										try {
											GroupItem mDBGroupItem = BaseApplication
													.getDataBaseUtils()
													.findFirst(
															Selector.from(
																	GroupItem.class)
																	.where("groupId",
																			"=",
																			jsonGroupItem
																					.getGroupId())
																	.and("type",
																			"=",
																			type));
											if (mDBGroupItem != null) {
												BaseApplication
														.getDataBaseUtils()
														.delete(mDBGroupItem);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}

									}
								}
								ArrayList<GroupItem> jsonGroupitemList = jsonResultGroupItem
										.getGroupitem();
								try {

									if (jsonGroupitemList != null
											&& jsonGroupitemList.size() > 0) {
										// When the group table is empty, rows are saved straight
										// away; the count covers all types, so any existing row
										// sends the code to the per-row lookup below instead.
										if (BaseApplication.getDataBaseUtils()
												.count(GroupItem.class) == 0) {
											for (GroupItem groupItem : jsonGroupitemList) {
												groupItem.setType(type);
												BaseApplication
														.getDataBaseUtils()
														.saveBindingId(groupItem);
											}
										} else {
											for (GroupItem groupItem : jsonGroupitemList) {
												GroupItem groupItemDB = BaseApplication
														.getDataBaseUtils()
														.findFirst(
																Selector.from(
																		GroupItem.class)
																		.where("groupId",
																				"=",
																				groupItem
																						.getGroupId())
																		.and("type",
																				"=",
																				type));
												if (groupItemDB != null) {
													// Copying the stored _id makes saveOrUpdate update
													// the existing row rather than add a duplicate; for
													// example, server groupId 42 already stored as _id 7
													// is written back to _id 7.
													groupItem.set_id(groupItemDB
															.get_id());
												}
												groupItem.setType(type);
												BaseApplication
														.getDataBaseUtils()
														.saveOrUpdate(
																groupItem);
											}
										}
									}
									// The reload runs whenever the server sent either list, even
									// an empty one, and it keeps only rows of this type whose
									// twoCode is not empty.
									if (mAdapter != null
											&& (jsongetDelGroupItemList != null || jsonGroupitemList != null)) {
										mGroupItemlist = BaseApplication
												.getDataBaseUtils()
												.findAll(
														Selector.from(
																GroupItem.class)
																.where("type",
																		"=",
																		type)
																.and("twoCode",
																		"!=",
																		""));
										mAdapter.updateGroupItemList(mGroupItemlist);
										mAdapter.restore();
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
						// Reached on every success path, including unparsable or non-zero-status
						// replies.
						LoadDialog.dismissDialog();
					}
				});
	}

	/**
	 * 请求好友列表数据
	 */
	private void requestFriendsData() {
		// Syncs the friend list with the same pattern as requestGroupData, but matches rows on id
		// instead of groupId and type.
		RequestHelper.getInstance().getMyFriends(
				BaseApplication.getInstance().getUserId_2(),
				BaseApplication.getInstance().getSessionKey(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						// As with groups, the dialog is shown only when there are no local friends
						// to display yet.
						if (mUserSimpleInfoList == null
								|| mUserSimpleInfoList.size() < 1) {
							LoadDialog.showDialg(CreateChatActivity.this,
									"正在为你获取好友列表...");
						}
					}

					@Override
					public void onCancelled() {
						super.onCancelled();
						LoadDialog.dismissDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i("ExceptionCode : " + error.getExceptionCode()
								+ "; msg : " + msg);
						LoadDialog.dismissDialog();
						// The failure toast appears only when the screen has no friends to show;
						// otherwise the cached list stays in place quietly.
						if (mUserSimpleInfoList == null
								|| mUserSimpleInfoList.size() < 1) {
							ToastHelper.makeTextShowFail(
									CreateChatActivity.this, "获取好友列表失败",
									Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						long startTime = System.currentTimeMillis();
						LogUtils.i("getMyFriends : " + responseinfo.result
								+ "\n" + startTime);
						if (responseinfo != null
								&& !TextUtils.isEmpty(responseinfo.result)) {
							JsonUserSimpleInfoList jsonUserSimpleInfo = JSON
									.parseObject(responseinfo.result,
											JsonUserSimpleInfoList.class);
							if (jsonUserSimpleInfo.getStatus().equals("0")) {
								RequestHelper.getInstance().updateStatus(this,
										jsonUserSimpleInfo.getStatus(),
										jsonUserSimpleInfo.getMessage(),
										jsonUserSimpleInfo.getTimeStamp());
								List<UserSimpleInfo> jsonDelUserSimpleInfoList = jsonUserSimpleInfo
										.getDelUserList();
								if (jsonDelUserSimpleInfoList != null) {
								for (UserSimpleInfo delUserSimpleInfo : jsonDelUserSimpleInfoList) {
									try {
										UserSimpleInfo mDBUserSimpleInfo = BaseApplication
												.getDataBaseUtils()
												.findFirst(
														Selector.from(
																UserSimpleInfo.class)
																.where("id",
																		"=",
																		delUserSimpleInfo
																				.getId()));
										// A removed friend whose isCollection is 1 is deleted
										// outright; any other removed friend is kept with isFriend
										// set to 1, which drops it from the isFriend = 0 queries.
										if (mDBUserSimpleInfo != null) {
											if (mDBUserSimpleInfo
													.getIsCollection() == 1) {
												BaseApplication
														.getDataBaseUtils()
														.delete(mDBUserSimpleInfo);
											} else {
												// 将原好友的Friend设为非好友状态
												mDBUserSimpleInfo
														.setIsFriend(1);
												BaseApplication
														.getDataBaseUtils()
														.saveOrUpdate(
																mDBUserSimpleInfo);
											}
										}
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
								}

								List<UserSimpleInfo> jsonUserSimpleInfoList = jsonUserSimpleInfo
										.getUserlist();
								try {
									if (jsonUserSimpleInfoList != null
											&& jsonUserSimpleInfoList.size() > 0) {
										// An empty user table takes the bulk saveBindingIdAll
										// path; otherwise each user is upserted, reusing the
										// stored _id when a row with the same id exists.
										if (BaseApplication.getDataBaseUtils()
												.count(UserSimpleInfo.class) == 0) {
											BaseApplication
													.getDataBaseUtils()
													.saveBindingIdAll(
															jsonUserSimpleInfoList);
										} else {
											for (UserSimpleInfo userSimpleInfo : jsonUserSimpleInfoList) {
												UserSimpleInfo mDBUserSimpleInfo = BaseApplication
														.getDataBaseUtils()
														.findFirst(
																Selector.from(
																		UserSimpleInfo.class)
																		.where("id",
																				"=",
																				userSimpleInfo
																						.getId()));
												if (mDBUserSimpleInfo != null) {
													userSimpleInfo
															.set_id(mDBUserSimpleInfo
																	.get_id());
												}
												BaseApplication
														.getDataBaseUtils()
														.saveOrUpdate(
																userSimpleInfo);
											}
										}
									}
									// Replacing mUserSimpleInfoList also changes the base list
									// that later searches filter.
									if (jsonUserSimpleInfoList != null
											|| jsonDelUserSimpleInfoList != null) {
										mUserSimpleInfoList = BaseApplication
												.getDataBaseUtils()
												.findAll(
														Selector.from(
																UserSimpleInfo.class)
																.where("isFriend",
																		"=", 0));

										mAdapter.update(mUserSimpleInfoList);
										mAdapter.restore();
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							} else {
								// Error toasts are shown only when nothing is listed and the
								// activity is not finishing.
								if ((mUserSimpleInfoList == null || mUserSimpleInfoList
										.size() == 0)
										&& (CreateChatActivity.this != null && !CreateChatActivity.this
												.isFinishing())) {
									ToastHelper.makeTextShowFail(
											CreateChatActivity.this, "获取好友失败.",
											Toast.LENGTH_SHORT);
								}
							}
							LogUtils.i("耗时 : "
									+ (System.currentTimeMillis() - startTime));
						} else {
							if ((mUserSimpleInfoList == null
									|| mUserSimpleInfoList.size() == 0)
									&& (CreateChatActivity.this != null && !CreateChatActivity.this
											.isFinishing())) {
								ToastHelper.makeTextShowFail(
										CreateChatActivity.this, "获取好友数据为空.",
										Toast.LENGTH_SHORT);
							}
						}
						LoadDialog.dismissDialog();

					}
				});
	}

	/**
	 * Only the first Back event of a press closes the screen and calls pushOutActivity; every
	 * other key returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			result = true;
		}

		return result;
	}

	/**
	 * Clears the application's message-forward collection whenever this screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().getMessageForward().clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.rightButton:
			// Confirm with no contact selected only shows a toast.
			if ((groupUserTxIdMap != null && groupUserTxIdMap.size() == 0)) {
				ToastHelper.makeTextShowFail(getApplicationContext(),
						"请先选择好友！！！", Toast.LENGTH_SHORT);
				break;
			}

			// Exactly one new contact and no existing members means a one-to-one chat, not a
			// group.
			if ((alreadyGroupUserTxIdMap != null && alreadyGroupUserTxIdMap
					.size() == 0)
					&& (groupUserTxIdMap != null && groupUserTxIdMap.size() == 1)) {
				Iterator<Entry<Object, String>> iterator = groupUserTxIdMap
						.entrySet().iterator();
				Entry<Object, String> entry = iterator.next();
				// The cast works because onItemClick stores keys as autoboxed long values.
				long otherUserTxId = (Long) entry.getKey();
				try {
					UserSimpleInfo userSimpleInfo = BaseApplication
							.getDataBaseUtils().findFirst(
									Selector.from(UserSimpleInfo.class)
											.where("txid", "=", otherUserTxId));
					// If the contact is not in the local table, no chat opens, and the method
					// still returns without trying the group path.
					if (userSimpleInfo != null) {
						KID kid = new KID(BaseApplication.getInstance()
								.getAppId(), otherUserTxId, (short) 0);
						Intent intent = new Intent(this, Chat.class);
						intent.putExtra("groupId", 0);
						intent.putExtra("kid", kid.toString());
						intent.putExtra("chat_otherUserTxId", otherUserTxId);
						intent.putExtra("userName", userSimpleInfo.getName());
						startActivity(intent);
						finish();
						BaseApplication.getInstance().pushInActivity(this);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				return;

			}
			if (groupUserTxIdMap != null && groupUserTxIdMap.size() > 0) {
				// When extending an existing group, only the new selections are sent. For a new
				// group, the existing members are merged in so the group contains everyone.
				if (groupId != 0) {
					try {
						groupItem = BaseApplication.getDataBaseUtils()
								.findFirst(
										Selector.from(GroupItem.class).where(
												"groupId", "=", groupId));
					} catch (DbException e) {
						e.printStackTrace();
					}
				} else {
					if (alreadyGroupUserTxIdMap != null
							&& !alreadyGroupUserTxIdMap.isEmpty()) {
						Iterator<Entry<Long, String>> alreadyIterator = alreadyGroupUserTxIdMap
								.entrySet().iterator();
						while (alreadyIterator.hasNext()) {
							Entry alreadyEntry = (Entry) alreadyIterator.next();
							groupUserTxIdMap.put(alreadyEntry.getKey(),
									alreadyEntry.getValue().toString());
						}
					}
				}

				// Builds the "|"-joined txid list and, for a new group, a name from member names
				// until it reaches 12 characters. With Ann, Bob, Carol and Dan the name grows
				// "Ann," (4), "Ann,Bob," (8), "Ann,Bob,Carol," (14) and then stops. HashMap order
				// decides which names are used.
				StringBuilder sb = new StringBuilder(), mGroupName = new StringBuilder();
				Iterator<Entry<Object, String>> iterator = groupUserTxIdMap
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry entry = (Entry) iterator.next();
					sb.append(entry.getKey() + "|");
					if (groupItem == null && mGroupName.length() < 12) {
						mGroupName.append(entry.getValue() + ",");
					}
				}

				// The map is non-empty here, so at least one "|" exists; "101|102|" becomes
				// "101|102".
				final String memberIdList = sb.substring(0,
						sb.lastIndexOf("|"));

				if (groupItem == null) {
					groupItem = new GroupItem();
					if (mGroupName.length() < 1) {
						mGroupName.append("群聊");
						groupItem.setGroupName(mGroupName.toString());
					} else {
						// Drops the trailing comma and marks the name as shortened:
						// "Ann,Bob,Carol," becomes "Ann,Bob,Carol...".
						groupItem.setGroupName(mGroupName.substring(0,
								mGroupName.lastIndexOf(",")) + "...");
					}

					groupItem
							.setUserId(BaseApplication.getInstance().getUserId_2());
					// Type 1 matches the type that requestGroupData(1) loads, so the new group
					// will appear in this list.
					groupItem.setType(1);
					// If no user info is available, the txid stays 0 and the confirm falls through
					// to the failure toast below.
					if (BaseApplication.getInstance().getUserInfo() != null) {
						groupItem.setTxid(BaseApplication.getInstance()
								.getUserInfo().getTxid());
					}
				}

				// Only the create and add-member callbacks act; the others just log, and all of
				// them return false.
				GroupManagerListener managerListener = new GroupManagerListener() {

					@Override
					public boolean UpdateGroupResultCome(int appId,
							String kid, int state, String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						return false;
					}

					@Override
					public boolean GetGroupMemberCome(int appId, String kid,
							int state, String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						return false;
					}

					@Override
					public boolean ExitGroupMemberResultCome(int appId,
							String kid, int state, String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						return false;
					}

					@Override
					public boolean DeleteGroupResultCome(int appId, String kid,
							int state, String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						return false;
					}

					@Override
					public boolean DeleteGroupMemberResultCome(int appId,
							String kid, int state, String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						return false;
					}

					@Override
					public boolean CreateGroupResultCome(int appId, String kid,
							int state, final String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						// On success, resultString holds the new group chat id, and the member add
						// is chained with this same listener, so AddGroupMemberResultCome
						// completes the flow.
						if (state == 0) {
							int groupChatId = Integer.parseInt(resultString);
							RequestHelper.getInstance().addGroupChatMember(
									groupChatId, groupItem.getTxid(),
									memberIdList, this);
						} else {
							// The failure toast and dialog dismissal are posted with runOnUiThread
							// instead of running directly in the callback.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									LoadDialog.dismissDialog();
									ToastHelper
											.makeTextShowFail(
													CreateChatActivity.this,
													"创建群组聊天失败，error = "
															+ resultString,
													Toast.LENGTH_SHORT);
								}
							});
						}
						return false;
					}

					@Override
					public boolean AddGroupMemberResultCome(int appId,
							String kid, final int state,
							final String resultString) {
						LogUtils.i("appId4 = " + appId + "; kid =" + kid
								+ "; state = " + state + "; resultString ="
								+ resultString);
						CreateChatActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								LoadDialog.dismissDialog();
								if (state == 0) {
									int groupChatId = Integer
											.parseInt(resultString);
									// For an existing group that has a member list extra, the new
									// ids are appended: "101|102" plus "205" gives "101|102|205".
									groupItem.setGroupId(groupChatId);
									String existingIdList = getIntent()
											.getStringExtra("chat_groupMemberIdList");
									if (groupId != 0
											&& !TextUtils.isEmpty(existingIdList)) {
										groupItem.setMemberTxIdList(existingIdList
												+ "|" + memberIdList);
									} else {
										groupItem.setMemberTxIdList(memberIdList);
									}
									try {
										BaseApplication.getDataBaseUtils()
												.saveOrUpdate(groupItem);

										// Adds a GroupUser row for each selected txid not yet
										// stored for this group, but only when that user exists in
										// UserSimpleInfo.
										if (groupUserTxIdMap != null
												&& groupUserTxIdMap.size() > 0) {
											Iterator iterator = groupUserTxIdMap
													.entrySet().iterator();

											while (iterator.hasNext()) {
												Entry entry = (Entry) iterator
														.next();
												GroupUser mDBGroupUser = BaseApplication
														.getDataBaseUtils()
														.findFirst(
																Selector.from(
																		GroupUser.class)
																		.where("txid",
																				"=",
																				entry.getKey())
																		.and("groupId",
																				"=",
																				groupChatId));
												if (mDBGroupUser == null) {
													UserSimpleInfo mUserSimpleInfo = BaseApplication
															.getDataBaseUtils()
															.findFirst(
																	Selector.from(
																			UserSimpleInfo.class)
																			.where("txid",
																					"=",
																					entry.getKey()));
													if (mUserSimpleInfo != null) {
														GroupUser mGroupUser = new GroupUser(
																groupChatId,
																mUserSimpleInfo);
														BaseApplication
																.getDataBaseUtils()
																.saveOrUpdate(
																		mGroupUser);
													}
												}
											}
										}

									} catch (DbException e) {
										e.printStackTrace();
									}
									// The chat opens only after the database writes have been
									// attempted; a DbException is logged and does not stop it.
									Intent intent = new Intent(
											CreateChatActivity.this, Chat.class);
									intent.putExtra("groupId", groupChatId);
									intent.putExtra("userName",
											groupItem.getGroupName());
									startActivity(intent);
									finish();
									BaseApplication.getInstance()
											.pushInActivity(
													CreateChatActivity.this);
								} else {
									ToastHelper
											.makeTextShowFail(
													CreateChatActivity.this,
													"添加群组聊天联系人失败，error = "
															+ resultString,
													Toast.LENGTH_SHORT);
								}
							}
						});

						return false;
					}
				};
				// An existing group with a known owner txid gets the members added directly.
				// Otherwise a new group is created by name, and the add follows in the create
				// callback. A groupId whose lookup returned null ends at the failure toast.
				if (groupId != 0 && groupItem != null && groupItem.getTxid() != 0) {
					LoadDialog.showDialg(this, "正在添加好友到群聊对话...");
					RequestHelper.getInstance().addGroupChatMember(groupId,
							groupItem.getTxid(), memberIdList, managerListener);
				} else {
					if (groupItem != null && groupItem.getTxid() != 0) {
						LoadDialog.showDialg(this, "正在创建群聊对话...");
						RequestHelper.getInstance().createGroupChat(
								groupItem.getGroupName(), managerListener);
					} else {
						ToastHelper.makeTextShowFail(this, "发起聊天失败，请重新操作...",
								Toast.LENGTH_SHORT);
					}
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * These four methods have empty bodies, so calls to them have no effect on this screen.
	 */
	public void BindKidCome(String userId, String kid) {

	}

	public void AuthEnd(boolean bSuccess, String kid) {

	}

	public void NetStateChange(int state) {

	}

	public void KMsgStateChange(int state) {

	}

	DisplayImageOptions options;

	/**
	 * Built once and cached in options, so every avatar in the selection row shares the same
	 * placeholder, caching and rounded-corner settings.
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_userinfo_head) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.ic_userinfo_head) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.ic_userinfo_head) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
					.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
					.displayer(new RoundedBitmapDisplayer(20)) // 设置显示圆角效果
					.build();
		}
		return options;
	}

	/**
	 * Appends a tapped contact's avatar to checkLayout and tags it with the txid so
	 * removeHeaderImageView can find it. No view is added for a txid missing from the database.
	 */
	private void addHeaderImageView(final long userTxId) {
		LogUtils.i("addHeaderImageView userTxId = " + userTxId);
		try {
			ImageView headImageView = new ImageView(
					getApplicationContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					(int) getResources().getDimension(
							R.dimen.default_headimageview_height),
					(int) getResources().getDimension(
							R.dimen.default_headimageview_height));
			// Margins are raw pixel values, while width and height come from a dimension resource.
			layoutParams.setMargins(15, 10, 0, 10);

			headImageView.setLayoutParams(layoutParams);
			final UserSimpleInfo userSimpleInfo = BaseApplication
					.getDataBaseUtils().findFirst(
							Selector.from(UserSimpleInfo.class).where("txid",
									"=", userTxId));
			if (userSimpleInfo != null) {
				String imgURL = userSimpleInfo.getIcon();
				// Icon paths that do not start with http are treated as relative and prefixed with
				// the application's getHttpPostAPI base.
				if (!TextUtil.StartWithHttp(imgURL)) {
					imgURL = BaseApplication.getInstance().getHttpPostAPI()
							+ imgURL;
				}

				ImageLoader.getInstance().displayImage(imgURL, headImageView,
						getDisplayImageOptions());
				// The tag is a boxed Long, and removeHeaderImageView compares against a boxed
				// long, so both sides keep the same type for equals.
				headImageView.setTag(userTxId);
				checkLayout.addView(headImageView);
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}

	private void removeHeaderImageView(final long userTxId) {
		// Removes only the first child whose tag equals the txid and then stops scanning.
		for (int i = 0; i < checkLayout.getChildCount(); i++) {
			View headImageView = checkLayout.getChildAt(i);
			if (headImageView.getTag().equals(userTxId)) {
				LogUtils.i("removeHeaderImageView userId = " + userTxId);
				checkLayout.removeView(headImageView);
				break;
			}
		}
	}

	/**
	 * Group rows open CreateGroupActivity with that group, and contact rows toggle their
	 * selection.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = mAdapter.getItem(position);

		if (obj instanceof GroupItem) {
			Intent intent = new Intent(this, CreateGroupActivity.class);
			intent.putExtra("GroupItem_key", (GroupItem) obj);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(CreateChatActivity.this);
		} else if (obj instanceof UserSimpleInfo) {
			long userTxId = ((UserSimpleInfo) obj).getTxid();
			// Existing group members are ignored, so they can neither be selected nor cleared.
			if (alreadyGroupUserTxIdMap.containsKey(userTxId)) {
				// 已是群成员，不可选
			} else {
				// A second tap on a selected contact unselects it and removes its avatar.
				if (groupUserTxIdMap.containsKey(userTxId)) {
					groupUserTxIdMap.remove(userTxId);
					removeHeaderImageView(userTxId);
				} else {
					groupUserTxIdMap
							.put(userTxId,
									((UserSimpleInfo) mAdapter.getItem(position))
											.getName());
					addHeaderImageView(userTxId);
				}
				// The adapter receives the same map instance, then redraws to show the new check
				// states.
				mAdapter.updateCheckMap(groupUserTxIdMap);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {

	}

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l,
			View header, int offset) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Fades the sticky header by how far it has been pushed: an offset of 10 on a 40-pixel
			// header gives alpha 0.75. setAlpha needs Honeycomb or later.
			header.setAlpha(1 - (offset / (float) header.getMeasuredHeight()));
		}
	}

	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l, View header,
			int itemPosition, long headerId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A newly stuck header starts fully opaque, undoing any fade left from the previous
			// one.
			header.setAlpha(1);
		}
	}

	/**
	 * With empty text, both full lists are passed through unchanged. Otherwise an item is kept
	 * when its lowercased name contains the text or its getSelling value starts with it; for "li",
	 * "Lisa" matches through "lisa".
	 */
	private void filterData(String filterStr) {
		List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = mUserSimpleInfoList;
		} else {
			if (mUserSimpleInfoList != null) {
				filterDateList.clear();
				for (UserSimpleInfo sortModel : mUserSimpleInfoList) {
					String name = sortModel.getName();
					// 1:姓名中包含输入内容
					// 2:姓名的拼音以输入内容开头
					if (name.toLowerCase().indexOf(filterStr.toString()) == -1
							&& !CharacterParser.getInstance().getSelling(name)
									.startsWith(filterStr.toString())) {
						continue;
					} else {
						filterDateList.add(sortModel);
					}
				}
			}
		}

		// Groups use the same matching rule; a null mGroupItemlist gives an empty list when
		// filtering and null when the text is empty.
		List<GroupItem> filterGroupItemList = new ArrayList<GroupItem>();
		if (TextUtils.isEmpty(filterStr)) {
			filterGroupItemList = mGroupItemlist;
		} else {
			filterGroupItemList.clear();
			if (mGroupItemlist != null) {
				for (GroupItem sortModel : mGroupItemlist) {
					String mGroupName = sortModel.getGroupName();
					// 1:群名中包含输入内容
					// 2:群名的拼音以输入内容开头
					if (mGroupName.toLowerCase().indexOf(filterStr.toString()) == -1
							&& !CharacterParser.getInstance()
									.getSelling(mGroupName)
									.startsWith(filterStr.toString())) {
						continue;
					} else {
						filterGroupItemList.add(sortModel);
					}
				}
			}
		}

		// Updates groups, then contacts, then the search text, and calls restore last, after all
		// of them are set.
		mAdapter.updateGroupItemList(filterGroupItemList);
		mAdapter.update(filterDateList);
		mAdapter.search(filterStr);
		mAdapter.restore();
	}
}
