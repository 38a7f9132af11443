/*
 * Lists the members of one chat group in a sticky-header contact list with a letter sidebar and a
 * search box. From the list the user can open the group chat or a member's profile. The GroupItem
 * arrives in the intent extras, and onCreate shows the members cached in the local database for
 * that group while it also requests the server's list. On a status "0" reply the callback deletes
 * removed members, saves or updates listed ones, and reloads the group from the database. It then
 * rebuilds the group's "|"-joined member id list and refreshes the adapter. Search builds filtered
 * lists from mUserSimpleInfoList without changing it, and hides the group-chat header while a
 * filter is active.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.Chat;
import com.message.ui.activity.BaseActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.UserInfoActivity;
import com.message.ui.adapter.ContactsBaseAdapter;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupUserList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.UIUtils;
import com.message.ui.view.ClearEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WorkingGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderChangedListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener {

	/**
	 * Shared by the first load, the network callback and the filter; each of them calls update and
	 * then restore on it.
	 */
	private ContactsBaseAdapter mAdapter;
	private StickyListHeadersListView stickyList;
	/**
	 * Group-chat entry added as a list header; filterData removes and re-adds it, and onItemClick
	 * subtracts the current header count to map taps to adapter items.
	 */
	private View headerView;
	/**
	 * The list shows this when the adapter is empty; it has its own group-chat entry wired to the
	 * same click handler, so the chat stays reachable with no members.
	 */
	private View emptyView;
	private ImageView new_notice_emptyView;

	private TextView sectionIndexer;
	private SortListviewSideBar sortListviewSideBar;

	/** 输入框 */
	private ClearEditText searchEditText;

	private GroupItem mGroupItem;

	/**
	 * Full member list for the group as last read from the database, null until the first read;
	 * search results are separate lists built from it.
	 */
	private List<UserSimpleInfo> mUserSimpleInfoList;

	/**
	 * Member txids joined with "|", for example "a|b|c" for three members, or "" when the group
	 * has none.
	 */
	private String memberIdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workinggroup_layout);

		Bundle bundle = getIntent().getExtras();
		// Without extras nothing is bound, mGroupItem stays null, and no data is requested.
		if (bundle != null) {
			mGroupItem = (GroupItem) bundle.getSerializable("GroupItem_key");
			findViewById(R.id.leftButton).setOnClickListener(this);
			TextView topbar_title = (TextView) findViewById(R.id.topbar_title);
			topbar_title.setText(mGroupItem.getGroupName());
			mAdapter = new ContactsBaseAdapter(this);
			stickyList = (StickyListHeadersListView) findViewById(R.id.friend_list);
			stickyList.setOnItemLongClickListener(this);
			stickyList.setOnItemClickListener(this);
			stickyList.setOnStickyHeaderChangedListener(this);
			stickyList.setOnStickyHeaderOffsetChangedListener(this);

			headerView = getLayoutInflater().inflate(R.layout.contacts_workinggroup_header_item, null);
			headerView.findViewById(R.id.contacts_goto_groupchat_layout).setOnClickListener(this);
			stickyList.addHeaderView(headerView);
			emptyView = (View) findViewById(R.id.contacts_workinggroup_header);
			emptyView.findViewById(R.id.contacts_goto_groupchat_layout).setOnClickListener(this);
			new_notice_emptyView = (ImageView) emptyView.findViewById(R.id.new_notice);

			stickyList.setEmptyView(emptyView);
			stickyList.setDrawingListUnderStickyHeader(true);
			stickyList.setAreHeadersSticky(true);
			stickyList.setAdapter(mAdapter);
			stickyList.setStickyHeaderTopOffset(-20);
			stickyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

			// 字母侧边导航栏
			sectionIndexer = (TextView) findViewById(R.id.sectionindexer);
			sortListviewSideBar = (SortListviewSideBar) findViewById(R.id.sidebar);
			sortListviewSideBar.setTextView(sectionIndexer);
			sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// Nothing to jump to while the list is empty.
					if (mAdapter == null || mAdapter.getCount() < 1) {
						return;
					}
					// The touched letter's first character is compared with each section; the
					// first match scrolls to that section's first row, unless the adapter returns
					// -1 for it.
					Character sections[] = (Character[]) mAdapter.getSections();
					for (int i = 0; i < sections.length; i++) {
						if (sections[i].equals(s.charAt(0))) {
							int position = mAdapter.getPositionForSection(i);
							if (position != -1) {
								stickyList.setSelection(position);
							}
							return;
						}
					}
				}
			});

			// 搜索框
			searchEditText = (ClearEditText) findViewById(R.id.contacts_search_edittext);
			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					LogUtils.i(s.toString());
					// Lower-cased here to match filterData, which compares against lower-cased
					// names.
					String searchText = s.toString().toLowerCase();
					search(searchText);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			try {
				// This only starts the request, whose callback runs later, so the database read
				// below shows the cached members first and the callback replaces them once the
				// reply arrives.
				requestGroupUserListData();
				mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(
						Selector.from(GroupUser.class).where("groupId", "=", mGroupItem.getGroupId()));
				mAdapter.update(mUserSimpleInfoList);
				mAdapter.restore();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//request main data
	public void requestGroupUserListData() {
		RequestHelper.getInstance().getGroupUserList(BaseApplication.getUserId_2(),
				BaseApplication.getInstance().getSessionKey(), mGroupItem.getGroupId(),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i(error.getExceptionCode() + " : " + msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtils.i(responseInfo.result);
						if (responseInfo == null || TextUtils.isEmpty(responseInfo.result)) {
							return;
						}
						JsonResultGroupUserList jsonResultGroupUserList = JSON.parseObject(responseInfo.result,
								JsonResultGroupUserList.class);

						// Only status "0" is handled; any other status leaves the cache and the
						// list as they are.
						if (jsonResultGroupUserList.getStatus().equals("0")) {
							// 保存状态
							RequestHelper.getInstance().updateStatus(this, jsonResultGroupUserList.getStatus(),
									jsonResultGroupUserList.getMessage(), jsonResultGroupUserList.getTimeStamp());

							// Removed members are matched by id within this group and deleted one by
							// one; a failed delete is logged and the loop goes on.
							List<GroupUser> jsonDelGroupUserList = jsonResultGroupUserList.getDelUserList();
							if (jsonDelGroupUserList != null) {
								for (GroupUser delGroupUser : jsonDelGroupUserList) {
									try {
										GroupUser mDBGroupUser = BaseApplication.getDataBaseUtils().findFirst(
												Selector.from(GroupUser.class).where("id", "=", delGroupUser.getId())
														.and("groupId", "=", mGroupItem.getGroupId()));
										if (mDBGroupUser != null) {
											BaseApplication.getDataBaseUtils().delete(mDBGroupUser);
										}
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
							}
							List<GroupUser> jsonGroupUserList = jsonResultGroupUserList.getUserlist();
							try {
								if (jsonGroupUserList != null) {
									// Each member is tagged with this group's id and, when a row
									// with the same id and group exists, given that row's local
									// _id so saveOrUpdate updates it instead of inserting a
									// duplicate.
									for (GroupUser groupUser : jsonGroupUserList) {
										groupUser.setGroupId(mGroupItem.getGroupId());
										GroupUser mDBGroupUser = BaseApplication.getDataBaseUtils().findFirst(
												Selector.from(GroupUser.class).where("id", "=", groupUser.getId())
														.and("groupId", "=", mGroupItem.getGroupId()));
										if (mDBGroupUser != null) {
											groupUser.set_id(mDBGroupUser.get_id());
										}
										BaseApplication.getDataBaseUtils().saveOrUpdate(groupUser);
									}
								}
								// A reply with neither list changes nothing, so the reload and the
								// group update are skipped.
								if (jsonGroupUserList == null && jsonDelGroupUserList == null) {
									return;
								}
								mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(
										Selector.from(GroupUser.class).where("groupId", "=", mGroupItem.getGroupId()));
								// Members with txids a, b and c build "a|b|c|", and cutting at the
								// last "|" leaves "a|b|c", which is stored on the group and saved.
								if (mGroupItem != null && mUserSimpleInfoList != null && mUserSimpleInfoList.size() > 0) {
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < mUserSimpleInfoList.size(); i++) {
										sb.append(mUserSimpleInfoList.get(i).getTxid() + "|");
									}
									memberIdList = sb.substring(0, sb.lastIndexOf("|"));
									mGroupItem.setMemberTxIdList(memberIdList);
									BaseApplication.getDataBaseUtils().saveOrUpdate(mGroupItem);
								} else if (mGroupItem != null) {
									memberIdList = "";
									mGroupItem.setMemberTxIdList(memberIdList);
									BaseApplication.getDataBaseUtils().saveOrUpdate(mGroupItem);
								}
								// Shows the full reloaded list, which replaces any filtered result
								// currently on screen.
								mAdapter.update(mUserSimpleInfoList);
								mAdapter.restore();
							} catch (DbException e) {
								e.printStackTrace();
							}

						}
					}
				});
	}

	public void search(String newText) {
		filterData(newText);
	}

	private void filterData(String filterStr) {
		List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();

		// Empty text shows the whole list and puts the header back if it was removed; header
		// changes happen only where UIUtils.hasHoneycomb() is true.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = mUserSimpleInfoList;
			if (UIUtils.hasHoneycomb()) {
				if (headerView != null && stickyList.getHeaderViewsCount() == 0) {
					stickyList.addHeaderView(headerView);
					stickyList.requestLayout();
				}
			}
		} else {
			if (UIUtils.hasHoneycomb()) {
				if (headerView != null && stickyList.getHeaderViewsCount() > 0) {
					stickyList.removeHeaderView(headerView);
					stickyList.requestLayout();
				}
			}
			filterDateList.clear();
			if (mUserSimpleInfoList != null) {
				for (UserSimpleInfo sortModel : mUserSimpleInfoList) {
					String name = sortModel.getName();
					// A member matches when its lower-cased name contains the text, or when
					// CharacterParser's getSelling result for the name starts with it.
					if (name.toLowerCase().indexOf(filterStr.toString()) != -1
							|| CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
			}

		}
		mAdapter.update(filterDateList);
		mAdapter.search(filterStr);
		mAdapter.restore();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contacts_goto_groupchat_layout:
			Intent intent = new Intent(this, Chat.class);
			// The chat screen receives the group id, the group name under "userName" and the
			// "ActivityGroup" flag.
			intent.putExtra("groupId", mGroupItem.getGroupId());
			intent.putExtra("userName", mGroupItem.getGroupName());
			intent.putExtra("ActivityGroup", true);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(this);
			break;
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
		boolean flag = false;
		// Only the first back event is handled here; repeats of a held key and all other keys
		// return false without calling super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			flag = true;
		}
		return flag;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows come first, so adapter items are offset by the current header count.
		int headerCount = stickyList.getHeaderViewsCount();
		if (position >= headerCount) {
			UserSimpleInfo userSimpleInfo = (UserSimpleInfo) mAdapter.getItem(position - headerCount);
			Intent intent = null;
			// The signed-in user's own row opens UserInfoActivity. Any other row opens
			// FriendInfoActivity with the database copy of that user when one exists, or with the
			// list item otherwise.
			if (userSimpleInfo.getId() == BaseApplication.getUserId_2()) {
				intent = new Intent(this, UserInfoActivity.class);
			} else {
				try {
					intent = new Intent(this, FriendInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("ActivityGroup", true);
					bundle.putSerializable("friendinfo_index", 4);
					UserSimpleInfo mDbUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
							Selector.from(UserSimpleInfo.class).where("id", "=", userSimpleInfo.getId()));
					if (mDbUserSimpleInfo != null) {
						bundle.putSerializable("friendinfo_key", mDbUserSimpleInfo);
					} else {
						bundle.putSerializable("friendinfo_key", userSimpleInfo);
					}
					intent.putExtras(bundle);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(this);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves long presses unhandled.
		return false;
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
			boolean currentlySticky) {
	}

	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
		if (UIUtils.hasHoneycomb()) {
			// Resets full opacity when a new header becomes sticky, undoing any fade left by
			// earlier offset changes.
			header.setAlpha(1);
		}
	}

	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
		if (UIUtils.hasHoneycomb()) {
			// Alpha is 1 minus offset over the measured height, so an offset of 20 on an 80-pixel
			// header gives 0.75.
			float alpha = 1 - (float) offset / header.getMeasuredHeight();
			header.setAlpha(alpha);
		}
	}
}
