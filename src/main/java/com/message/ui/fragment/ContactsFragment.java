/*
 * Shows the signed-in user's contacts screen: a list with sticky headers of friends and groups fed
 * by ContactAdapter, plus a letter sidebar, a search box and an add menu. Friend and group changes
 * are fetched through RequestHelper, merged into the local xUtils database, then read back from
 * the database into the adapter, so the list shows stored rows rather than the raw response.
 * onResume starts the network refresh and redraws from the database straight away, and each
 * request callback redraws again after merging. A receiver registered in onActivityCreated and
 * unregistered in onDestroy toggles the new-friend notice, and long-pressing a friend offers
 * deletion across the server, database and chat storage.
 */
package com.message.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.message.net.AgentRequestListener;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.CreateChatActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.GroupChatActivity;
import com.message.ui.activity.UserInfoDetailsActivity;
import com.message.ui.adapter.ContactAdapter;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupItem;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.UIUtils;
import com.message.ui.view.ClearEditText;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.MorePopWindow;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.WorkingGroupActivity;
import com.dorbelor.pm.utils.LoadDialog;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment is its own listener for list item clicks and long clicks, sticky header changes and
 * offset changes, and view clicks through onClick; the list listeners are attached in
 * onActivityCreated.
 */
public class ContactsFragment extends Fragment implements
		AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderChangedListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,AdapterView.OnItemLongClickListener,View.OnClickListener{

	/**
	 * Static, so every instance shares it: set true once onActivityCreated has built the list and
	 * reset to false in onDestroy.
	 */
	public static boolean isInit = false;

	/**
	 * Static notice flag that onResume passes to the adapter; AddFriendReceiver sets and clears it
	 * through setNewNotice.
	 */
	public static boolean isNewNotice = false;
	/**
	 * Groups of type 1 whose twoCode is not the empty string, as last read from the database;
	 * filterData searches within this list.
	 */
	public List<GroupItem> mGroupItemlist;
	
	/**
	 * A plain Handler binds to the looper of the thread that constructs the fragment, so the
	 * delete-friend result Runnable runs there and can update views.
	 */
	private Handler handler = new Handler();
	private AddFriendReceiver receiver;
	private StickyListHeadersListView stickyList;

	private SortListviewSideBar sortListviewSideBar;
	private TextView sectionIndexer;
	/**
	 * Friends read from the database where isFriend is 0; search filters this list and a confirmed
	 * delete removes from it.
	 */
	private List<UserSimpleInfo> mUserSimpleInfoList;
	
	private ContactAdapter mAdapter;
	private ClearEditText searchEditText;

	/**
	 * Saved in onAttach and used to build the adapter, to show the group loading dialog and to
	 * start the group screen; the other paths call getActivity() instead.
	 */
	private Activity mActivity = null;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		LogUtils.d("onCreateView");
		// Inflated without attaching to the container; the list, sidebar and search box are looked
		// up later in onActivityCreated through getView().
		return inflater.inflate(R.layout.fragment_tab_contacts_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Sets up the shared top bar: the left button is hidden and the right button becomes an
		// add button that opens the popup menu.
		View leftButton = view.findViewById(R.id.leftButton);
		leftButton.setVisibility(View.INVISIBLE);
		// The title id comes from a different R class than the other views in this layout.
		TextView titleText = (TextView) view.findViewById(com.ericssonlabs.R.id.topbar_title);
		titleText.setText(R.string.tab_contacts);
		Button rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(R.drawable.btn_add);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMorePopupWindow(v);
			}
		});
	}

	private MorePopWindow		morePopWindow;
	/**
	 * Builds the popup on the first tap and reuses it afterwards, so the three item listeners are
	 * attached only once per fragment instance.
	 */
	private void showMorePopupWindow(View v) {
		if (morePopWindow == null){
			morePopWindow = new MorePopWindow(getActivity());
			LayoutInflater		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = layoutInflater.inflate(R.layout.chat_more_popup_dialog, null);

			contentView.findViewById(R.id.chat_more_people_chat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each menu item dismisses the popup before starting its screen, then
					// registers the host activity with pushInActivity, the same pairing used after
					// every startActivity in this class.
					morePopWindow.dismiss();
					Intent intent = new Intent(getActivity(),CreateChatActivity.class);
					startActivity(intent);
					BaseApplication.getInstance().pushInActivity(getActivity());
				}
			});
			contentView.findViewById(R.id.chat_more_add_friends).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					morePopWindow.dismiss();
					Intent addfriendsIntent = new Intent(getActivity(), UserInfoDetailsActivity.class);
					addfriendsIntent.putExtra("userinfo_index", 8);
					startActivity(addfriendsIntent);
					BaseApplication.getInstance().pushInActivity(getActivity());
				}
			});
			contentView.findViewById(R.id.chat_more_sweep).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					morePopWindow.dismiss();
					Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
					// The host's request 0 hands the scan to QRCodeResultActivity (this fragment has no onActivityResult).
					getActivity().startActivityForResult(openCameraIntent, 0);
					BaseApplication.getInstance().pushInActivity(getActivity());
				}
			});
			morePopWindow.setContentView(contentView);
		}
		// Reuses the cached window and anchors it to the tapped button, v.
		morePopWindow.showPopupWindow(v);

	}
	/**
	 * Stores the flag statically and then runs onResume by hand so the adapter shows it; that also
	 * starts a network refresh and a database reload.
	 */
	public void setNewNotice(boolean isNew) {
		isNewNotice = isNew;
		this.onResume();
	}

	/**
	 * Does nothing when getUserId_2 is zero or negative; the group request asks for type 1, the
	 * same type that onResume reads back.
	 */
	private void onRefresh() {
		if (BaseApplication.getUserId_2() > 0) {
			requestGroupData(1);
			requestFriendsData();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogUtils.d("onActivityCreated");
		
		// Both actions go to AddFriendReceiver, which is registered on the host activity so that
		// onDestroy can unregister it from the same activity.
		receiver = new AddFriendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("adduser_name");
		filter.addAction("clear_notice");
		getActivity().registerReceiver(receiver, filter);  
		
		isInit = true;
		mAdapter = new ContactAdapter(mActivity);
		
		stickyList = (StickyListHeadersListView) getView().findViewById(R.id.friend_list);
		stickyList.setOnItemLongClickListener(this);
		stickyList.setOnItemClickListener(this);
		stickyList.setOnStickyHeaderChangedListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setAdapter(mAdapter);
		// A negative offset of -20 draws the sticky header shifted upward by 20 from the list top.
		stickyList.setStickyHeaderTopOffset(-20);
		// Image loading keeps going during a normal scroll but pauses during a fling (the false
		// and true flags), which keeps flings smooth.
		stickyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false,true));
		sectionIndexer = (TextView) getView().findViewById(R.id.sectionindexer);
		sortListviewSideBar = (SortListviewSideBar)getView().findViewById(R.id.sidebar);
		sortListviewSideBar.setTextView(sectionIndexer);
		// Jumps to the first row of the touched letter's section: sections are compared ignoring
		// case, so touching "b" matches a section "B" at index i, and getPositionForSection(i)
		// gives the row; -1 leaves the list in place and letters with no section do nothing.
		sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// There is nothing to jump to while the adapter is missing or empty.
				if(mAdapter == null || mAdapter.getCount() < 1){
					return;
				}
				String [] sections = (String[]) mAdapter.getSections();
				for (int i = 0; i < sections.length; i++) {
					if (sections[i].equalsIgnoreCase(s)) {
						int position = mAdapter.getPositionForSection(i);
						if(position != -1){
							stickyList.setSelection(position);
						}
						break;
					}
				}
			}
		});
		
		searchEditText = (ClearEditText) getView().findViewById(R.id.contacts_search_edittext);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				LogUtils.i(s.toString());
				// Filters on every keystroke; the text is lowercased here and compared with
				// lowercased names in filterData, so name matching ignores case.
				ContactsFragment.this.search(s.toString().toLowerCase());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Asks the server for friend changes, applies the deleted users first and the current users
	 * second to the database, then reloads rows with isFriend 0 into the adapter.
	 */
	private void requestFriendsData() {
		RequestHelper.getInstance().getMyFriends(
				BaseApplication.getInstance().getUserId_2(),
				BaseApplication.getInstance().getSessionKey(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						// The loading dialog appears only when no friends are cached yet, so later
						// refreshes update quietly; the activity checks keep it off a detached or
						// finishing fragment.
						if (getActivity() != null && !getActivity().isFinishing() && (mUserSimpleInfoList == null
								|| mUserSimpleInfoList.size() < 1)) {
							LoadDialog.showDialg(ContactsFragment.this.getActivity(), "正在加载数据...");
						}
					}

					@Override
					public void onCancelled() {
						super.onCancelled();
						LoadDialog.dismissDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.i("ExceptionCode : "
								+ error.getExceptionCode() + "; msg : " + msg);
						LoadDialog.dismissDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						LogUtils.i("getMyFriends : " + responseinfo.result);
						if (responseinfo != null
								&& !TextUtils.isEmpty(responseinfo.result)) {
							JsonUserSimpleInfoList jsonUserSimpleInfo = JSON
									.parseObject(responseinfo.result,
											JsonUserSimpleInfoList.class);
							// Status "0" counts as success and "1" shows the server message as a
							// toast; any other status only dismisses the dialog below.
							if (jsonUserSimpleInfo.getStatus().equals("0")) {
								RequestHelper.getInstance().updateStatus(this,
										jsonUserSimpleInfo.getStatus(),
										jsonUserSimpleInfo.getMessage(),
										jsonUserSimpleInfo.getTimeStamp());
								// 更新删除好友信息
								List<UserSimpleInfo> jsonDelUserSimpleInfoList = jsonUserSimpleInfo
										.getDelUserList();
								if (jsonDelUserSimpleInfoList != null) {
									// For each removed friend: a local row with isCollection 1 is
									// deleted, otherwise the row is kept but saved with isFriend
									// 1, which drops it out of the isFriend = 0 friend list
									// without losing the record.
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
											if (mDBUserSimpleInfo != null) {
												if (mDBUserSimpleInfo
														.getIsCollection() == 1) {
													BaseApplication
															.getDataBaseUtils()
															.delete(mDBUserSimpleInfo);
												} else {
													// Copying the local _id onto the response object
													// makes saveOrUpdate overwrite the stored row rather
													// than insert a second one.
													delUserSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
													delUserSimpleInfo.setIsFriend(1);
													BaseApplication.getDataBaseUtils().saveOrUpdate(delUserSimpleInfo);
												}
											}
										} catch (com.lidroid.xutils.exception.DbException e) {
											e.printStackTrace();
										}
									}
								}
								List<UserSimpleInfo> jsonUserSimpleInfoList = jsonUserSimpleInfo
										.getUserlist();
								// 更新数据库内容
								try {
									if (jsonUserSimpleInfoList != null && jsonUserSimpleInfoList.size() > 0) {
										// An empty table is filled in one batch; otherwise each
										// friend is matched to its local row by server id, reusing
										// its _id when found, and a friend with no match is
										// inserted as a new row.
										if (BaseApplication.getDataBaseUtils().count(UserSimpleInfo.class) == 0) {
											BaseApplication.getDataBaseUtils().saveBindingIdAll(jsonUserSimpleInfoList);
										} else {
											for (UserSimpleInfo userSimpleInfo : jsonUserSimpleInfoList) {
												UserSimpleInfo mDBUserSimpleInfo = BaseApplication
														.getDataBaseUtils()
														.findFirst(
																Selector.from(UserSimpleInfo.class)
																		.where("id", "=", userSimpleInfo.getId()));
												if (mDBUserSimpleInfo != null) {
													userSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
												}
												BaseApplication
														.getDataBaseUtils()
														.saveOrUpdate(
																userSimpleInfo);
											}
										}
									}
									// The list is re-read only when the response held at least one
									// of the two lists, so a response where both are null leaves
									// the adapter as it was.
									if (jsonUserSimpleInfoList != null
											|| jsonDelUserSimpleInfoList != null) {
										// 从数据库中取出值
										mUserSimpleInfoList = BaseApplication
												.getDataBaseUtils().findAll(
														Selector.from(
																UserSimpleInfo.class)
																.where("isFriend","=",0));
										// update swaps in the new friends and restore follows it,
										// the same pairing used after every adapter change in this
										// class.
										mAdapter.update(mUserSimpleInfoList);
										mAdapter.restore();
									}
								} catch (com.lidroid.xutils.exception.DbException e) {
									e.printStackTrace();
								}
							} else if (jsonUserSimpleInfo.getStatus().equals(
									"1")) {
								if (getActivity() != null)
									ToastHelper.makeTextShowFail(
											ContactsFragment.this.getActivity(),jsonUserSimpleInfo.getMessage(),ToastHelper.LENGTH_SHORT);
							}
						} else if (mUserSimpleInfoList == null
								|| mUserSimpleInfoList.size() == 0) {
							if (getActivity() != null)
								ToastHelper.makeTextShowFail(
										ContactsFragment.this.getActivity(), "获取好友数据为空.",ToastHelper.LENGTH_SHORT);
						}
						// Reached on every success path, whatever the status, so the dialog opened
						// in onStart or by requestGroupData is closed.
						LoadDialog.dismissDialog();
					}
				});
	}
	/**
	 * type tags group rows locally: deletion lookups, update lookups and the reload all filter by
	 * it, and each saved group has it set before writing.
	 */
	private void requestGroupData(final int type) {
		LogUtils.e("群聊 ："+type);
		// Unlike the friend request, the dialog is shown before the request is sent, and only when
		// neither friends nor groups are cached.
		if ((mUserSimpleInfoList == null || mUserSimpleInfoList.size() < 1) && (mGroupItemlist == null || mGroupItemlist.size() < 1)) {
			LoadDialog.showDialg(mActivity, "正在加载数据...");
		}
		RequestHelper.getInstance().groupList(
				BaseApplication.getInstance().getUserId_2(),
				BaseApplication.getInstance().getSessionKey(),
				type,
				new RequestCallBack<String>() {
					@Override
					public void onCancelled() {
						super.onCancelled();
						LoadDialog.dismissDialog();	
					}
					@Override
					public void onFailure(HttpException error, String message) {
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
							if (jsonResultGroupItem != null
									&& jsonResultGroupItem.getStatus().equals(
											"0")) {
								RequestHelper.getInstance().updateStatus(this,
										jsonResultGroupItem.getStatus(),
										jsonResultGroupItem.getMessage(),
										jsonResultGroupItem.getTimeStamp());								
								// 更新删除数据
								ArrayList<GroupItem> jsongetDelGroupItemList = jsonResultGroupItem.getDelGroupItem();
								// Deleted groups are removed outright, matched by groupId within
								// the same type.
								if (jsongetDelGroupItemList != null) {
									for (GroupItem jsonGroupItem : jsongetDelGroupItemList) {
										try {
											GroupItem mDBGroupItem = BaseApplication
													.getDataBaseUtils()
													.findFirst(
															Selector.from(
																	GroupItem.class)
																	.where("groupId",
																			"=",jsonGroupItem.getGroupId())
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
										// The batch branch runs when the group table has no rows
										// of any type and inserts each item after setting its
										// type; the other branch matches groupId and type to reuse
										// the stored _id.
										if (BaseApplication
												.getDataBaseUtils()
												.count(GroupItem.class) == 0) {
											for (GroupItem groupItem : jsonGroupitemList) {
												groupItem.setType(type);
												BaseApplication
														.getDataBaseUtils()
														.saveBindingId(
																groupItem);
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
									// Skips the reload when the adapter has not been created; the
									// reload keeps only rows of this type whose twoCode is not the
									// empty string.
									if(mAdapter != null && (jsongetDelGroupItemList != null  || jsonGroupitemList != null)){
										mGroupItemlist = BaseApplication.getDataBaseUtils().findAll(
												Selector.from(GroupItem.class).where("type", "=", type).and("twoCode", "!=", ""));
										mAdapter.updateGroupItemList(mGroupItemlist);
										mAdapter.restore();
									}
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
						LoadDialog.dismissDialog();
					}
				});
	}
	@Override
	public void onClick(View v) {
		// Handles the new-friends and group-chat layouts the same way as the matching label rows
		// in onItemClick; the broadcast clears the notice through AddFriendReceiver.
		switch (v.getId()) {
		case R.id.contacts_newfriends_layout://新的好友
			getActivity().sendBroadcast(new Intent("clear_notice"));
			Intent intent = new Intent(getActivity(),ContactsNewFriendsActivity.class);
			intent.putExtra("friendinfo_index", 2);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.contacts_group_chat_layout:
			Intent workgroupIntent = new Intent(getActivity(), GroupChatActivity.class);
			startActivity(workgroupIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.e("onResume");
		// The requests run asynchronously, so the database read below draws the cached data at
		// once and the callbacks draw again once the merge finishes.
		onRefresh();
		if (BaseApplication.getUserId_2() > 0) {
			if(mAdapter != null){
				try {
					//从数据库中取出值
					mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(
							Selector.from(UserSimpleInfo.class).where("isFriend","=",0));
					
					// Same filter as the group reload in requestGroupData, with type fixed at 1.
					mGroupItemlist = BaseApplication.getDataBaseUtils().findAll(
							Selector.from(GroupItem.class).where("type", "=", 1).and("twoCode", "!=", ""));
					mAdapter.updateGroupItemList(mGroupItemlist);
					mAdapter.update(mUserSimpleInfoList);
					// Applies the static flag, so a notice broadcast received while another screen
					// was in front shows when this one resumes.
					mAdapter.setNotice(isNewNotice);
					mAdapter.restore();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens a two-choice dialog for the long-pressed friend; choosing delete replaces it with a
	 * confirmation, and confirming sends delUser to the server. Local cleanup runs only when the
	 * result state is 0 and the JSON status is "0"; other results show a failure toast.
	 */
	private void showDialog(final UserSimpleInfo userSimpleInfo) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_contacts_delete_friend);

		LinearLayout contactsDeleteFriend = (LinearLayout) window.findViewById(R.id.contacts_delete_friend);
		contactsDeleteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(ContactsFragment.this.getActivity());
				deletefriendBuilder
						.setTitle(R.string.dialog_tips)
						.setMessage(R.string.dialog_delete_friend_message)
						.setNegativeButton(R.string.dialog_cancel,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.dialog_confirm,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The loading dialog stays up until the result Runnable
										// runs on handler.
										LoadDialog.showDialg(ContactsFragment.this.getActivity(),"正在删除...");
										RequestHelper.getInstance().delUser(
												BaseApplication.getInstance().getUserId_2(),
												BaseApplication.getInstance().getSessionKey(),
												userSimpleInfo.getId(),
												new AgentRequestListener() {
													@Override
													public boolean AgentRequestResultCome(int appId, String kid, final int state,
																						  final String resultString) {
														LogUtils.i("state = " + state + " ;resultString =  " + resultString);
														// All view and database work is posted to handler,
														// whose looper is that of the thread that built the
														// fragment.
														handler.post(new Runnable() {
															public void run() {
																LoadDialog.dismissDialog();
																if (state == 0&& !TextUtils.isEmpty(resultString)) {
																	JsonStatus jsonStatus = JSON.parseObject(resultString, JsonStatus.class);
																	if (jsonStatus.getStatus().equals("0")) {
																		// The friend leaves the cached list and the screen
																		// before any database step, so the list updates even
																		// if a later step throws.
																		mUserSimpleInfoList.remove(userSimpleInfo);
																		mAdapter.update(mUserSimpleInfoList);
																		mAdapter.restore();
																		try {
																			// Group member rows for the same user id are kept
																			// but marked isFriend 1.
																			List<GroupUser> mDBGroupUserList = BaseApplication.getDataBaseUtils().findAll(
																					Selector.from(GroupUser.class).
																					where("id", "=", userSimpleInfo.getId()));
																			if (mDBGroupUserList != null) {
																				for (GroupUser mDBGroupUser : mDBGroupUserList) {
																					mDBGroupUser.setIsFriend(1);
																					BaseApplication.getDataBaseUtils().saveOrUpdate(mDBGroupUser);
																				}
																			}
																			//删除好友邀请信息
																			AddFriendRequest mAddFriendRequest = (AddFriendRequest) BaseApplication.getDataBaseUtils().findFirst(
																					Selector.from(AddFriendRequest.class).where(
																							"sendUserId", "=", userSimpleInfo.getTxid()));
																			// Same rule as server-side deletions in
																			// requestFriendsData: a friend with isCollection 0
																			// stays as a row with isFriend 1; otherwise the row
																			// is deleted, together with a stored invitation
																			// whose sendUserId equals the friend's txid.
																			if(userSimpleInfo.getIsCollection() == 0){
																				userSimpleInfo.setIsFriend(1);
																				BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
																			}else{
																				if (mAddFriendRequest != null) {
																					BaseApplication.getDataBaseUtils().delete(mAddFriendRequest);
																				}
																				BaseApplication.getDataBaseUtils().delete(userSimpleInfo);
																			}
																			// The key is built from the app id, the friend's
																			// txid and 0 in its last field; its string form
																			// picks the chat whose last-message entry and
																			// messages are deleted for the current user.
																			KID friendKid = new KID(BaseApplication.getInstance().getAppId(),userSimpleInfo.getTxid(), (short)0);
																			BaseApplication.getInstance().getChatMessageStorage().deleteLastMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(), 0);
																			BaseApplication.getInstance().getChatMessageStorage().deleteMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(), 0);
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	} else {
																		ToastHelper.makeTextShowFail(ContactsFragment.this.getActivity(),"删除好友失败，请重试...",ToastHelper.LENGTH_SHORT);
																	}
																} else {
																	ToastHelper.makeTextShowFail(ContactsFragment.this.getActivity(),"删除好友失败，请重试...",ToastHelper.LENGTH_SHORT);
																}
															}
														});
														return false;
													}
												});
										dialog.dismiss();
									}
								});
				deletefriendBuilder.create();
			}
		});
		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		// Only friend rows offer deletion; groups and label rows are ignored, yet returning true
		// consumes every long press so no item click follows it.
		Object obj = mAdapter.getItem(position);
		if (obj instanceof UserSimpleInfo) {
			showDialog((UserSimpleInfo)obj);
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter mixes three item kinds: a GroupItem opens the group screen, a UserSimpleInfo
		// opens the friend's details, and String label rows are matched by their exact text.
		Object obj = mAdapter.getItem(position);
		if(obj instanceof GroupItem){
			LogUtils.e(((GroupItem) obj).getGroupName());
			Intent intent = new Intent(mActivity, WorkingGroupActivity.class);
			intent.putExtra("GroupItem_key", (GroupItem)obj);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(mActivity);
		}else if(obj instanceof UserSimpleInfo){		
			LogUtils.e(((UserSimpleInfo)obj).getName());
			Intent intent = new Intent(getActivity(),FriendInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("friendinfo_key",(UserSimpleInfo)obj);
			intent.putExtras(bundle);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(getActivity());

		}else if(obj instanceof String){
			LogUtils.e((String)obj);
			if(((String)obj).equals("新的朋友")){
				// Clears the badge on screen at once; the broadcast also sets the static flag to
				// false, so the next onResume keeps it cleared.
				mAdapter.setNotice(false);
				mAdapter.notifyDataSetChanged();
				getActivity().sendBroadcast(new Intent("clear_notice"));
				Intent intent = new Intent(getActivity(),ContactsNewFriendsActivity.class);
				intent.putExtra("friendinfo_index", 2);
				startActivity(intent);
				BaseApplication.getInstance().pushInActivity(getActivity());
			}else if(((String)obj).equals("我的群聊")){
				Intent workgroupIntent = new Intent(getActivity(),GroupChatActivity.class);
				startActivity(workgroupIntent);
				BaseApplication.getInstance().pushInActivity(getActivity());
			}
		}
	}
	
	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,int itemPosition, long headerId, boolean currentlySticky) {
		// Only reports the header id and sticky state in a toast; the list does not move.
		Toast.makeText(getActivity(),"onHeaderClick " + headerId + " currentlySticky ? "+ currentlySticky, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
		if (UIUtils.hasHoneycomb()) {
			// Fades the header as it is pushed: alpha is 1 minus offset over measured height, so
			// offset 10 on a header 40 high gives 1 - 0.25 = 0.75; setAlpha needs Honeycomb, hence
			// the check.
			header.setAlpha(1 - (offset / (float) header.getMeasuredHeight()));
		}
	}
	
	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l, View header,int itemPosition, long headerId) {
		if (UIUtils.hasHoneycomb()) {
			// Resets to fully opaque when a new header becomes sticky, undoing any fade left by
			// the offset listener.
			header.setAlpha(1);
		}
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	
	public void search(String search) {
		// Public entry point; the text watcher passes the query already lowercased.
		filterData(search);
	}

	/**
	 * 按名称或拼音过滤好友和群组
	 */
	private void filterData(String filterStr){
		// An empty query hands the full lists themselves to the adapter, with no copy. Otherwise a
		// friend matches when its lowercased name contains the query or the getSelling form of the
		// name starts with it; for example query "li" keeps "Olivia" by the first test.
		List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();
		
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = mUserSimpleInfoList;
		}else{
			filterDateList.clear();
			if(mUserSimpleInfoList != null){
				for(UserSimpleInfo sortModel : mUserSimpleInfoList){
					String name = sortModel.getName();
					if(name.toLowerCase().indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())){
						filterDateList.add(sortModel);
					}
				}
			}
		}
		// Groups go through the same two tests, applied to the group name.
		List<GroupItem> filterGroupItemList = new ArrayList<GroupItem>();
		if(TextUtils.isEmpty(filterStr)){
			filterGroupItemList = mGroupItemlist;
		}else{
			filterGroupItemList.clear();
			if(mGroupItemlist != null){
				for(GroupItem sortModel : mGroupItemlist){
					String mGroupName = sortModel.getGroupName();
					if(mGroupName.toLowerCase().indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(mGroupName).startsWith(filterStr.toString())){
						filterGroupItemList.add(sortModel);
					}
				}
			}
		}
		mAdapter.updateGroupItemList(filterGroupItemList);
		mAdapter.update(filterDateList);
		// The query itself goes to the adapter after both filtered lists are set, and restore
		// follows as elsewhere.
		mAdapter.search(filterStr);
		mAdapter.restore();
	}
	/**
	 * Maps the two actions onto setNewNotice; the catch keeps an exception from the refresh it
	 * triggers from escaping onReceive.
	 */
	public class AddFriendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("adduser_name".equals(intent.getAction())) {
					setNewNotice(true);
				} else if ("clear_notice".equals(intent.getAction())) {
					setNewNotice(false);
				}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.i("onDestroy");
		// Resets the static flag, then unregisters the receiver added in onActivityCreated; this
		// is skipped when the fragment is no longer attached.
		isInit = false;
		if (getActivity() != null)
			getActivity().unregisterReceiver(receiver);
	}
}
