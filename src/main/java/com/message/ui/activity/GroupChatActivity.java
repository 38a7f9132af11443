/*
 * Shows the user's group chats (type 1) or working groups (any other value of the "type" Intent
 * extra) and keeps a local GroupItem table in step with the server. onCreate loads cached rows for
 * the type, starts requestData, and wires the list, the search box and the back button.
 * requestData's callback deletes rows the server reports removed, upserts the returned groups,
 * reloads the cache into the adapter and switches between the list and the empty view. onResume
 * reloads from the database, onPause cancels any pending request, and typing filters the cached
 * list; mGroupItemlist is the state all of these replace or read.
 */
package com.message.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.Chat;
import com.message.ui.adapter.GroupChatAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.JsonResultGroupItem;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.ClearEditText;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupChatActivity extends BaseActivity implements View.OnClickListener {

	private Button leftButton;
	private PullToRefreshListView mPullRefreshListView;
	private GroupChatAdapter mAdapter;
	/**
	 * Rows of groupChatType with an empty twoCode; replaced by onCreate, requestData's callback
	 * and onResume, and read unfiltered by filterData.
	 */
	private List<GroupItem> mGroupItemlist;
	private ClearEditText searchEditText;
	private TextView emptyView, topbar_title;
	/**
	 * 1 selects group chats; any other value selects working groups, changing the title, the empty
	 * text and the loading message.
	 */
	private int groupChatType = 1;
	/**
	 * Pending groupList request, kept so onPause can cancel it.
	 */
	private HttpHandler<String> handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_layout);
		leftButton = (Button) findViewById(R.id.leftButton);
		topbar_title = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		emptyView = (TextView) findViewById(R.id.groupchat_emptyview);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.groupchat_pull_refresh_listview);
		final ListView groupchatListView = mPullRefreshListView
				.getRefreshableView();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			groupChatType = bundle.getInt("type", 1);
		}
		// Load the cache before requestData so that the loading dialog appears only when nothing
		// is cached yet.
		try {
			mGroupItemlist = BaseApplication
					.getDataBaseUtils()
					.findAll(
							Selector.from(GroupItem.class)
									.where("type", "=", groupChatType)
									.and("twoCode", "=", ""));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The request starts before the adapter exists, which is why its callback checks mAdapter
		// for null before updating it.
		requestData(groupChatType);

		if (groupChatType == 1) {
			topbar_title.setText(R.string.contacts_group_chat);
		} else {
			topbar_title.setText(R.string.contacts_working_group);
			emptyView.setText(R.string.contacts_working_group_empty);
		}

		mAdapter = new GroupChatAdapter(this);
		groupchatListView.setAdapter(mAdapter);
		groupchatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GroupChatActivity.this, Chat.class);
				// Open the chat for the tapped group, passing its groupId and passing its name
				// under the "userName" key.
				intent.putExtra("groupId",
						((GroupItem) (mAdapter.getItem(position))).getGroupId());
				intent.putExtra("userName",
						((GroupItem) (mAdapter.getItem(position))).getGroupName());
				startActivity(intent);
				BaseApplication.getInstance().pushInActivity(
						GroupChatActivity.this);
			}
		});

		searchEditText = (ClearEditText) findViewById(R.id.groupchat_search_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LogUtils.e(s.toString());
				// Matching ignores case because the typed text is lowercased here and compared
				// with lowercased group names in filterData.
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
		searchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the soft keyboard; returning false lets the key event still
				// reach the text field.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) GroupChatActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(GroupChatActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});

		leftButton.setOnClickListener(this);

	}

	private void requestData(final int type) {
		LogUtils.e("群聊 ：" + type);
		
		// The blocking dialog is shown only when the cache is empty, so cached rows stay usable
		// during the refresh; each of the three callbacks dismisses it.
		if ((mGroupItemlist==null || mGroupItemlist.size() < 1))
		{
			LoadDialog.showDialg(GroupChatActivity.this, (type == 1) ? "正在为你获取群聊列表..." : "正在为你获取工作组列表...");
		}
		handler = RequestHelper.getInstance().groupList(BaseApplication.getUserId_2(),
				BaseApplication.getInstance().getSessionKey(), type, new RequestCallBack<String>() {

					@Override
					public void onCancelled() {
						super.onCancelled();
						LoadDialog.dismissDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i(error.getExceptionCode() + " : " + msg);
						LoadDialog.dismissDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.e(responseInfo.result);
						if (responseInfo != null && !TextUtils.isEmpty(responseInfo.result)) {
							JsonResultGroupItem jsonResultGroupItem = JSON.parseObject(responseInfo.result,
									JsonResultGroupItem.class);

							// Only a status of "0" is applied; any other status leaves the table
							// and the views untouched apart from dismissing the dialog.
							if (jsonResultGroupItem != null && jsonResultGroupItem.getStatus().equals("0")) {
								RequestHelper.getInstance().updateStatus(this, jsonResultGroupItem.getStatus(),
										jsonResultGroupItem.getMessage(), jsonResultGroupItem.getTimeStamp());
								ArrayList<GroupItem> jsongetDelGroupItemList = jsonResultGroupItem.getDelGroupItem();
								// Deletions match on both groupId and type, so a group with the
								// same id stored under the other type is kept.
								if (jsongetDelGroupItemList != null) {
									for (GroupItem jsonGroupItem : jsongetDelGroupItemList) {
										try {
											GroupItem mDBGroupItem = BaseApplication
													.getDataBaseUtils()
													.findFirst(
															Selector.from(GroupItem.class)
																	.where("groupId", "=", jsonGroupItem.getGroupId())
																	.and("type", "=", type));
											if (mDBGroupItem != null) {
												BaseApplication.getDataBaseUtils().delete(mDBGroupItem);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}

									}
								}
								ArrayList<GroupItem> jsonGroupitemList = jsonResultGroupItem.getGroupitem();
								try {
									if (jsonGroupitemList != null && jsonGroupitemList.size() > 0) {
										// The count covers the whole GroupItem table regardless of
										// type. When it is zero each returned item is inserted
										// directly; otherwise each item is matched by groupId and
										// type and takes the stored _id, so saveOrUpdate replaces
										// that row instead of adding a duplicate.
										if (BaseApplication.getDataBaseUtils().count(GroupItem.class) == 0) {
											for (GroupItem groupItem : jsonGroupitemList) {
												groupItem.setType(type);
												BaseApplication.getDataBaseUtils().saveBindingId(groupItem);
											}
										} else {
											for (GroupItem groupItem : jsonGroupitemList) {
												GroupItem groupItemDB = BaseApplication.getDataBaseUtils().findFirst(
														Selector.from(GroupItem.class)
																.where("groupId", "=", groupItem.getGroupId())
																.and("type", "=", type));
												if (groupItemDB != null) {
													groupItem.set_id(groupItemDB.get_id());
												}
												groupItem.setType(type);
												BaseApplication.getDataBaseUtils().saveOrUpdate(groupItem);
											}
										}
									}
									// The adapter is refilled from the database rather than from
									// the response, so it shows only rows with an empty twoCode
									// and keeps rows that this response did not mention.
									if (mAdapter != null && (jsongetDelGroupItemList != null || jsonGroupitemList != null)) {
										mGroupItemlist = BaseApplication
												.getDataBaseUtils()
												.findAll(
														Selector.from(GroupItem.class)
																.where("type", "=", type)
																.and("twoCode", "=", ""));
										mAdapter.update(mGroupItemlist);
										mAdapter.notifyDataSetChanged();
									}

								} catch (DbException e) {
									e.printStackTrace();
								}
								// For example, a successful response that leaves zero rows for
								// this type hides the list and shows the empty view.
								if (mGroupItemlist != null && mGroupItemlist.size() > 0) {
									mPullRefreshListView.setVisibility(View.VISIBLE);
									emptyView.setVisibility(View.GONE);
								} else {
									mPullRefreshListView.setVisibility(View.GONE);
									emptyView.setVisibility(View.VISIBLE);
								}
							}

						} else {
							// An empty response body shows the empty view but does not hide the
							// list.
							emptyView.setVisibility(View.VISIBLE);
						}
						LoadDialog.dismissDialog();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reload from the database each time the screen returns to the foreground, so rows written
		// while another screen was in front appear without a new request.
		try {
			mGroupItemlist = BaseApplication
					.getDataBaseUtils()
					.findAll(
							Selector.from(GroupItem.class)
									.where("type", "=", groupChatType)
									.and("twoCode", "=", ""));
			if (mGroupItemlist != null) {
				mAdapter.update(mGroupItemlist);
				mAdapter.notifyDataSetChanged();
			}
			if (mGroupItemlist != null && mGroupItemlist.size() != 0) {
				emptyView.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancel any in-flight group list request when the screen leaves the foreground; the next
		// onResume refreshes from the database only.
		if (handler != null) {
			handler.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first press of back is handled and consumed, ignoring auto-repeat; every
			// other key returns false instead of going to the superclass.
			if (event.getRepeatCount() == 0) {
				finish();
				BaseApplication.getInstance().pushOutActivity(this);
				ret = true;
			}
			break;
		}
		return ret;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<GroupItem> filterDateList = new ArrayList<GroupItem>();
		// An empty filter restores the full cached list. Otherwise a group matches when its
		// lowercased name contains the text, or when CharacterParser's getSelling result for the
		// name starts with it; for example, the filter "ab" matches a group named "TeamAB" through
		// the contains test.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = mGroupItemlist;
		} else if (mGroupItemlist != null) {
			filterDateList.clear();
			for (GroupItem sortModel : mGroupItemlist) {
				String name = sortModel.getGroupName();
				if (name.toLowerCase().indexOf(filterStr.toString()) != -1
						|| CharacterParser.getInstance().getSelling(name)
								.startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		mAdapter.update(filterDateList);
		// The adapter gets the filter text as well as the filtered list.
		mAdapter.search(filterStr);
		mAdapter.notifyDataSetChanged();
	}

}
