/*
 * Shows a list screen whose behaviour is set by the "friendinfo_index" extra: mode 2 lists friend
 * requests stored in the local database, while modes 1 and 4 show user search results passed in
 * through the intent. Tapping a row opens the current user's own profile or a friend detail screen
 * for the chosen user. In mode 2 a long press offers deletion, and an "adduser_name" broadcast
 * reloads the request list while this screen is the top activity. When a search string exists and
 * the first result set holds at least 20 users, pulling up from the list end requests the next
 * page of 20 and appends it. mFriendInfoIndex is fixed in onCreate and decides which adapter the
 * click, resume and receiver code use.
 */
package com.message.ui.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.adapter.ContactsNewFriendsAdapter;
import com.message.ui.adapter.ContactsStrangerAdapter;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsNewFriendsActivity extends BaseActivity implements OnClickListener {

	private Button leftButton;
	private TextView topbar_title;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mNewfriendsListView;
	/**
	 * Adapter for the mode 2 request list; onResume creates it, and the long-press, delete and
	 * receiver code rely on it being set.
	 */
	private ContactsNewFriendsAdapter mAdapter;
	/**
	 * Adapter for search results in modes 1 and 4; load-more pages update it.
	 */
	private ContactsStrangerAdapter mContactsNewFriendsAdapter;

	/**
	 * Search results; each page loaded by onLoadMoreDataDetail is appended to this same list.
	 */
	private ArrayList<UserSimpleInfo> mUserSimpleInfoList = new ArrayList<UserSimpleInfo>();
	/**
	 * Friend requests, reloaded from the database in onResume and by the receiver; the confirmed
	 * delete removes an entry here before deleting its row.
	 */
	private List<AddFriendRequest> mAddFriendRequestList = new ArrayList<AddFriendRequest>();
	private AgentRequestListener mNameAgentRequestListener;
	private AddFriendReceiver receiver;
	/**
	 * Stays 2 (the request list) when the intent has no extras or no index key.
	 */
	private int mFriendInfoIndex = 2;
	private Handler handler = new Handler();
	/**
	 * Query text sent again with every page request; when it is empty, paging is never enabled.
	 */
	private String search = "";
	/**
	 * Last page that loaded successfully. pageNumber is the page last requested: it starts at 1,
	 * becomes 2 just before the first load-more request, and on success defaultPageNumber also
	 * becomes 2.
	 */
	private int defaultPageNumber = 1;
	private int pageNumber = defaultPageNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_new_friends_layout);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		receiver = new AddFriendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("adduser_name");
		registerReceiver(receiver, filter);

		topbar_title = (TextView) this.findViewById(com.ericssonlabs.R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		topbar_title.setText(R.string.search_result);
		leftButton.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.contacts_newfriends_pull_refresh_listview);
		mNewfriendsListView = mPullRefreshListView.getRefreshableView();
		mPullRefreshListView.setEmptyView(findViewById(R.id.contacts_newfriends_empty));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mFriendInfoIndex = bundle.getInt("friendinfo_index", 2);
			switch (mFriendInfoIndex) {
			case 1:

				search = bundle.getString("friendinfo_index_one_stranger_search");
				// The result list arrives as the first element of the "friendinfo_list" parcelable
				// list and is cast to the whole list of users.
				mUserSimpleInfoList = (ArrayList<UserSimpleInfo>) bundle.getParcelableArrayList("friendinfo_list").get(0);
				mContactsNewFriendsAdapter = new ContactsStrangerAdapter(ContactsNewFriendsActivity.this,
						mUserSimpleInfoList);
				mNewfriendsListView.setAdapter(mContactsNewFriendsAdapter);
				break;
			case 4:

				// Mode 4 starts with pulling disabled, but the check further down can still switch
				// it to pull-from-end when a search string exists and 20 or more users were
				// passed.
				mPullRefreshListView.setMode(Mode.DISABLED);
				search = bundle.getString("friendinfo_index_one_stranger_search");
				mUserSimpleInfoList = (ArrayList<UserSimpleInfo>) bundle.getParcelableArrayList("friendinfo_list").get(0);
				mContactsNewFriendsAdapter = new ContactsStrangerAdapter(ContactsNewFriendsActivity.this,
						mUserSimpleInfoList);
				mNewfriendsListView.setAdapter(mContactsNewFriendsAdapter);
				break;
			default:
				break;
			}
		}

		mNewfriendsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				UserSimpleInfo mUserSimpleInfo = null;
				// Picks the tapped user from the adapter that matches the mode; in any other mode
				// the user stays null and the friend detail branch is taken.
				switch (mFriendInfoIndex) {
				case 1:
				case 4:
					mUserSimpleInfo = (UserSimpleInfo) mContactsNewFriendsAdapter.getItem(position);
					break;
				case 2:
					mUserSimpleInfo = ((AddFriendRequest) mAdapter.getItem(position)).getUserSimpleInfo();
					break;
				default:
					break;
				}

				// Compares with the logged-in user's id; the user's own row opens the personal
				// profile screen with no extras.
				if (mUserSimpleInfo != null && mUserSimpleInfo.getId() == BaseApplication.getUserId_2()) {
					// 如果是自己,则跳转到个人信息页面
					intent = new Intent(ContactsNewFriendsActivity.this, UserInfoActivity.class);
				} else {
					intent = new Intent(ContactsNewFriendsActivity.this, FriendInfoActivity.class);
					Bundle bundle = new Bundle();
					if (mFriendInfoIndex == 1 || mFriendInfoIndex == 4) {
						if (mUserSimpleInfo != null) {
							try {
								// Replaces the search result with the stored user whose txid
								// matches, if one exists, so the detail screen receives the local
								// record; on a database error the search result is passed as is.
								UserSimpleInfo mDBUserSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils()
										.findFirst(
												Selector.from(UserSimpleInfo.class).where("txid", "=",
														mUserSimpleInfo.getTxid()));
								if (mDBUserSimpleInfo != null) {
									mUserSimpleInfo = mDBUserSimpleInfo;
								}
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						bundle.putSerializable("friendinfo_index", mFriendInfoIndex);
						bundle.putSerializable("friendinfo_key", mUserSimpleInfo);
					} else {
						// Mode 2 passes the request's user and also its auth info under
						// "isNewFriends".
						bundle.putSerializable("friendinfo_index", mFriendInfoIndex);
						bundle.putSerializable("friendinfo_key", ((AddFriendRequest) mAdapter
								.getItem(position)).getUserSimpleInfo());
						bundle.putString("isNewFriends", ((AddFriendRequest) mAdapter
								.getItem(position)).getAuthInfo());
					}
					intent.putExtras(bundle);
				}
				startActivity(intent);
				// Registers this activity with the application; both exit paths call
				// pushOutActivity to balance it.
				BaseApplication.getInstance().pushInActivity(ContactsNewFriendsActivity.this);
			}
		});

		// The request list has no paging; a long press opens the delete dialog instead.
		if (mFriendInfoIndex == 2) {
			topbar_title.setText(R.string.contacts_newfriends);
			mPullRefreshListView.setMode(Mode.DISABLED);
			mNewfriendsListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showDialog((AddFriendRequest) mAdapter.getItem(position));
					return true;
				}
			});
		} else if(!TextUtils.isEmpty(search) && mUserSimpleInfoList != null && mUserSimpleInfoList.size() >= 20){
			LogUtils.e("数据大小  =  " + mUserSimpleInfoList.size());
			mPullRefreshListView.setMode(Mode.PULL_FROM_END);
			mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
					// Current date and time, shown as the last load time in the footer.
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					// The footer labels and icon are set only when a pull from the list end
					// begins.
					if (state == State.PULL_TO_REFRESH && direction == Mode.PULL_FROM_END) {
						mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
						mPullRefreshListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
						mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
						mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel("最后加载时间:" + label);
						mPullRefreshListView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.default_ptr_rotate));
					}
					LogUtils.i("State = " + state.name() + " ; Mode = " + direction);
				}
			});

			mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					LogUtils.i("onPullDownToRefresh");
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Pulling up fetches the next page; pulling down does nothing beyond logging.
					LogUtils.i("onPullUpToRefresh");
					// 上拉加载更多
					onLoadMoreDataDetail();
				}
			});
		}else if(mUserSimpleInfoList != null && mUserSimpleInfoList.size() < 20){
			mPullRefreshListView.setMode(Mode.DISABLED);
		}
		// Image loading keeps running during normal scrolling and pauses only while the list is
		// flung.
		mNewfriendsListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
	}
	
	/**
	 * Opens a small dialog with delete and cancel rows; choosing delete closes it and asks for
	 * confirmation before anything is removed.
	 */
	private void showDialog(final AddFriendRequest addFriendRequest){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_contacts_delete_friend);
		LinearLayout contactsDeleteFriend = (LinearLayout)window.findViewById(R.id.contacts_delete_friend);
		contactsDeleteFriend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				
				CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(
						ContactsNewFriendsActivity.this);
				deletefriendBuilder.setTitle(R.string.dialog_tips)
						.setMessage(R.string.dialog_delete_newfriend_message)
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the request from the list and refreshes the adapter
								// first, then deletes its database row; if the delete fails, the
								// error is only logged and the row returns on the next reload.
								mAddFriendRequestList.remove(addFriendRequest);
								mAdapter.update(mAddFriendRequestList);
								mAdapter.notifyDataSetChanged();
								try {
									BaseApplication.getDataBaseUtils().delete(addFriendRequest);
								}  catch (DbException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						});
				deletefriendBuilder.create();
			}
		});
		
		LinearLayout cancel = (LinearLayout)window.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// Same exit as the back key: finish, then remove this activity from the application's
			// record.
			finish();
			BaseApplication.getInstance().pushOutActivity(ContactsNewFriendsActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event is handled, so a held key does not trigger repeated exits;
		// other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			BaseApplication.getInstance().pushOutActivity(ContactsNewFriendsActivity.this);
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mode 2 reloads the requests on every resume, newest _id first, so changes made on other
		// screens are shown.
		switch (mFriendInfoIndex) {
		case 2:
			try {
				mAddFriendRequestList = BaseApplication.getDataBaseUtils().findAll(
						Selector.from(AddFriendRequest.class).orderBy("_id", true));
			}  catch (DbException e) {
				e.printStackTrace();
			}
			// The null check covers a lookup that returned no list; each request's sender is
			// matched by txid to a stored user, and a request with no match keeps its existing
			// user info.
			for (int i = 0; mAddFriendRequestList != null && i < mAddFriendRequestList.size(); i++) {
				try {
					UserSimpleInfo userSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(
							Selector.from(UserSimpleInfo.class).where("txid",
									"=", mAddFriendRequestList.get(i).getSendUserId()));
					if (userSimpleInfo != null) {
						mAddFriendRequestList.get(i).setUserSimpleInfo(userSimpleInfo);
					}
				}  catch (DbException e) {
					e.printStackTrace();
				}
			}

			// A new adapter is built on each resume instead of updating the old one.
			mAdapter = new ContactsNewFriendsAdapter(this, mAddFriendRequestList);
			mNewfriendsListView.setAdapter(mAdapter);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * 判断当前activity是否是栈顶activity
	 */
	public boolean isTopActivity(String className) {
		// Asks for at most one running task and compares its top activity's class name with the
		// given name.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			LogUtils.i("className = " + className + " ; top Activity = " + tasksInfo.get(0).topActivity.getClassName());
			if (className.equals(tasksInfo.get(0).topActivity.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public class AddFriendReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is ignored unless the screen is in mode 2 and is the top activity;
			// otherwise the next onResume reload picks up the change.
			if (mFriendInfoIndex == 2 && "adduser_name".equals(intent.getAction())
					&& isTopActivity(ContactsNewFriendsActivity.class.getName())) {

				try {
					mAddFriendRequestList = BaseApplication.getDataBaseUtils().findAll(
							Selector.from(AddFriendRequest.class).orderBy("_id", true));
				}  catch (DbException e) {
					e.printStackTrace();
				}

				for (int i = 0; mAddFriendRequestList != null && i < mAddFriendRequestList.size(); i++) {
					try {
						UserSimpleInfo userSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils()
								.findFirst(
										Selector.from(UserSimpleInfo.class).where("txid", "=",
												mAddFriendRequestList.get(i).getSendUserId()));
						// Unlike onResume, this sets the user info even when no stored user
						// matches, which leaves it null.
						mAddFriendRequestList.get(i).setUserSimpleInfo(userSimpleInfo);
					}  catch (DbException e) {
						e.printStackTrace();
					}
				}

				// Reuses the adapter built in onResume, so it depends on onResume having run
				// first.
				mAdapter.update(mAddFriendRequestList);
				mAdapter.notifyDataSetChanged();
				mNewfriendsListView.setAdapter(mAdapter);
			} else if ("clear_notice".equals(intent.getAction())) {
			}
		}

	}

	/**
	 * Creates the result listener once and reuses it, raises pageNumber, then requests that page
	 * for the same search.
	 */
	private void onLoadMoreDataDetail() {
		if (mNameAgentRequestListener == null) {
			mNameAgentRequestListener = new AgentRequestListener() {

				@Override
				public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
					LogUtils.e("appId = " + appId + " ,kid = " + kid + " ,state = " + state
							+ " ,resultString = " + resultString);
					// The callback may arrive off the main thread; the Handler was created with
					// the activity, so the list updates are posted to the UI thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 停止刷新
							if (mPullRefreshListView != null) {
								// The refresh indicator stops on every outcome, success or
								// failure.
								mPullRefreshListView.onRefreshComplete();
							}

							// Success requires state 0, a non-empty body and a parsed status of
							// "0".
							if (state == 0 && !TextUtils.isEmpty(resultString)) {
								JsonUserSimpleInfoList jsonUserSimpleInfoList = JSON.parseObject(resultString,
										JsonUserSimpleInfoList.class);
								if (jsonUserSimpleInfoList != null
										&& jsonUserSimpleInfoList.getStatus().equals("0")) {
									ArrayList<UserSimpleInfo> mJsonUserSimpleInfoList = jsonUserSimpleInfoList.getUserlist();
									// An empty page means all users are loaded, so pulling is
									// turned off.
									if(mJsonUserSimpleInfoList != null &&  mJsonUserSimpleInfoList.size() == 0){
										Toast.makeText(getApplicationContext(), "已加载全部数据", Toast.LENGTH_SHORT).show();
										if (mPullRefreshListView != null) {
											mPullRefreshListView.setMode(Mode.DISABLED);
										}
									}else{
										mUserSimpleInfoList.addAll(mJsonUserSimpleInfoList);
										mContactsNewFriendsAdapter.update(mUserSimpleInfoList);
										mContactsNewFriendsAdapter.notifyDataSetChanged();
										// Records the requested page as the last one that loaded
										// successfully.
										defaultPageNumber = pageNumber;
									}
								} else {
									// Rolls the page back, never below the last good page, so the
									// next pull asks for the same page again. Example: last good
									// page 2, request for 3 fails, pageNumber returns to 2, and
									// the next pull requests 3 again.
									pageNumber = pageNumber - 1;
									if(pageNumber < defaultPageNumber)
										pageNumber = defaultPageNumber;
									ToastHelper.makeTextShowFail(ContactsNewFriendsActivity.this, "查找更多好友失败...",
											Toast.LENGTH_SHORT);
								}
							} else {
								pageNumber = pageNumber - 1;
								if(pageNumber < defaultPageNumber)
									pageNumber = defaultPageNumber;
								ToastHelper.makeTextShowFail(ContactsNewFriendsActivity.this, "查找更多好友失败...",
										Toast.LENGTH_SHORT);
							}
						}
					});
					return false;
				}
			};
		}
		pageNumber++;
		// Sends the current user id, session key, search text, page number and page size 20.
		RequestHelper.getInstance().getUserInfoName(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), search,
				pageNumber, 20, mNameAgentRequestListener);
	}
}
